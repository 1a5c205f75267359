/*
 * Stores an incoming photo, voice or generic file message that arrives as JSON with a download
 * URL. It resolves the optional original sender named by "msgSenderId" and then the "from" user.
 * If either is unknown, the packet is parked in WaitForUserInfoPacket. Otherwise it maps the
 * server file type to a message type and caption, hands everything to Utils.saveFileMessage, and
 * acknowledges with Utils.sendFileReport.
 */
package com.zalbetia.network.worker.message;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import java.util.Date;

import org.json.JSONException;

public class ReceiveFileUrl extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int msgId = packet.getFieldInt("id");
			int fromUserId = packet.getFieldInt("from");
			if (!Common.messageDb.isMessageExist(String.valueOf(msgId),
					String.valueOf(fromUserId))) {
				int msgSenderId = 0;
				String msgSender = "";
				// Any failure in this block, including a packet without "msgSenderId", leaves
				// sender id 0 and an empty name, and the message still goes on to be stored.
				try {
					msgSenderId = packet.getFieldInt("msgSenderId");
					Contact senderContact = UserManager.getInstance()
							.getContactByUserId(msgSenderId, false);
					if (senderContact == null) {
						senderContact = Common.messageDb.getContactByUserId(msgSenderId);
					}
					// An unknown original sender stops processing here, and the packet is queued
					// under that sender's id, not the "from" id.
					if (senderContact == null) {
						WaitForUserInfoPacket.put(msgSenderId, packet);
						return;
					} else {
						msgSender = senderContact.getAliasName();
						if (msgSender == null) {
							msgSender = senderContact.getFullName();
						} else if (msgSender.length() == 0) {
							msgSender = senderContact.getFullName();
						}
					}
				} catch (Exception e) {
				}

				Contact contact = UserManager.getInstance().getContactByUserId(
						fromUserId, false);
				if (contact == null) {
					contact = Common.messageDb.getContactByUserId(fromUserId);
				}

				if (contact != null) {
					int type = packet.getFieldInt("type");
					String url = packet.getFieldString("url");
					String fileName = "";
					int fileLength = 0;
					// Both fields are optional; if reading fileName fails, fileLength is not read
					// either and stays 0.
					try {
						fileName = packet.getFieldString("fileName");
						fileLength = packet.getFieldInt("fileLength");
					} catch (Exception e) {
					}
					double timeVoice = packet.optFieldDouble("duration",
							0);

					long timeOffline = packet.optFieldInt("time", 0);
					Date date;
					if (timeOffline > 0)
						date = new Date(timeOffline * 1000);
					else
						date = new Date();

					int msgType = -1;
					String strCaption = "";
					String msgNoti = "";
					// Server types 1, 2 and 8 map to message types 11, 12 and 15. Any other type
					// keeps -1 with empty caption and notice text, but the message is still saved
					// and acknowledged.
					if (type == 1) {
						msgType = 11;
						strCaption = Common.context
								.getString(R.string.photo_message);
						msgNoti = Common.context
								.getString(R.string.photo_message);
					} else if (type == 2) {
						msgType = 12;
						// The cast binds to timeVoice before the multiplication, so fractional
						// seconds are dropped: 12.7 becomes 12000 ms.
						strCaption = Utils.getCallTime((long) timeVoice * 1000);
						msgNoti = Common.context.getString(R.string.voice_msg);
					} else if (type == 8) {
						msgType = 15;
						strCaption = fileName;
						msgNoti = fileName;
					}
					Utils.saveFileMessage(url, fromUserId, strCaption, msgType,
							msgNoti, timeVoice, date, msgId, fileLength,
							msgSenderId, msgSender);
					Utils.sendFileReport(msgId, fromUserId);
				} else {
					WaitForUserInfoPacket.put(fromUserId, packet);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
