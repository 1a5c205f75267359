/*
 * Binds an incoming file message into a chat row, showing the group sender's name and tracking
 * downloads. setMessage fills the labels and sets the download or open icon. While ProgressManager
 * holds an entry for the message id, it polls that entry every 100 ms from a Timer whose task
 * posts view updates through the handler. A tap on the row either starts a DownloadFileFromServer
 * task, polled by download(), or opens the file from the app's file directory; a tap on the donut
 * stops that download task.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.business.DownloadFileFromServer;
import com.zalbetia.business.ProgressManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.circleprogress.DonutProgressTo;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FileToHolder extends BaseHolder {
    private TextView tvTime;
    private TextView tvMessage;
    private Context context;
    private View vUpload;
    private DonutProgressTo uploadProgress;
    private TextView tvTypeFile;
    private TextView tvName;
    /**
     * Stays null until polling starts. download() and setMessage() cancel and replace it, and the
     * posted runnables cancel their own timer at 100.
     */
    Timer timer;
    /**
     * Null until setMessage finds an entry or download() runs. Both replace it, and every running
     * task reads this field when it posts.
     */
    Handler handler;
    private TextView tvForward;
    private ImageView btnOpen;

    @SuppressLint("InflateParams")
    public FileToHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        view = inflater.inflate(R.layout.row_file_to, null);
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tvMessage.setMaxWidth(Common.maxWidthBubbleChatSticker);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        btnOpen = (ImageView) view.findViewById(R.id.im_open);
        vUpload = view.findViewById(R.id.v_pr_upload);
        uploadProgress = (DonutProgressTo) view.findViewById(R.id.pr_upload);
        tvTypeFile = (TextView) view.findViewById(R.id.tv_type_file);
        tvTypeFile.setMaxWidth(Common.maxWidthBubbleChatSticker);
        tvForward = (TextView) view.findViewById(R.id.tv_forward);
        // The progress views start hidden; setMessage shows them only while an entry exists.
        uploadProgress.setVisibility(View.GONE);
        vUpload.setVisibility(View.GONE);
        view.setTag(this);
    }

    /**
     * Rebinding a reused holder replaces both click listeners and resets the progress visibility
     * below, but the icon for download flags other than 0 and 1 keeps its earlier value.
     */
    @Override
    public void setMessage(final IMMessage message) {
        tvTime.setText(message.getShortDate());
        tvMessage.setText(message.getText());
        String type = "";
        // Uses the piece after the last dot, so "a.b.zip" gives "zip file"; exceptions are ignored
        // and keep the initial value.
        try {
            if (message.getText() != null) {
                String[] strArray = message.getText().split("\\.");
                if (strArray != null && strArray.length > 0) {
                    type = strArray[strArray.length - 1] + " file";
                }
            }
        } catch (Exception e) {
        }
        String fileSizeStr = "";
        int size = message.getFileSize();
        if (size / 1024 < 1) {
            fileSizeStr = String.format("%.2f", Float.valueOf(size)) + "KB";
        } else {
            float fsize = size / 1024f;
            fileSizeStr = String.format("%.2f", Float.valueOf(fsize)) + "MB";
        }
        tvTypeFile.setText(type + " - " + fileSizeStr);
        if (message.getIsDownloadFile() == 0) {
            btnOpen.setImageResource(R.drawable.ic_download_file);

        } else if (message.getIsDownloadFile() == 1) {
            btnOpen.setImageResource(R.drawable.ic_open_to_file);
        }

        // Only chat type 3 resolves a sender, first from the in-memory cache and then from the
        // database. If none is found, tvName is cleared; for other types it keeps its earlier text.
        if (message.getChatType() == 3) {
            int userId = message.getGroupFromId();
            User user = UserManager.getInstance().getUserByUserId(userId);
            if (user == null) {
                user = Common.userDb.getUserByUserId(userId);
            }

            if (user != null) {
                tvName.setText(user.getFullname());
            } else {
                tvName.setText("");
            }
        }

        getContent().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (message != null) {
                    // Flag 0 starts a download unless one is already tracked for this id, flag 1
                    // opens the saved copy, and any other flag does nothing here.
                    if (message.getIsDownloadFile() == 0) {
                        if (!ProgressManager.getInstance().containProgress(
                                message.getMsgId())) {
                            Log.i("TAG",
                                    "FileToHolder: Chua download, bat dau download");
                            DownloadFileFromServer downloadFileFromServer = new DownloadFileFromServer(
                                    message);
                            // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so
                            // the thread pool lets this download run beside other tasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                downloadFileFromServer
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                downloadFileFromServer.execute();
                            }
                            // Registered under the message id so the donut's click handler below
                            // can fetch and stop this task.
                            AsyncTaskProgressManager.getInstance()
                                    .putAsyncTaskByMsgid(message.getMsgId(),
                                            downloadFileFromServer);
                            download(message);
                        }

                    } else if (message.getIsDownloadFile() == 1) {
                        // The name from the message text is resolved inside the app's "file"
                        // subdirectory; a name like "../x" that leaves it fails the check.
                        File dir = new File(Utils.getAppSubDirectory(Common.context, "file"), "");
                        File file = new File(dir, message.getText());
                        if (isInsideDirectory(dir, file) && file.exists()) {
                            Utils.openFile(file.getAbsolutePath());
                        } else {
                            // A missing file sets the flag back to 0, reports it through
                            // NotifyService, saves it and shows the download icon, so the next tap
                            // downloads it again.
                            message.setIsDownloadFile(0);
                            NotifyService.notifyDownloadComplete(message.getMsgId(), message.getIsDownloadFile());
                            Common.messageDb.updateMessageDownloadState(message);
                            vUpload.setVisibility(View.GONE);
                            btnOpen.setVisibility(View.VISIBLE);
                            btnOpen.setImageResource(R.drawable.ic_download_file);
                            Utils.reportMessage(Common.context, Common.context.getString(R.string.file_not_found_download_again));
                        }
                    }
                }
            }
        });

        // The reset comes before the entry check, so a reused row drops the previous message's
        // poll and progress views; the block below shows them again only while an entry exists.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        uploadProgress.setVisibility(View.GONE);
        vUpload.setVisibility(View.GONE);
        btnOpen.setVisibility(View.VISIBLE);

        if (ProgressManager.getInstance().containProgress(message.getMsgId())) {
            uploadProgress.setVisibility(View.VISIBLE);
            vUpload.setVisibility(View.VISIBLE);
            btnOpen.setVisibility(View.GONE);
            // Held in a local so the runnable cancels exactly this timer, even after the field has
            // moved on to a later bind or download.
            final Timer taskTimer = new Timer();
            // A new handler on the calling thread replaces the field, for this task and for any
            // task already running.
            handler = new Handler();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {

                            // The entry is checked again on each tick because it can be gone
                            // between ticks; removal at 100 below is one place that does it.
                            if (ProgressManager.getInstance()
                                    .containProgress(message.getMsgId())) {
                                uploadProgress.setVisibility(View.VISIBLE);
                                vUpload.setVisibility(View.VISIBLE);
                                btnOpen.setVisibility(View.GONE);
                                int progress = ProgressManager.getInstance()
                                        .getProgressByMsgid(message.getMsgId());
                                Log.i("TAG", "Running progress: messageId="
                                        + message.getMsgId() + " progress="
                                        + progress + "%");
                                uploadProgress.setProgress(progress);
                                // At exactly 100 the entry is removed, the open icon shows, and
                                // the download flag is set to 1, reported through NotifyService
                                // and saved. A failure in those last steps is printed, and the
                                // timer is still cancelled.
                                if (progress == 100) {
                                    ProgressManager.getInstance()
                                            .removeProgressByMsgid(
                                                    message.getMsgId());
                                    uploadProgress.setVisibility(View.GONE);
                                    vUpload.setVisibility(View.GONE);
                                    btnOpen.setVisibility(View.VISIBLE);
                                    btnOpen.setImageResource(R.drawable.ic_open_to_file);
                                    try {
                                        message.setIsDownloadFile(1);
                                        NotifyService.notifyDownloadComplete(message.getMsgId(), message.getIsDownloadFile());
                                        Common.messageDb.updateMessageDownloadState(message);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    taskTimer.cancel();
                                    taskTimer.purge();
                                }
                            } else {
                                uploadProgress.setVisibility(View.GONE);
                                vUpload.setVisibility(View.GONE);
                                btnOpen.setVisibility(View.VISIBLE);
                                taskTimer.cancel();
                                taskTimer.purge();
                            }
                        }
                    });
                }
            };

            // Any earlier timer is cancelled, and the timer made above is stored and scheduled.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = taskTimer;

            timer.schedule(timerTask, 0, 100);
        }


        // Stops the download task registered for this message. If none is registered or it is
        // another task type, the exception is swallowed. The progress entry is not touched here,
        // so the poll ends only when the entry goes away.
        uploadProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    DownloadFileFromServer downloadFileFromServer = (DownloadFileFromServer) AsyncTaskProgressManager.getInstance().getProgressByMsgid(message.getMsgId());
                    downloadFileFromServer.stop();
                } catch (Exception e) {
                }

            }
        });
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * For a base "/base/file" and the name "../x", the canonical path "/base/x" does not start
     * with "/base/file/", so the result is false; an IOException from either path also gives
     * false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels the previous timer, then creates a new timer and handler on each call and assigns
     * them to the fields.
     */
    private void download(final IMMessage message) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        final Timer taskTimer = new Timer();
        timer = taskTimer;
        handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        if (ProgressManager.getInstance().containProgress(
                                message.getMsgId())) {
                            uploadProgress.setVisibility(View.VISIBLE);
                            vUpload.setVisibility(View.VISIBLE);
                            btnOpen.setVisibility(View.GONE);
                            int progress = ProgressManager.getInstance()
                                    .getProgressByMsgid(message.getMsgId());
                            Log.i("TAG", "Running progress: messageId="
                                    + message.getMsgId() + " progress="
                                    + progress + "%");
                            uploadProgress.setProgress(progress);
                            // Unlike the poll in setMessage, finishing here saves the flag without
                            // telling NotifyService.
                            if (progress == 100) {
                                ProgressManager.getInstance()
                                        .removeProgressByMsgid(
                                                message.getMsgId());
                                uploadProgress.setVisibility(View.GONE);
                                vUpload.setVisibility(View.GONE);
                                btnOpen.setVisibility(View.VISIBLE);
                                btnOpen.setImageResource(R.drawable.ic_open_to_file);
                                try {
                                    message.setIsDownloadFile(1);
                                    Common.messageDb.updateMessageDownloadState(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                taskTimer.cancel();
                                taskTimer.purge();
                            }
                        } else {
                            uploadProgress.setVisibility(View.GONE);
                            vUpload.setVisibility(View.GONE);
                            btnOpen.setVisibility(View.VISIBLE);
                            taskTimer.cancel();
                            taskTimer.purge();
                        }
                    }
                });
            }
        };

        // The first tick runs at once, so if the task has not yet put an entry into
        // ProgressManager, the poll stops immediately.
        timer.schedule(timerTask, 0, 100);
    }

}
