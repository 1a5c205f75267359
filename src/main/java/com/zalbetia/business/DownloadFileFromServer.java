/*
 * Downloads the file at a message's path over HTTP on a background thread and saves it in the
 * app's "file" subdirectory under the message text as its name. It also mirrors the percent done
 * into ProgressManager under the message id. onPreExecute seeds that entry at 0, doInBackground
 * updates it chunk by chunk, and onPostExecute removes it and reports to the user when a text
 * result came back. stop may run on another thread: it sets a flag the read loop polls,
 * disconnects the shared connection and removes the progress entry.
 */
package com.zalbetia.business;

import android.os.AsyncTask;
import android.util.Log;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadFileFromServer extends AsyncTask<Void, Integer, String> {
    
    private InputStream        input       = null;
    private OutputStream       output      = null;
    /**
     * volatile because stop and the finally block of doInBackground read and clear it from
     * different threads.
     */
    private volatile HttpURLConnection connection = null;
    private IMMessage        imMessage;
    
    /**
     * Polled once per chunk by the read loop; once set, the loop returns null, and onPostExecute
     * skips the failure report even for a text result.
     */
    volatile boolean           isStop      = false;
    
    public DownloadFileFromServer(IMMessage m) {
        imMessage = m;
    }
    
    public void stop() {
        Log.i("UploadFileToServer", "UploadFileToServer: stop");
        
        isStop = true;
        if (connection != null) {
            try {
                connection.disconnect();
                connection = null;
            } catch (Exception e) {
            }
        }
        
        ProgressManager.getInstance().removeProgressByMsgid(imMessage.getMsgId());
    }
    
    /**
     * Do things here before start download
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Seed the entry at 0 so the holder shows the progress from the start.
        ProgressManager.getInstance().putProgressByMsgid(imMessage.getMsgId(), 0);
    }
    
    @Override
    protected String doInBackground(Void... params) {
        try {
            
            Log.i("DownloadFileFromServer", "url=" + imMessage.getPath());
            URL url = new URL(imMessage.getPath());
            

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A returned text makes onPostExecute report a failure unless the task was
                // stopped.
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            
            // -1 when the server sends no length; the progress block below is then skipped for
            // every chunk.
            int fileLength = connection.getContentLength();
            
            // download the file
            input = connection.getInputStream();
            
            // Both paths are made canonical so that ".." segments or links in the message text are
            // resolved before the prefix check. A name that lands outside dir, or that resolves to
            // dir itself, fails the check and ends in the generic catch as a failure text.
            File dir = new File(Utils.getAppSubDirectory(Common.context, "file"), ".").getCanonicalFile();
            File temp = new File(dir, imMessage.getText()).getCanonicalFile();
            if (!temp.getPath().startsWith(dir.getPath() + File.separator)) {
                throw new IOException("Invalid file name: " + imMessage.getText());
            }
            
            // Creates the file, or truncates it if one with that name already exists.
            output = new FileOutputStream(temp);
            
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                if (isStop)
                    return null;
                
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    
                {
                    // total is a long, so total * 100 cannot overflow int for large files; e.g.
                    // 2048 of 8192 bytes gives 204800 / 8192 = 25.
                    int pro = (int) (total * 100 / fileLength);
                    publishProgress(pro);
                    // Progress is stored before the chunk is written, so the percent can run one
                    // chunk ahead of what is on disk.
                    ProgressManager.getInstance().putProgressByMsgid(imMessage.getMsgId(), pro);
                }
                output.write(data, 0, count);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout is reported as a failure like any other error.
            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
            
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            
            // Copied to a local because stop can set the field to null between the null check and
            // the disconnect call.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }
        
        // Reached once the stream ends; null is what onPostExecute takes as no failure.
        return null;
    }
    
    @Override
    protected void onPostExecute(String result) {
        Log.i("DownloadFileFromServer", "resultUrl=" + result);
        try {
            
            // Runs on the UI thread. doInBackground returns a text only on failure; the progress
            // entry can't tell, as the holder removes it once it reads 100.
            if (result != null && !isStop) {
                ProgressManager.getInstance().removeProgressByMsgid(imMessage.getMsgId());
                
                Utils.reportMessage(Common.context, Common.context.getString(R.string.download_file_fail) + " " + imMessage.getText());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }
    
    
}
