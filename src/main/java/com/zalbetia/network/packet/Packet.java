package com.zalbetia.network.packet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame: a service code and its payload. The payload is either raw bytes or a JSON object
 * that TcpClient turns into UTF-8 bytes when the packet is sent.
 * msgId, userId and numberOfResend are kept on this side only and never go on the wire.
 */
public class Packet {

	/**
	 * Written before the length of every frame. Readers skip it.
	 */
	public static final byte[] magic = { 'I', 'M' };

	private short service;
	private short length = 0;
	private byte[] data = new byte[0];
	private JSONObject jsonData = null;

	private int msgId;
	private int userId;
	private int numberOfResend;

	public Packet(ServiceType serviceType) {
		this.service = serviceType.getValue();
	}

	public Packet(short service) {
		this.service = service;
	}

	public short getService() {
		return service;
	}

	public short getLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Sets the payload and its length together. null means no payload.
	 */
	public void setData(byte[] data) {
		if (data == null) {
			data = new byte[0];
		}
		this.data = data;
		this.length = (short) data.length;
	}

	/**
	 * Stays null until a field is set or decodeJson is called, so a packet without fields goes out
	 * with no payload.
	 */
	public JSONObject getJsonData() {
		return jsonData;
	}

	public void setField(String key, Object value) {
		if (jsonData == null) {
			jsonData = new JSONObject();
		}
		try {
			jsonData.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the payload as a UTF-8 JSON object. Empty or broken data leaves an empty object, so
	 * the getters throw JSONException instead of a NullPointerException.
	 */
	public void decodeJson() {
		if (length > 0) {
			try {
				jsonData = new JSONObject(new String(data, 0, length, "UTF-8"));
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (jsonData == null) {
			jsonData = new JSONObject();
		}
	}

	private JSONObject json() {
		if (jsonData == null) {
			jsonData = new JSONObject();
		}
		return jsonData;
	}

	public int getFieldInt(String key) throws JSONException {
		return json().getInt(key);
	}

	public String getFieldString(String key) throws JSONException {
		return json().getString(key);
	}

	public boolean getBoolean(String key) throws JSONException {
		return json().getBoolean(key);
	}

	/**
	 * The raw value, or null when the field is missing.
	 */
	public Object getField(String key) {
		return json().opt(key);
	}

	public Integer optFieldInt(String key, int defaultValue) {
		return json().optInt(key, defaultValue);
	}

	public String optFieldString(String key, String defaultValue) {
		if (!json().has(key) || json().isNull(key)) {
			return defaultValue;
		}
		return json().optString(key, defaultValue);
	}

	public double optFieldDouble(String key, double defaultValue) {
		return json().optDouble(key, defaultValue);
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getNumberOfResend() {
		return numberOfResend;
	}

	public void setNumberOfResend(int numberOfResend) {
		this.numberOfResend = numberOfResend;
	}

	@Override
	public String toString() {
		ServiceType type = ServiceType.getServiceType(service);
		return (type != null ? type.name() : "UNKNOWN") + "(" + service + ") length=" + length
				+ " json=" + jsonData;
	}
}
