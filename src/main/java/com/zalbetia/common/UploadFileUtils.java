/*
 * Uploads a message attachment to the chat server as a multipart POST and returns the address the
 * server reports for the stored file. Each method builds one file part from a local path and adds
 * the user id, the message id and an MD5 hash of the message id joined with a fixed string and the
 * user id. It then reads the JSON reply. A null return covers every failure: no response, a status
 * of zero or below, or unparsable JSON.
 */
package com.zalbetia.common;

import android.util.Log;

import com.zalbetia.database.model.Attachment;
import com.zalbetia.util.HttpUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileUtils {

	public static String uploadImageToServer(Attachment attachment) {
		List<Map.Entry<String, String>> files = new ArrayList<Map.Entry<String, String>>();
		// The part name imgToUpload marks an image upload; the audio and generic file uploads use
		// fileToUpload.
		Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(
				"imgToUpload", attachment.getPath());
		files.add(entry);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", Common.userId + "");
		params.put("msgId", attachment.getMessageId() + "");
		// For message 42 and user 7, the hash is the MD5 of "42" followed by the fixed text and
		// then "7", so it ties the request to this message and user.
		params.put("hash", Utils.md5(attachment.getMessageId()
				+ "UPLOAD_SALT_PLACEHOLDER" + Common.userId));
		String result = HttpUtil.httpMultipartPost(
				"http://service.example/api/uploadimg", files, params);
		String strUrl = null;
		if (result != null) {
			try {
				JSONObject jsonResult = new JSONObject(result);
				// Only a positive status yields the data field. A positive status without data
				// makes getString throw JSONException, which is caught and also leaves null.
				if (jsonResult.getInt("status") > 0) {
					strUrl = jsonResult.getString("data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strUrl;
	}

    /**
     * Same request as the image upload, but sent to the message-file endpoint.
     */
    public static String uploadAudioToServer(Attachment attachment) {
        List<Map.Entry<String, String>> files = new ArrayList<Map.Entry<String, String>>();
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(
                "fileToUpload", attachment.getPath());
        files.add(entry);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", Common.userId + "");
        params.put("msgId", attachment.getMessageId() + "");
        params.put("hash", Utils.md5(attachment.getMessageId()
                + "UPLOAD_SALT_PLACEHOLDER" + Common.userId));
        String result = HttpUtil.httpMultipartPost(
                "http://service.example/api/uploadmessagefile", files, params);
        Log.i("TAG", "upload audio result" + result);
        String strUrl = null;
        if (result != null) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.getInt("status") > 0) {
                    strUrl = jsonResult.getString("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strUrl;
    }
    
    /**
     * Instance method, so callers need an UploadFileUtils object. It takes the message id and path
     * directly instead of an Attachment.
     */
    public String uploadFileToServer(int msgId, String path, int type) {
        List<Map.Entry<String, String>> files = new ArrayList<Map.Entry<String, String>>();
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(
                "fileToUpload", path);
        files.add(entry);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", Common.userId + "");
        params.put("msgId", msgId + "");
        params.put("hash", Utils.md5(msgId
                + "UPLOAD_SALT_PLACEHOLDER" + Common.userId));
        String result = HttpUtil.httpMultipartPost(
                "http://service.example/api/uploadmessagefile", files, params);
        Log.i("TAG", "upload audio result" + result);
        String strUrl = null;
        if (result != null) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.getInt("status") > 0) {
                    strUrl = jsonResult.getString("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strUrl;
    }
}
