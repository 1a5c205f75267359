/*
 * Binds an outgoing file message into a chat row and shows its transfer progress. setMessage fills
 * the labels, picks the download or open icon from the message's download flag and, while
 * ProgressManager holds an entry for the message id, polls that entry every 100 ms. The polling
 * uses a Timer whose task only posts view updates through the handler. A tap on the row either
 * starts a DownloadFileFromServer task, polled by download(), or opens the local file; a tap on
 * the donut stops the registered upload task. Both polling paths share the timer field, and each
 * cancels the previous timer before replacing it.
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
import com.zalbetia.business.UploadFileToServer;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.circleprogress.DonutProgress;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FileSendHolder extends BaseHolder {
    private TextView tvTime;
    private TextView tvMessage;
    private ImageView imvStatusSend;
    private View btnResend;
    private Context mContext;
    private View vUpload;
    private DonutProgress uploadProgress;
    private TextView tvTypeFile;
    /**
     * Shared by the upload poll in setMessage and the download poll in download(). It is null
     * until the first poll starts, and it is cancelled on every bind so a reused row stops
     * tracking its previous message.
     */
    Timer timer;
    /**
     * Built with the holder, so posted runnables run on the constructing thread's looper.
     * download() swaps in a new handler, and the setMessage task reads the field at each tick, so
     * it posts to whichever handler is current.
     */
    Handler handler = new Handler();
    private TextView tvForward;
    private ImageView btnOpen;

    @SuppressLint("InflateParams")
    public FileSendHolder(Context context, LayoutInflater inflater) {
        this.mContext = context;
        // Inflated without a parent; setTag(this) below lets code that has only the view get this
        // holder back with getTag().
        view = inflater.inflate(R.layout.row_file_send, null);
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tvMessage.setMaxWidth(Common.maxWidthBubbleChatSticker);
        imvStatusSend = (ImageView) view.findViewById(R.id.im_status_sent);
        btnResend = view.findViewById(R.id.btn_resend);
        vUpload = view.findViewById(R.id.v_pr_upload);
        btnOpen = (ImageView) view.findViewById(R.id.im_open_file);
        uploadProgress = (DonutProgress) view.findViewById(R.id.pr_upload);
        tvTypeFile = (TextView) view.findViewById(R.id.tv_type_file);
        tvForward = (TextView) view.findViewById(R.id.tv_forward);
        tvTypeFile.setMaxWidth(Common.maxWidthBubbleChatSticker);
        view.setTag(this);
    }

    /**
     * Runs on every bind, including when a reused holder is given another message, so the timer,
     * both click listeners and the progress visibility from the earlier message are replaced here.
     */
    @Override
    public void setMessage(final IMMessage message) {
        tvTime.setText(message.getShortDate());
        tvMessage.setText(message.getText());
        String type = "";
        // The type is the piece after the last dot, so "report.final.pdf" gives "pdf file" and a
        // name without a dot gives the whole name plus " file"; any exception keeps the initial
        // value.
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
        // Only flags 0 and 1 set the icon here; for any other flag the ImageView keeps whatever
        // icon the holder showed last.
        if (message.getIsDownloadFile() == 0) {
            btnOpen.setImageResource(R.drawable.ic_download_file);
        } else if (message.getIsDownloadFile() == 1) {
            btnOpen.setImageResource(R.drawable.ic_open_send_file);
        }
        // Stops the poll left from the message this holder showed before, so that task no longer
        // writes its progress into these views.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (ProgressManager.getInstance().containProgress(message.getMsgId())) {
            imvStatusSend.setVisibility(View.GONE);
            uploadProgress.setVisibility(View.VISIBLE);
            btnOpen.setVisibility(View.GONE);
            // The task runs on the Timer's own background thread and only posts, so every view
            // change and the database write in the runnable happen on the handler's thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {

                            if (ProgressManager.getInstance().containProgress(
                                    message.getMsgId())) {
                                uploadProgress.setVisibility(View.VISIBLE);
                                vUpload.setVisibility(View.VISIBLE);
                                imvStatusSend.setVisibility(View.GONE);
                                btnOpen.setVisibility(View.GONE);
                                int progress = ProgressManager.getInstance()
                                        .getProgressByMsgid(message.getMsgId());
                                Log.i("TAG", "Running progress: messageId="
                                        + message.getMsgId() + " progress="
                                        + progress + "%");
                                uploadProgress.setProgress(progress);
                                // Exactly 100 ends the upload: the state is set to 1 and saved,
                                // the entry is removed so later binds start no poll, and the ring
                                // gives way to the status icon and open button.
                                if (progress == 100) {
                                    message.setState(1);
                                    Common.messageDb.updateMessageState(message);
                                    ProgressManager.getInstance()
                                            .removeProgressByMsgid(
                                                    message.getMsgId());
                                    uploadProgress.setVisibility(View.GONE);
                                    vUpload.setVisibility(View.GONE);
                                    imvStatusSend.setVisibility(View.VISIBLE);
                                    btnOpen.setVisibility(View.VISIBLE);
                                    if (timer != null) {
                                        timer.cancel();
                                        timer.purge();
                                    }
                                }
                            } else {
                                uploadProgress.setVisibility(View.GONE);
                                vUpload.setVisibility(View.GONE);
                                imvStatusSend.setVisibility(View.VISIBLE);
                                btnOpen.setVisibility(View.VISIBLE);
                                if (timer != null) {
                                    timer.cancel();
                                    timer.purge();
                                }
                            }
                        }
                    });
                }
            };

            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();

            // Delay 0 runs the first tick at once, then one every 100 ms until a cancel call stops
            // it.
            timer.schedule(timerTask, 0, 100);
        }

        // Runs after the timer starts and resets the views for the stored state, hiding the ring
        // unless the state is 6. When the handler belongs to this thread, the first tick's
        // runnable runs after this call returns and shows the ring again while an entry exists.
        setStatusSend(message.getState());
        // Open file
        getContent().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Flag 0 starts a download, flag 1 opens the copy in the app's file directory,
                // flag 2 opens the message's own path, and any other value does nothing.
                if (message != null) {
                    Log.i("TAG", "Open file: path=" + message.getPath());
                    if (message.getIsDownloadFile() == 0) {
                        // An existing entry means a transfer for this id is already tracked, so
                        // repeated taps start no second task.
                        if (!ProgressManager.getInstance().containProgress(message.getMsgId())) {
                            Log.i("TAG", "FileToHolder: Chua download, bat dau download");
                            DownloadFileFromServer downloadFileFromServer = new DownloadFileFromServer(message);
                            // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so
                            // the thread pool executor lets this download run alongside other
                            // tasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                downloadFileFromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                downloadFileFromServer.execute();
                            }
                            AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(message.getMsgId(), downloadFileFromServer);
                            // Polling starts right after the task; if the task has not yet put an
                            // entry into ProgressManager by the first tick, the poll stops at
                            // once.
                            download(message);
                        }

                    } else if (message.getIsDownloadFile() == 1) {
                        // The file is found by the message text inside the app's "file"
                        // subdirectory, and the path check rejects a name such as "../x" that
                        // resolves outside it.
                        File dir = new File(Utils.getAppSubDirectory(Common.context, "file"), "");
                        File file = new File(dir, message.getText());
                        if (isInsideDirectory(dir, file) && file.exists()) {
                            Utils.openFile(file.getAbsolutePath());
                        } else {
                            // A missing file resets the flag to 0 in memory, in the database and
                            // through NotifyService, then shows the download icon and tells the
                            // user, so the next tap downloads it again.
                            message.setIsDownloadFile(0);
                            NotifyService.notifyDownloadComplete(message.getMsgId(), message.getIsDownloadFile());
                            Common.messageDb.updateMessageDownloadState(message);
                            vUpload.setVisibility(View.GONE);
                            btnOpen.setVisibility(View.VISIBLE);
                            btnOpen.setImageResource(R.drawable.ic_download_file);
                            Utils.reportMessage(Common.context, Common.context.getString(R.string.file_not_found_download_again));
                        }
                    } else if (message.getIsDownloadFile() == 2) {
                        // Opens getPath() as stored, without the directory check used for flag 1.
                        Utils.openFile(message.getPath());
                    }
                }
            }
        });

        // Stops the upload task registered for this message and asks NotifyService to delete the
        // message. If no task is registered, or the registered one is not an UploadFileToServer,
        // the exception is swallowed and no notification is sent.
        uploadProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    UploadFileToServer uploadFileToServer = (UploadFileToServer) AsyncTaskProgressManager.getInstance().getProgressByMsgid(message.getMsgId());
                    uploadFileToServer.stop();
                    NotifyService.notifyDeleteMessage(message.getMsgId());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Holders are reused, so the shared views, including the status icon, are reset first;
     * -2 and 6 then hide the icon.
     */
    private void setStatusSend(int state) {
        imvStatusSend.setVisibility(View.VISIBLE);
        btnResend.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.GONE);
        vUpload.setVisibility(View.GONE);
        btnOpen.setVisibility(View.VISIBLE);
        switch (state) {
            case 1:
                imvStatusSend.setImageResource(R.drawable.message_sending);
                break;
            case -1:
                imvStatusSend.setImageResource(R.drawable.message_block);
                break;
            case 2:
                imvStatusSend.setImageResource(R.drawable.message_sent);
                break;
            case 3:
                imvStatusSend.setImageResource(R.drawable.message_delivered);
                break;
            case -3:
                imvStatusSend.setImageResource(R.drawable.message_error);
                btnResend.setVisibility(View.VISIBLE);
                break;
            case -2:
                imvStatusSend.setVisibility(View.GONE);
                break;
            case 6:
                imvStatusSend.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.VISIBLE);
                btnOpen.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as "file2/x" from matching the base "file", and a path equal to the
     * directory itself or a resolution error gives false.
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
     * Polls a download the same way setMessage polls an upload. At 100 it sets the download flag
     * to 1 and saves it instead of changing the send state; a failed save is only printed, and the
     * icon already shows open.
     */
    private void download(final IMMessage message) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // A new handler on the calling thread replaces the field, which the setMessage task also
        // posts through.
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
                            if (progress == 100) {
                                ProgressManager.getInstance()
                                        .removeProgressByMsgid(
                                                message.getMsgId());
                                uploadProgress.setVisibility(View.GONE);
                                vUpload.setVisibility(View.GONE);
                                btnOpen.setVisibility(View.VISIBLE);
                                btnOpen.setImageResource(R.drawable.ic_open_send_file);
                                try {
                                    message.setIsDownloadFile(1);
                                    Common.messageDb.updateMessageDownloadState(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (timer != null) {
                                    timer.cancel();
                                    timer.purge();
                                }
                            }
                        } else {
                            uploadProgress.setVisibility(View.GONE);
                            vUpload.setVisibility(View.GONE);
                            btnOpen.setVisibility(View.VISIBLE);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                        }
                    }
                });
            }
        };

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();

        timer.schedule(timerTask, 0, 100);
    }

}
