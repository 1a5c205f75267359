/*
 * Shows one image from the "photo_path" string full screen in a zoomable view and can save that
 * image into the app's "picture" subdirectory. The tap-to-toggle action bar, the two-second
 * auto-hide and closing on a failed load work the same way as in ReviewPhotoActivity. The download
 * menu item builds a local file name from the last segment of the path, with ".jpg" added when
 * missing. It stores the full local path in a field and then runs a DataHandler with this activity
 * as its CallBack. Its start, doWork and end implementations show a progress dialog, download only
 * when no file already exists at the local path, then dismiss the dialog, report where the picture
 * went and request a media scan.
 */
package com.zalbetia.activity.more;

import android.content.Context;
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
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class ViewPhotoActivity extends CusActionbarActivity implements CallBack
{
    private String filePath = "";
    private ImageViewTouch imPhoto = null;
    private ProgressBar progressBar = null;
    private boolean isClicked = false;
    /**
     * Cleared only when the image fails to load. After that, the download item does nothing.
     */
    private boolean downloadAble = true;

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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_photo);

        progressBar = (ProgressBar) findViewById(R.id.pr_loading);

        Bundle bundle = getIntent().getExtras();
        // Intent extras win over saved state, and saved state is consulted only when the intent
        // has no extras.
        if(bundle != null)
        {
            filePath = bundle.getString("photo_path");
        }
        else if(savedInstanceState != null)
        {
            filePath = savedInstanceState.getString("photo_path");
        }

        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setTitle(R.string.back);

        imPhoto = (ImageViewTouch)findViewById(R.id.im_photo);
        imPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imPhoto.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener()
        {
            @Override
            public void onSingleTapConfirmed() {
                isClicked = true;

                boolean isShow = ViewPhotoActivity.this.getSupportActionBar().isShowing();
                if(isShow) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }
        });

        // The same string serves as the loader's image source here and as the download source in
        // doDownloadFile.
        ImageLoader.getInstance().displayImage(filePath,imPhoto, options, new ImageLoadingListener(){
            @Override
            public void onLoadingStarted(String s, View view)
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                // Blocking downloads before finishing means a menu tap that arrives while the
                // activity is closing starts nothing.
                downloadAble = false;
                progressBar.setVisibility(View.GONE);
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

        // Only onFinish matters: two seconds after creation, the bar is hidden unless a tap has
        // already happened.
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

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putString("photo_path", filePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_view_photo, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_download:
                // When downloading is disabled, the item is still consumed and nothing is shown to
                // the user.
                if(downloadAble)
                {
                    // The network check comes first, so with no connection the user only gets the
                    // no_connection message and no handler is started.
                    if(Utils.checkNetwork(getBaseContext()))
                    {
                        downloadFile();
                    }
                    else
                    {
                        Utils.reportMessage(getBaseContext(), getString(R.string.no_connection));
                    }
                }

                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public static Intent createShareIntent(String filepath)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri uri = Uri.fromFile(new File(filepath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    /**
     * Written by downloadFile just before the handler runs, and read by doWork and end, so all
     * three callbacks use the same target file.
     */
    private String localPath = "";
    private void downloadFile()
    {
        if(filePath != null && filePath.length() > 0)
        {
            // The timestamp name is only a fallback. Splitting drops trailing empty strings, so it
            // survives only when the path is made entirely of slashes, as with "/", where split
            // returns no elements.
            String longName = System.currentTimeMillis() + ".jpg";
            String[] mArr = filePath.split("/");
            if(mArr.length > 0)
                longName = mArr[mArr.length - 1];
            // The suffix check is case-sensitive, so "A.JPG" becomes "A.JPG.jpg".
            if(!longName.endsWith(".jpg"))
                longName += ".jpg";

            localPath = Utils.getAppSubDirectory(this, "picture") + "/" + longName;
            DataHandler handler = new DataHandler(this,this);
            handler.execute();
        }
    }

    public static void doDownloadFile(final Context context, final String filePath, final String localPath)
    {
        //download
        File file = new File(localPath);
        // An existing file at the local path is reused as is, so a second download of the same
        // name fetches nothing.
        if(!file.exists())
        {
            Utils.downloadFile(localPath, filePath);
        }
    }

    public static void doneDownloadFile(final Context context, final String filePath, final String localPath)
    {
        // The message argument joins the app name and "picture", as in "AppName/picture", and is
        // filled into the done_download string.
        Utils.reportMessage(context, context.getString(R.string.done_download, context.getString(R.string.app_name) + "/" + "picture"));
        // The media scan runs even when doDownloadFile skipped the download because the file
        // already existed.
        Utils.scanMedia(localPath, context);
    }

    @Override
    public void start() {
        // The dialog shown here is dismissed in end.
        showProgressDialog(R.string.loading);
    }

    @Override
    public void doWork(Object... params) {
        // The varargs are ignored, and the source and target come from the fields set by
        // downloadFile.
        doDownloadFile(this, filePath, localPath);
    }

    @Override
    public void end(Object[] params) {
        // The dialog is dismissed before the completion message and media scan are issued.
        dismissProgressDialog();
        doneDownloadFile(this, filePath, localPath);
    }
}
