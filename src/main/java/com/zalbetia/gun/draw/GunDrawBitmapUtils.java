/*
 * Writes the drawn bitmap to the session file as a JPEG, then registers it with the Android media
 * store so it is listed among the device's images. saveBitmap reads the shared session file and
 * name, so the activity must set them before any save.
 */
package com.zalbetia.gun.draw;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GunDrawBitmapUtils
{
    @SuppressLint("DefaultLocale")
    public static void saveMediaEntry(Context context, File path, String name, long time)
    {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // DATE_ADDED and DATE_MODIFIED take seconds while DATE_TAKEN takes milliseconds, so a time
        // of 5000123 ms is stored as 5000 in the first two.
        cv.put(MediaStore.Images.Media.DATE_ADDED, time / 1000);
        cv.put(MediaStore.Images.Media.DATE_TAKEN, time);
        cv.put(MediaStore.Images.Media.DATE_MODIFIED, time / 1000);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        File parent = path.getParentFile();
        String filePath = parent.getPath().toLowerCase();
        String fileName = parent.getName().toLowerCase();

        // Images are grouped by folder. The bucket id is the hash of the lowercased parent path
        // and the bucket name is the lowercased folder name, so files saved to the same folder
        // share one bucket.
        cv.put(MediaStore.Images.Media.BUCKET_ID, filePath.hashCode());
        cv.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, fileName);
        // The length is read when this runs; saveBitmap calls it after writing, so it records the
        // size of the saved file.
        cv.put(MediaStore.Images.Media.SIZE, path.length());
        // From Android 10 on, the media store refuses a path it was handed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            cv.put(MediaStore.Images.Media.DATA, path.getPath());
        }

        ContentResolver cr = context.getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap)
    {
        long time = System.currentTimeMillis();
        // The media entry is inserted after the bitmap bytes are written.
        String path = GunDrawSessionCommon.file.getPath();

        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            saveMediaEntry(context, GunDrawSessionCommon.file, GunDrawSessionCommon.name, time);
            return true;
        }
        catch (Exception e)
        {
            // Any exception, including one from the media insert after the file is already
            // written, makes this return false.
            e.printStackTrace();
            return false;
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {

                    e.printStackTrace();
                }
            }
        }
    }
}
