/*
 * Uploads one file as a multipart POST on an AsyncTask background thread and reports progress per
 * msgId through ProgressManager. onPreExecute sets progress to 0, doInBackground runs uploadFile,
 * which sends the file and reads the resulting URL from the JSON field "data", and onPostExecute
 * acts on that URL on the main thread. A null result marks the message as failed and may show an
 * error chosen by the mode field. A URL is either sent at once with the message already held by
 * FileMessageManager, or stored there under msgId. stop() may run on another thread and shares the
 * instance lock with client creation.
 */
package com.zalbetia.business;

import android.os.AsyncTask;
import android.util.Log;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.CusMultiPartEntity;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.IMMessage;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileToServer extends AsyncTask<Void, Integer, String> {

    HttpClient httpclient;
    HttpPost httppost;

    String filePath;
    /**
     * Failure code read by onPostExecute: 0 means none recorded, -1 file too large, -2 file not
     * found, -3 any other upload failure.
     */
    int mode;
    int toUserId;
    /**
     * Set from the entity's content length before the request runs; the progress listener divides
     * by it.
     */
    long totalSize = 0;
    /**
     * Volatile so the background thread sees a stop requested from another thread.
     */
    volatile boolean isStop = false;
    Attachment attachment;
    int msgId;

    public UploadFileToServer(int msgId, String filePath, int toUserId, Attachment attachment) {
        this.msgId = msgId;
        this.filePath = filePath;
        this.toUserId = toUserId;
        this.attachment = attachment;
    }

    /**
     * Aborting the request and shutting down the connection manager makes a running execute fail;
     * the resulting failure reaches onPostExecute, but isStop suppresses any user message there.
     */
    public synchronized void stop() {
        Log.i("UploadFileToServer", "UploadFileToServer: stop");

        isStop = true;

        if (httppost != null) {
            httppost.abort();
            httppost = null;
        }

        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
        }

        httpclient = null;

        ProgressManager.getInstance().removeProgressByMsgid(msgId);
    }

    @Override
    protected void onPreExecute() {
        // setting progress to zero
        super.onPreExecute();

        ProgressManager.getInstance().putProgressByMsgid(msgId, 0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected String doInBackground(Void... params) {
        return uploadFile();
    }

    private String uploadFile() {
        String responseString = null;

        // Holding the same lock as stop() means either stop sees the new client and aborts it, or
        // this method sees isStop and returns null before creating one.
        synchronized (this) {
            if (isStop) {
                return null;
            }
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost("http://upload.example/api/uploadmessagefile");
        }

        try {
            CusMultiPartEntity entity = new CusMultiPartEntity(
                    new CusMultiPartEntity.ProgressListener() {

                        @Override
                        public void transferred(long num) {
                            // Progress is a whole percentage of the body sent; for example, 512 of
                            // 2048 bytes gives 25.
                            int pr = (int) ((num / (float) totalSize) * 100);

                            ProgressManager.getInstance().putProgressByMsgid(msgId, pr);

                        }
                    });

            File sourceFile = new File(filePath);

            // Adding file data to http body
            entity.addPart("fileToUpload", new FileBody(sourceFile));

            // Extra parameters passed to the server
            entity.addPart("uid", new StringBody("" + Common.userId, ContentType.TEXT_PLAIN));
            entity.addPart("msgId", new StringBody("" + msgId, ContentType.TEXT_PLAIN));
            entity.addPart("hash", new StringBody(Utils.md5(msgId + "UPLOAD_HASH_SALT" + Common.userId), ContentType.TEXT_PLAIN));

            // Read only after every part is added, so the percentage covers the whole request
            // body.
            totalSize = entity.getContentLength();
            httppost.setEntity(entity);

            // Making server call
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity r_entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 reply becomes a plain text string; it then fails JSON parsing below and
            // ends as mode -3.
            if (statusCode == 200) {
                // Server response
                responseString = EntityUtils.toString(r_entity);
            } else {
                responseString = "Error occurred! Http Status Code: "
                        + statusCode;
                EntityUtils.consume(r_entity);
            }

        } catch (FileNotFoundException e) {
            // This string also fails JSON parsing, but mode is already -2, so the check in that
            // catch keeps it.
            responseString = e.toString();
            mode = -2;
        } catch (Exception e) {
            e.printStackTrace();
            mode = -3;
        } finally {
            // A local copy is taken because stop() may set the field to null concurrently.
            HttpClient client = httpclient;
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        String url = null;
        Log.e("UploadFileToServer", "Response: " + responseString);

        // A null string (stopped early, or a general exception) skips parsing and leaves the URL
        // null.
        if (responseString != null) {
            try {
                JSONObject jsonResult = new JSONObject(responseString);
                int status = jsonResult.getInt("status");
                // A positive status means success, and the URL is read from "data"; any other
                // status is a failure.
                if (status > 0) {
                    url = jsonResult.getString("data");
                } else {
                    //error: upload failed
                    mode = -3;

                    // -1003: file too large
                    if (jsonResult.getInt("status") == -1003) {
                        mode = -1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Only a first, not-stopped failure is set here, so an earlier -2 survives and a
                // stopped upload shows no error.
                if (!isStop && mode == 0) {
                    mode = -3;
                }
            }
        }

        return url;
    }

    @Override
    protected void onPostExecute(String resultUrl) {
        Log.e("UploadFileToServer", "url: " + resultUrl);

        // On failure the progress entry is removed and the message is marked as failed; a user
        // message appears only when not stopped and mode is non-zero.
        if (resultUrl == null) {
            ProgressManager.getInstance().removeProgressByMsgid(msgId);

            SendPacketBusiness.messageSendError(msgId, toUserId);
            if (!isStop) {
                if (mode == -1) {
                    Utils.reportMessage(Common.context, Common.context.getString(R.string.file_too_large));
                } else if (mode == -2) {
                    Utils.reportMessage(Common.context, Common.context.getString(R.string.file_not_found));
                } else if (mode == -3) {
                    Utils.reportMessage(Common.context, Common.context.getString(R.string.upload_error));
                }
            }
            return;
        }

        // If the upload finishes before FileMessageManager holds the message, the URL is kept
        // there under msgId instead of being sent.
        if (FileMessageManager.getInstance().containFileMessage(msgId)) {
            //file message exists
            IMMessage mMessage = FileMessageManager.getInstance().getFileMessageByMsgid(msgId);

            //--- send msg
            int msgType = 1;

            // Maps the stored message type to the msgType sent: 3 becomes 1, 7 becomes 2, 14
            // becomes 8; any other type stays 1.
            if (mMessage.getType() == 3) {
                msgType = 1;
            } else if (mMessage.getType() == 7) {
                msgType = 2;
            } else if (mMessage.getType() == 14) {
                msgType = 8;
            }

            // Chat type 3 is sent to a group and 1 to a user; other chat types send nothing, yet
            // the stored URL below is still updated.
            if (mMessage.getChatType() == 3) {
                Common.mSendPacketBusiness.sendFileToGroup(mMessage, attachment.getName(), attachment.getFileSize(), resultUrl, msgType);
            } else if (mMessage.getChatType() == 1) {
                Common.mSendPacketBusiness.sendFileToUser(mMessage, attachment.getName(), attachment.getFileSize(), resultUrl, msgType);
            }

            //update file url
            IMMessage dbMessage = Common.messageDb.getMessageByMsgId(mMessage.getMsgId());
            if (dbMessage != null) {
                dbMessage.setFileUrl(resultUrl);
                Common.messageDb.updateMessageFileUrl(dbMessage);
            }
        } else {
            //file message not yet registered
            FileMessageManager.getInstance().putFileUrl(msgId, resultUrl);
        }

        super.onPostExecute(resultUrl);
    }
}
