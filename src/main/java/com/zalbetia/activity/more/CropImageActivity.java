/*
 * Makes a local copy of a photo and lets the user pick a crop area over it. The path arrives as
 * the "photo_path" intent extra, BitmapUtils.rotate loads it, and the bitmap is written as a
 * full-quality JPEG with a timestamp name into the app's "picture" subdirectory. The same bitmap
 * is then shown in the cropping view. Pressing done returns RESULT_OK with the crop rectangle as
 * whole numbers and the path of the saved copy.
 */
package com.zalbetia.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.evriza.R;
import com.zalbetia.common.BitmapUtils;
import com.zalbetia.common.Utils;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

public class CropImageActivity extends Activity
{
    private CropImageView cropImageView = null;
    private String filepath;

    @Override
  	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            filepath = bundle.getString("photo_path");
        }

        cropImageView = (CropImageView) findViewById(R.id.im_crop);
        // The bitmap loaded here is both written to the cache file and shown in the cropper, so
        // the returned rectangle refers to this same image.
        Bitmap bitmap =  BitmapUtils.rotate(filepath);

        //save cache
        try
        {
            File file = new File(Utils.getAppSubDirectory(this, "picture") , System.currentTimeMillis() + ".jpg");
            // The field now names the new copy instead of the source photo, so the path sent back
            // by the done button points at the cached JPEG.
            filepath = file.getPath();

            FileOutputStream out = new FileOutputStream(file);
            // A quality of 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // On any failure this closes the screen before the image and the done button are set
            // up, so no result is set from this screen.
            finish();
            return;
        }

        cropImageView.setImageBitmap(bitmap);

        View done = findViewById(R.id.btn_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int x = 0, y = 0, width = 0, height = 0;

                android.graphics.RectF cropRect = cropImageView.getActualCropRect();
                // The int casts truncate toward zero, so a rectangle with left 12.7 and width 99.9
                // is reported as x 12 and width 99.
                x = (int)cropRect.left;
                y = (int)cropRect.top;
                width = (int)cropRect.width();
                height = (int)cropRect.height();

                Intent intent = new Intent();
                intent.putExtra("crop_x", x);
                intent.putExtra("crop_y", y);
                intent.putExtra("crop_width", width);
                intent.putExtra("crop_height", height);
                intent.putExtra("photo_path", filepath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // This is stored under the same key as the incoming extra, but onCreate reads only the
        // intent extras.
        bundle.putString("photo_path", filepath);
    }
}
