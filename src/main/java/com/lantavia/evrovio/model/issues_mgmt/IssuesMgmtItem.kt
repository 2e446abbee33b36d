/*
 * JSON-mapped issue record; issue_id maps to issueId, params are untyped.
 */
package com.lantavia.evrovio.model.issues_mgmt

import com.squareup.moshi.Json

data class IssuesMgmtItem(
    @Json(name = "issue_id")
    val issueId: Int,
    val fixable: Int,
    val severity: Int,
    val params: List<Any>
)
