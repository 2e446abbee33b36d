package com.bd.android.shared.sphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.google.gson.annotations.SerializedName;

import app.storage.BdUtils;

/**
 * Class that defines a photo element for CameraIntruder
 */
public class PhotoRecord {
    private static final String TAG = "al-sphoto-" + PhotoRecord.class.getSimpleName();
    // package name for the app which led to taking this photo
    @SerializedName("package_name")
    String packageName;

    // name of the app which led to taking this photo
    @SerializedName("app_name")
    String appName;

    // filename of the photo
    @SerializedName("file_name")
    String fileName;

    // time at which this photo was taken
    @SerializedName("time")
    long timestamp;

    // marker for successful upload of the photo
    @SerializedName("uploaded")
    boolean uploaded;

    @SerializedName("show_notification")
    boolean showNotification;

    // the maximum allowed size of the photo in bytes (3145728 ~ 3MB)
    final long MAX_FILE_SIZE = 3145728;

    /**
     * Get the application name
     *
     * @return Application name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Get the stored File object
     *
     * @return File
     */

    public File getFile() {
        // Needs PhotoManager to be initialized, since getInstance can return null.
        return new File(PhotoManager.getInstance().getPhotoDirectory(), fileName);
    }

    /**
     * Get the filename
     *
     * @return filename
     */

    public String getFileName() {
        return fileName;
    }

    /**
     * Get the creation time (epoch)
     *
     * @return The creation time in epoch
     */
    public long getTimestamp() { return timestamp; }

    /**
     * Check if the photo is bigger than the maximum allowed size
     *
     * @return true when the photo is bigger than the maximum allowed size
     */
    public boolean isTooLarge() {
        return getFile().length() > MAX_FILE_SIZE;
    }

    /**
     * Compress the photo by scaling it to 80% size of the original photo
     */
    public void compressImage() {
        String filePath = PhotoManager.getInstance().getPhotoDirectory() + File.separator + fileName;
        // decodeFile returns null for a missing or undecodable file, and the next line would then
        // throw.
        Bitmap bmp = BitmapFactory.decodeFile(filePath);

        ByteArrayOutputStream newImageStream = new ByteArrayOutputStream();

        bmp = Bitmap.createScaledBitmap(bmp, (int)((bmp.getWidth() * 0.8)),(int)((bmp.getHeight() * 0.8)), true);

        // JPEG quality 100, so the size falls only through the scaling.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, newImageStream);

        try {
            // The original file is overwritten in place, so a failed write can leave it truncated.
            FileOutputStream stream = new FileOutputStream(filePath);
            stream.write(newImageStream.toByteArray());
            stream.flush();
            stream.close();

        } catch (IOException e) {
            BdUtils.logError(TAG, "IOException on file compression");
            e.printStackTrace();
        }
    }


    /**
     * Showing or not showing a photo in UI
     * @param showNotification boolean argument to show or not show a photo
     */

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }
}
