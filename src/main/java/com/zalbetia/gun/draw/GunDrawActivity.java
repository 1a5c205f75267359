/*
 * Hosts the drawing fragment and returns its result to the caller. Each creation starts a new
 * session: the name is the current time in milliseconds, and the shared session file becomes
 * name.jpg in the app's draw subdirectory. The fragment's save writes to that file. Send saves the
 * drawing and returns it with RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.zalbetia.gun.draw;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evriza.R;
import com.zalbetia.common.Utils;

import java.io.File;

public class GunDrawActivity extends FragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gun_draw_activity);

        // This runs on every creation, including recreation after a configuration change, so a
        // recreated screen saves under a new name.
        GunDrawSessionCommon.name = String.valueOf(System.currentTimeMillis());
        GunDrawSessionCommon.file = new File(Utils.getAppSubDirectory(getBaseContext(), "draw"), 
                GunDrawSessionCommon.name + ".jpg");
        
        // After recreation the fragment manager restores the fragment into content_frame, and
        // reusing it keeps a second fragment from being added on top.
        GunDrawFragment existing = (GunDrawFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        final GunDrawFragment mFragment = existing != null ? existing : new GunDrawFragment();
        if (existing == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mFragment).commit();
        }

        View btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                String path = mFragment.saveImage();
                // A null path means the save failed, so the screen stays open and the user can tap
                // send again.
                if (path != null)
                {
                    GunDrawImage image = new GunDrawImage();
                    image.setName(GunDrawSessionCommon.name);
                    image.setPath(path);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("image", image);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        });

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
