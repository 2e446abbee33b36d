package userprofile

import com.google.gson.annotations.SerializedName as JsonName

data class UserProfile(
    @JsonName("profile_id")
    var id : String?,

    @JsonName("first_name")
    var firstName : String?,

    @JsonName("email")
    var email : String?,

    @JsonName("phone")
    var phone : String?,
    @JsonName("birthday")
    var birthday : String?,
    @JsonName("gender")
    var gender : String?,
    @JsonName("profile_pic")
    var profilePictureUrl: String?,
    @JsonName("profile_pic_id")
    var profilePictureId: String?,
    @JsonName("type")
    var type : String?,
    @JsonName("profile_created")
    var profileCreated: Int?,
    @JsonName("profile_modified")
    var profileModified: Int?,

    @JsonName("is_owner")
    var isOwner : Boolean = false)
