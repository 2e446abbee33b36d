/*
 * A single receiver object handles the PHOTO_TAKEN broadcast once register has been called, and it
 * is registered as not exported. Each matching intent carries a JSON string under "photo_details",
 * which is turned into a PhotoDetails. That PhotoDetails is then passed to reportUnlockAttempt
 * together with false and the UnlockType stored by setUnlockType.
 */
package app.applock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.lantavia.epaassdk.applock.UnlockType
import com.lantavia.epaassdk.core.PhotoDetails
import org.json.JSONObject
import java.io.File

object PhotoTakenReceiver : BroadcastReceiver() {
	/**
	 * This value is shared by every delivery. While it is null, incoming photos are parsed but not
	 * reported.
	 */
	private var unlockType: UnlockType? = null

	fun register(context: Context) {
		ContextCompat.registerReceiver(context, this, IntentFilter("com.lantavia.applock.sdk.PHOTO_TAKEN"), ContextCompat.RECEIVER_NOT_EXPORTED)
	}

	fun unregister(context: Context) {
		// Calling this when the receiver is not registered makes Android throw
		// IllegalArgumentException.
		context.unregisterReceiver(this)
	}

	fun setUnlockType(unlockType: UnlockType?) {
		PhotoTakenReceiver.unlockType = unlockType
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		if (intent != null) {
			val action = intent.action

			if (action != null && action == "com.lantavia.applock.sdk.PHOTO_TAKEN") {
				val bundle = intent.extras

				if (bundle != null) {
					val bundledPhotoDetails = bundle.getString("photo_details")
					val photoDetailsJson = if (bundledPhotoDetails != null) JSONObject(bundledPhotoDetails) else null

					if (photoDetailsJson != null) {
						// getString throws JSONException when a key is missing. The toLong below
						// throws NumberFormatException unless time is a plain integer string, so
						// "123456" parses and "12.5" does not.
						val fileName = photoDetailsJson.getString("file_name")
						val fileLocation = photoDetailsJson.getString("file")
						val photoFile = File(fileLocation)
						val appName = photoDetailsJson.getString("app_name")
						val packageName = photoDetailsJson.getString("package_name")
						val timeString = photoDetailsJson.getString("time")
						val timeLong = timeString.toLong()

						val photoDetails = PhotoDetails(fileName, photoFile, timeLong, packageName, appName)
						unlockType?.let { reportUnlockAttempt(packageName, false, photoDetails, it) }
					}
				}
			}
		}
	}
}
