/*
 * Shows one image full screen in a zoomable view and lets the user confirm it back to the caller.
 * The image is loaded from the "path_ext" string through Universal Image Loader, while "path" is
 * only handed back. Both strings come from the intent extras, or from saved state when the intent
 * has none, and both are saved again in onSaveInstanceState. The black overlay action bar flips
 * between shown and hidden on each confirmed single tap. A two-second timer hides the bar unless a
 * tap has already happened. If loading fails, the screen closes. The download menu item sets
 * RESULT_OK with "path" and leaves, and the home item simply leaves.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.CallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class ReviewPhotoActivity extends CusActionbarActivity implements CallBack
{
    /**
     * This string is only returned to the caller. The displayed image comes from pathExt.
     */
    private String path = "";
    private String pathExt = "";
    private ImageViewTouch imPhoto = null;
    /**
     * Set by the first tap and never cleared, so the timed auto-hide cannot hide a bar the user
     * has already toggled.
     */
    private boolean isClicked = false;
    private ProgressBar progressBar = null;

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at the
     * cost of alpha.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // action bar overlay
        requestWindowFeature(9L);
        // The window feature requested above must come before this call and before setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_photo);

        progressBar = (ProgressBar) findViewById(R.id.pr_loading);

        // Intent extras take priority. Saved state is read only when the intent carries no extras
        // at all, and a missing key here leaves the field null.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            path = bundle.getString("path");
            pathExt = bundle.getString("path_ext");
        }
        else if(savedInstanceState != null)
        {
            path = savedInstanceState.getString("path");
            pathExt = savedInstanceState.getString("path_ext");
        }

        initActionbar();

        imPhoto = (ImageViewTouch)findViewById(R.id.im_photo);
        imPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imPhoto.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener()
        {
            @Override
            public void onSingleTapConfirmed() {
                isClicked = true;

                // The current visibility is checked on every tap, so repeated taps alternate hide,
                // show, hide.
                boolean isShow = ReviewPhotoActivity.this.getSupportActionBar().isShowing();
                if(isShow) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }
        });

        ImageLoader.getInstance().displayImage(pathExt,imPhoto, options, new ImageLoadingListener(){
            @Override
            public void onLoadingStarted(String s, View view)
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                progressBar.setVisibility(View.GONE);
                // A failed load just closes the screen, with no message and no result set.
                finish();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String s, View view)
            {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Counts 2000 ms in 1000 ms ticks. The ticks do nothing, so the only effect is to hide the
        // bar two seconds after creation if no tap has occurred.
        CountDownTimer count = new CountDownTimer(2000,1000)
        {
            @Override
            public void onTick(long l)
            {

            }

            @Override
            public void onFinish()
            {
                if(!isClicked)
                {
                    getSupportActionBar().hide();
                }
            }
        };

        count.start();
    }

    private void initActionbar()
    {
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setTitle(R.string.back);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_review_photo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_download:
                // The launching intent is reused as the result, so the caller gets back every
                // extra it sent, with "path" set to the current field value.
                Intent intent = getIntent();
                intent.putExtra("path", path);
                setResult(RESULT_OK, intent);

                // setResult is called before onBackPressed finishes the activity, which lets the
                // result reach the caller.
                onBackPressed();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Items not handled here go to the superclass, whose return value is passed
                // through.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putString("path", path);
        bundle.putString("path_ext", pathExt);
    }

    public static Intent createShareIntent(String filepath)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = Uri.fromFile(new File(filepath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }
}
