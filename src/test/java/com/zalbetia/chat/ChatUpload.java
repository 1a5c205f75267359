package com.zalbetia.chat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.zalbetia.common.Utils;

/** The second account's side of a file message: uploads a file as the app's UploadFileToServer does. */
class ChatUpload {

	/** Uploads the bytes as uid's file for message msgId and returns the URL the server gives it. */
	static String upload(int uid, int msgId, String name, byte[] data) throws Exception {
		HttpPost post = new HttpPost("http://upload.example/api/uploadmessagefile");
		post.setEntity(MultipartEntityBuilder.create()
				.addBinaryBody("fileToUpload", data, ContentType.APPLICATION_OCTET_STREAM, name)
				.addTextBody("uid", String.valueOf(uid)).addTextBody("msgId", String.valueOf(msgId))
				.addTextBody("hash", Utils.md5(msgId + "UPLOAD_HASH_SALT" + uid)).build());
		HttpResponse response = new DefaultHttpClient().execute(post);
		return new JSONObject(EntityUtils.toString(response.getEntity())).getString("data");
	}
}
