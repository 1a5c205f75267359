/*
 * Each helper opens a connection with the shared timeouts, writes an optional body and then reads
 * the reply through readResponse. Each also disconnects in a finally block and turns every
 * exception into a logged null.
 */
package com.zalbetia.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Blocking HTTP helpers. Each returns the response body, or null on any error or a status other
 * than 200. Call them off the UI thread.
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	/**
	 * The same 30-second limit is applied to connecting and to each read.
	 */
	private static final int TIME_OUT = 30000;

	public static String httpGet(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			return readResponse(connection);
		} catch (Exception e) {
			Log.e(TAG, "httpGet " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Sends params as an application/x-www-form-urlencoded body.
	 */
	public static String httpPost(String url, Map<String, String> params) {
		HttpURLConnection connection = null;
		try {
			// URLEncoder writes spaces as plus signs, so {a="x y", b=null} becomes "a=x+y&b=",
			// with pairs in the map's iteration order.
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					if (entry.getValue() != null)
						body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			// The body is encoded before connecting so that its exact byte count is known for
			// fixed-length streaming.
			byte[] data = body.toString().getBytes("UTF-8");
			connection = open(url);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The connection then sends a Content-Length header and streams the body instead of
			// buffering it.
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			return readResponse(connection);
		} catch (Exception e) {
			Log.e(TAG, "httpPost " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Sends a multipart/form-data body. Each entry of files maps a field name to a local file
	 * path; files may be null.
	 */
	public static String httpMultipartPost(String url, List<Map.Entry<String, String>> files,
			Map<String, String> params) {
		HttpURLConnection connection = null;
		try {
			// The UTF-8 charset passed here is used for the field names and file names in the part
			// headers.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
					Charset.forName("UTF-8"));
			if (files != null) {
				for (Map.Entry<String, String> file : files) {
					entity.addPart(file.getKey(), new FileBody(new File(file.getValue())));
				}
			}
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// A null value is sent as an empty string instead of failing in StringBody.
					String value = entry.getValue() == null ? "" : entry.getValue();
					entity.addPart(entry.getKey(), new StringBody(value,
							ContentType.create("text/plain", "UTF-8")));
				}
			}
			connection = open(url);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			// The entity reports -1 when its size is unknown; the connection then keeps its
			// default mode and buffers the whole body.
			long length = entity.getContentLength();
			if (length >= 0)
				connection.setFixedLengthStreamingMode((int) length);
			OutputStream out = connection.getOutputStream();
			entity.writeTo(out);
			out.close();
			return readResponse(connection);
		} catch (Exception e) {
			Log.e(TAG, "httpMultipartPost " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIME_OUT);
		connection.setReadTimeout(TIME_OUT);
		return connection;
	}

	private static String readResponse(HttpURLConnection connection) throws Exception {
		int code = connection.getResponseCode();
		// Only 200 counts as success, so 201 or 204 also return null.
		if (code != HttpURLConnection.HTTP_OK) {
			Log.e(TAG, "HTTP " + code + " from " + connection.getURL());
			return null;
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// The loop stops when read returns -1 at the end of the stream.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the server declares.
		return new String(out.toByteArray(), "UTF-8");
	}
}
