package com.lantavia.epaassdk.core

import java.io.File

/**
 * Data class representing details about a photo.
 *
 * @property fileName The name of the file.
 * @property fileObject The File object representing the photo file.
 * @property timestamp The timestamp of the photo.
 * @property packageName The package name of the application associated with the photo.
 * @property appName The name of the application associated with the photo.
 */
data class PhotoDetails(val fileName: String,
                        val fileObject: File,
                        val timestamp: Long,
                        val packageName: String?,
                        val appName: String?)
