/*
 * Shows one sticker set passed in as a parcelable, with its name, mini cover and full cover, and
 * lets the user download or delete it. A download click sets isStartedDownload, shows the progress
 * view and runs a DataHandler whose doWork calls doLoadSticker. That method streams the set's zip
 * to disk, extracts it with unzip, rescales the PNGs and posts UI changes through the shared
 * Handler. isCancel is set from the cancel view and checked by the read loops in doLoadSticker and
 * unzip, so a cancel stops the copy between buffers. Deleting removes the set's folder and sends a
 * local broadcast, and closing after a finished download sends one too.
 */
package com.zalbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.common.BitmapUtils;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.StickerSet;
import com.zalbetia.view.dialog.MDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickerDetailActivity extends CusActionbarActivity implements
        CallBack {
    /**
     * Comes from the launching intent's extras, or from saved state when there are none; onCreate
     * calls methods on it right away, so one of the two must carry "sticker_set".
     */
    private StickerSet mStickerSet;
    /**
     * Built while the activity is constructed, so it posts to that thread's looper; doLoadSticker
     * and onLoadFailed use it to reach the views.
     */
    private Handler handler = new Handler();
    private View vLoadSticker;
    private View vLoading;
    /**
     * True from a download click until a cancel or a failure resets it; while true it blocks a
     * second download and the back key.
     */
    private boolean isStartedDownload = false;
    private Button btnDownload;
    private TextView tvCancel, tvTitle;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();
    private ProgressBar prLoading, prImage;
    private TextView tvPercent;
    /**
     * Set once extraction and scaling succeed; it turns the cancel view into a close view that
     * broadcasts and finishes.
     */
    private boolean isDownloadDone = false;
    /**
     * volatile so a write from a click is seen by the copy loops in doLoadSticker and unzip even
     * when they run on another thread.
     */
    private volatile boolean isCancel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_detail);

        // Intent extras win over saved state; the saved copy is read only when the intent carries
        // no extras at all.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mStickerSet = extras.getParcelable("sticker_set");
        } else if (savedInstanceState != null) {
            mStickerSet = savedInstanceState.getParcelable("sticker_set");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.color.app_color));
        actionBar.setTitle(R.string.sticker_detail_title);

        vLoadSticker = findViewById(R.id.v_load_sticker);
        vLoading = findViewById(R.id.v_loading);
        prLoading = (ProgressBar) findViewById(R.id.pr_loading);
        prImage = (ProgressBar) findViewById(R.id.pr_image);
        tvPercent = (TextView) findViewById(R.id.tv_percent);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        btnDownload = (Button) findViewById(R.id.btn_download);
        // Set id 1 gets no click listener, so its button never downloads or deletes.
        if (mStickerSet.getId() != 1) {
            btnDownload.setOnClickListener(this);
        }

        // The label follows the stored flag: downloaded sets other than id 1 offer delete, id 1
        // shows a greyed downloaded label, and anything not downloaded offers download.
        if (mStickerSet.isDownloaded()) {
            if (mStickerSet.getId() != 1) {
                btnDownload.setText(R.string.delete);
                btnDownload.setBackgroundResource(R.drawable.grey_download);
            } else {
                btnDownload.setText(R.string.downloaded);
                btnDownload.setBackgroundResource(R.drawable.grey_round_corner);
                btnDownload.setTextColor(Color.parseColor("#AAAAAA"));
            }
        } else {
            btnDownload.setText(R.string.download);
            btnDownload.setBackgroundResource(R.drawable.grey_download);
            btnDownload.setTextColor(Color.parseColor("#000000"));
        }

        TextView tvName = (TextView) findViewById(R.id.et_name);
        tvName.setText(mStickerSet.getName());

        ImageView imMiniCover = (ImageView) findViewById(R.id.im_mini_cover);
        ImageLoader.getInstance().displayImage(mStickerSet.getMiniCover(),
                imMiniCover);

        final ImageView imCover = (ImageView) findViewById(R.id.im_full_cover);
        // The full cover uses the memory and disk cached options, and the listener shows the
        // prImage spinner only from the start of the load until it completes, fails or is
        // cancelled.
        ImageLoader.getInstance().displayImage(mStickerSet.getFullCover(),
                imCover, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        prImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        prImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        prImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        prImage.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the set under the same key onCreate reads, so a recreated activity can restore it
        // when its intent has no extras.
        outState.putParcelable("sticker_set", mStickerSet);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while isStartedDownload is true. Only a cancel or a failed download
        // resets it, so after a finished download the user leaves through the close view.
        if (!isStartedDownload) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_download:
            // A downloaded set asks for confirmation first; only the positive button deletes, the
            // negative one just closes the dialog.
            if (mStickerSet.isDownloaded()) {
                MDialog dialog = new MDialog(this,
                        getString(R.string.warning));
                dialog.setContent(getString(R.string.delete_contact));
                dialog.setNegative(getString(R.string.cancel), null);
                dialog.setPositive(getString(R.string.ok),
                        new MDialog.BtnDialogListener() {
                            @Override
                            public void onClick() {
                                // Deletes the folder named by the set id under Common.stickerPath;
                                // on success the flag is flipped, the button gets its download
                                // look back and DONE_DELETE_STICKER is broadcast with the id.
                                String path = Common.stickerPath + "/"
                                        + mStickerSet.getId();

                                if (Utils.deleteDirectory(new File(path))) {
                                    Common.modifiedStickerDone = true;
                                    mStickerSet.setDownloaded(false);
                                    btnDownload.setText(R.string.download);
                                    btnDownload
                                            .setBackgroundResource(R.drawable.grey_download);
                                    btnDownload.setTextColor(Color
                                            .parseColor("#000000"));

                                    Intent intent = new Intent(
                                            Notify.DONE_DELETE_STICKER
                                                    .getValue());
                                    intent.putExtra("id", mStickerSet.getId());

                                    LocalBroadcastManager
                                            .getInstance(
                                                    StickerDetailActivity.this)
                                            .sendBroadcast(intent);
                                } else {
                                    // A failed delete leaves the flag and button unchanged and
                                    // only shows a message.
                                    Utils.reportMessage(StickerDetailActivity.this,
                                            getString(R.string.del_sticker_fail));
                                }
                            }
                        });

                dialog.show();
            } else {
                // Ignored while a download is running, so repeated taps start one DataHandler at a
                // time; isCancel is cleared first so a cancel from an earlier attempt does not
                // stop the new one at its first loop check.
                if (!isStartedDownload) {
                    isCancel = false;
                    isStartedDownload = true;

                    vLoadSticker.setVisibility(View.VISIBLE);
                    prLoading.setProgress(0);
                    loadSticker();
                }
            }
            break;
        case R.id.tv_cancel:
            // After success the cancel view acts as close: it broadcasts DONE_LOAD_STICKER with
            // the id, then finishes.
            if (isDownloadDone) {
                Intent intent = new Intent(Notify.DONE_LOAD_STICKER.getValue());
                intent.putExtra("id", mStickerSet.getId());

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            } else {
                // Setting isCancel makes the read loops stop at their next check; the folder and
                // zip for this id under .sticker are removed here, and doLoadSticker also removes
                // the zip when it sees the flag.
                isCancel = true;
                isStartedDownload = false;
                File file = new File(Utils.getAppSubDirectory(this, ".sticker"),
                        String.valueOf(mStickerSet.getId()));
                File zipFile = new File(Utils.getAppSubDirectory(this,
                        ".sticker"), String.valueOf(mStickerSet.getId())
                        + ".zip");
                Utils.deleteDirectory(file);
                Utils.deleteFile(zipFile.getPath());
                vLoadSticker.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

    /**
     * This activity is passed as the CallBack; of its three methods only doWork has a body, and it
     * runs doLoadSticker.
     */
    private void loadSticker() {
        DataHandler handler = new DataHandler(this, this);
        handler.execute();
    }

    /**
     * Downloads the set's URL into <id>.zip under the .sticker subdirectory, extracts it there,
     * deletes the zip and rescales the PNGs. A status other than 200 or any exception ends in
     * onLoadFailed, and the connection is disconnected in every case.
     */
    private void doLoadSticker() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mStickerSet.getUrl());
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            if (urlConnection.getResponseCode() == 200) {
                // set the path where we want to save the file
                File file = new File(Utils.getAppSubDirectory(this, ".sticker"),
                        mStickerSet.getId() + ".zip");
                // create a new file, to save the downloaded file
                FileOutputStream fileOutput = new FileOutputStream(file);
                // inputStream stays null if getInputStream throws, which closeQuietly accepts; the
                // file stream is closed first in the finally block.
                InputStream inputStream = null;
                try {
                // Stream used for reading the data from the internet
                inputStream = urlConnection.getInputStream();

                // this is the total size of the file which we are downloading
                int totalSize = urlConnection.getContentLength();
                int downloadedSize = 0;

                // create a buffer...
                byte[] buffer = new byte[1024];
                // The loop checks isCancel before each read and stops on a read of zero or less,
                // which covers the -1 end-of-stream result.
                int bufferLength = 0; // used to store a temporary size of the
                                      // buffer

                // read through the input buffer and write the contents to the
                // file until done or cancelled
                while (!isCancel && (bufferLength = inputStream.read(buffer)) > 0) {
                    // add the data in the buffer to the file output stream
                    fileOutput.write(buffer, 0, bufferLength);
                    // add up the size so we know how much is downloaded
                    downloadedSize += bufferLength;
                    // The long multiply keeps big files from overflowing: 30,000,000 bytes times
                    // 100 is past the int range. With 1,024 of 2,048 bytes read the result is 50,
                    // and an unknown length of -1 keeps it at 0 throughout.
                    final int progress = totalSize > 0
                            ? (int) (downloadedSize * 100L / totalSize) : 0;
                    // report the progress on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            prLoading.setProgress(progress);
                            tvPercent.setText(progress + "%");
                        }
                    });
                }
                } finally {
                // close the output stream when complete
                fileOutput.close();
                closeQuietly(inputStream);
                }

                // The zip is extracted straight into the .sticker directory, the same one that
                // holds the zip.
                File dest = Utils.getAppSubDirectory(this, ".sticker");
                if (!dest.exists()) {
                    dest.mkdir();
                }
                // Only a complete, uncancelled extraction deletes the zip and rescales; an
                // extraction that fails without a cancel reports failure, while a cancelled one
                // reports nothing.
                if (unzip(file.getPath(), dest.getPath())) {
                    Utils.deleteFile(file.getPath());

                    int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getWidth();
                    // Each side is a quarter of the display width, for example 270 pixels on a
                    // 1080-pixel-wide screen, and images are forced square.
                    int iconWidth = width / 4;

                    // scale every sticker image except the icon to a quarter of the screen width
                    String[] files = dest.list();
                    // dest.list() returns null when the directory cannot be read, in which case
                    // scaling is skipped.
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String filename = files[i];
                            // Any name other than icon.png that contains ".png" is decoded, scaled
                            // and rewritten in place at full PNG quality.
                            if (!filename.equals("icon.png")
                                    && filename.contains(".png")) {
                                Bitmap bitmap = BitmapUtils
                                        .decodeFile(new File(dest, filename));
                                bitmap = Bitmap.createScaledBitmap(bitmap,
                                        iconWidth, iconWidth, true);

                                File iconFile = new File(dest, filename);
                                FileOutputStream out = new FileOutputStream(iconFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                            }
                        }

                    }

                    // isStartedDownload is left true here, so the back key stays disabled and the
                    // user leaves through the close view.
                    isDownloadDone = true;
                    Common.modifiedStickerDone = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            vLoading.setVisibility(View.GONE);
                            tvTitle.setText(R.string.download_sticker_success);
                            tvCancel.setText(R.string.close);
                        }
                    });
                } else if (!isCancel) {
                    onLoadFailed();
                }

                // A cancel during the copy leaves a partial zip behind, which is removed here.
                if (isCancel) {
                    Utils.deleteFile(file.getPath());
                }
            } else {
                // A non-200 reply logs the server's message and reports failure without writing
                // anything to disk.
                Log.e("TAG", "Bad server response : "
                        + urlConnection.getResponseMessage());
                onLoadFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onLoadFailed();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Extracts the entries of _zipFile under _location. Returns false without reading anything if
     * a cancel is already set, and false when a cancel or an exception stops extraction.
     */
    public boolean unzip(String _zipFile, String _location) {
        boolean result = false;
        if (!isCancel) {
            ZipInputStream zin = null;
            FileOutputStream fout = null;
            try {
                FileInputStream fin = new FileInputStream(_zipFile);
                zin = new ZipInputStream(fin);
                ZipEntry ze = null;
                byte[] buffer = new byte[1024];

                // Directory entries are created only when they resolve inside _location, and file
                // entries outside it are skipped; for example "../x.png" resolves above the base
                // and is dropped.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        String fileName = ze.getName();
                        File fmd = new File(_location, fileName);
                        if (isWithinDirectory(new File(_location), fmd)) {
                            fmd.mkdirs();
                        }
                        continue;
                    }
                    if (isCancel || ze.isDirectory()) {
                        continue;
                    }
                    String fileName = ze.getName();
                    File fileLocation = new File(_location, fileName);
                    if (!isWithinDirectory(new File(_location), fileLocation)) {
                        continue;
                    }
                    // Each file entry's stream is closed before the next entry; the finally closes
                    // fout again, which covers an exception thrown partway through an entry.
                    fout = new FileOutputStream(fileLocation);
                    // A cancel partway through an entry leaves that file truncated, skips the rest
                    // and makes result false.
                    while (!isCancel) {
                        int count = zin.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        fout.write(buffer, 0, count);
                    }

                    zin.closeEntry();
                    fout.close();
                }
                zin.close();
                result = !isCancel;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(fout);
                closeQuietly(zin);
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator
     * suffix stops a sibling such as .stickerX from passing as inside .sticker, and the base
     * itself counts as inside.
     */
    private static boolean isWithinDirectory(File base, File target)
            throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Posted so the flag reset and view changes run on the Handler's thread; resetting
     * isStartedDownload lets the download button and back key work again.
     */
    private void onLoadFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isStartedDownload = false;
                vLoadSticker.setVisibility(View.GONE);
                Utils.reportMessage(StickerDetailActivity.this, getString(R.string.error_occured));
            }
        });
    }

    /**
     * Null is ignored and close errors are only printed, so a failed close cannot replace an
     * earlier result or exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start and end have no body; progress is shown through vLoadSticker instead.
     */
    @Override
    public void start() {
    }

    /**
     * Runs the whole download, extraction and scaling in one call.
     */
    @Override
    public void doWork(Object... params) {
        doLoadSticker();
    }

    @Override
    public void end(Object[] params) {
    }
}
