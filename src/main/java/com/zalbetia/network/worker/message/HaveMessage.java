/*
 * Receives a plain text message as a binary packet: a big-endian int message id, an int sender id,
 * then UTF-8 text. A new message from a known contact is stored through haveMsg; if the sender is
 * unknown, the packet is parked in WaitForUserInfoPacket. haveMsg is shared with
 * HaveOfflineMessage. It inserts the message, creates or refreshes the sender's conversation,
 * links the two, notifies listeners and acknowledges with sendReport.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HaveMessage extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		// The first eight bytes are the header, so a packet no longer than that has no text and is
		// dropped.
		if (packet.getLength() > 8) {
			ByteBuffer buff = ByteBuffer.allocate(packet.getLength());
			buff.put(packet.getData());
			buff.flip();

			int id = buff.getInt();
			int userId = buff.getInt();
			// Duplicates are detected by message id and sender, so a resent packet is neither
			// stored nor acknowledged a second time.
			if (!Common.messageDb.isMessageExist(String.valueOf(id),
					String.valueOf(userId))) {
				int remaining = packet.getLength() - 8;
				byte[] msgbuff = new byte[remaining];
				buff.get(msgbuff);

				String msg = null;
				try {
					msg = new String(msgbuff, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Falls back to the platform default charset if UTF-8 is reported unsupported.
					msg = new String(msgbuff);
				}

				// The in-memory contact list is tried first, then the database.
				Contact contact = UserManager.getInstance().getContactByUserId(
						userId, false);
				if (contact == null) {
					contact = Common.messageDb.getContactByUserId(userId);
				}
				if (contact != null) {
					// Live messages are stamped with the local receive time, not with a server
					// time.
					haveMsg(msg, id, userId, new Date(), 2);
				} else {
					WaitForUserInfoPacket.put(userId, packet);
				}
			}
		}
	}

	/**
	 * Stores the message as unread and writes the database row id back onto it. The message
	 * becomes the conversation's latest entry unless the conversation already shows a newer one.
	 */
	public static void haveMsg(String msg, int id, int userId, Date date,
			int type) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDatetime = dateFormat.format(date);
		IMMessage imm = new IMMessage(userId, Common.userId, msg,
				strDatetime, type, 1);
		imm.setMsgId(id);
		imm.setIsRead(0);
		imm.setShortDate((DateTimeUtils.getTime(date)));
		int imMsgId = Common.messageDb.insertMessage(imm);
		imm.setId(imMsgId);

		String conTime;
		Conversation conversation = Common.messageDb
				.getConversationByUserId(userId);
		boolean isUpdate = true;
		boolean isExist = false;
		int conId = 0;
		if (conversation != null) {
			isExist = true;
			conId = conversation.getId();
			conTime = conversation.getDatetime();
			// Because the format is fixed-width, string order is time order; an older message is
			// still stored but leaves the conversation summary as it was.
			if (strDatetime.compareTo(conTime) < 0) {
				isUpdate = false;
			}
		} else {
			conversation = new Conversation();
		}
		if (isUpdate) {
			conversation.setUserId(userId);
			conversation.setText(msg);
			conversation.setDatetime(strDatetime);
			conversation.setMsgId(id);
			conversation.setMsgType(2);
			conversation.setType(type);
			conversation.setChatType(1);
			conversation.setTotalUnread(Common.messageDb
					.getTotalUnreadByUserId(userId));
			Contact contact = UserManager.getInstance().getContactByUserId(
					userId, false);
			if (contact == null) {
				contact = Common.messageDb.getContactByUserId(userId);
			}
			if (contact != null) {
				String name = contact.getAliasName();
				// A null or empty alias falls back to the full name.
				if (name == null || name.length() == 0) {
					name = contact.getFullName();
				}
				conversation.setName(name);
				conversation.setAvatar(contact.getAvatar());
			}

			conversation.setShortDate(Utils.getConversationTime(
					strDatetime, Common.context));
			if (isExist) {
				Common.messageDb.updateConversation(conversation);
			} else {
				conId = Common.messageDb.saveConversation(conversation);
			}
		}

		// conId is set on every path: an existing conversation's id is read before the time check,
		// and a new conversation is always saved, because isUpdate stays true for it.
		imm.setConversationId(conId);
		Common.messageDb.updateConversationId(imm);

		NotifyService.notifyHaveMessage(imm);
		sendReport(id, userId);
	}

	/**
	 * Acknowledges receipt through the shared sender thread with an 8-byte body: the message id,
	 * then the sender id, both big-endian ints.
	 */
	public static void sendReport(int id, int userId) {
		Packet report = new Packet(ServiceType.MESSAGE_REPORT);
		ByteBuffer buff_report = ByteBuffer.allocate(8);
		buff_report.putInt(id);
		buff_report.putInt(userId);
		report.setData(buff_report.array());
		PacketSenderThread.getInstance().send(report);
	}
}
