/*
 * Stores an incoming sticker message sent as JSON with an id, a sender, a category, an image name
 * and an optional send time in seconds. As in the other receivers, duplicates are skipped, and
 * packets from unknown senders wait in WaitForUserInfoPacket. receiveSticker inserts the message
 * with the emotion caption as its text and chooses where the image is loaded from. It always
 * overwrites the sender's conversation summary, then links, notifies and acknowledges.
 */
package com.zalbetia.network.worker.message;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageSticker extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();

		try {
			int msgId = packet.getFieldInt("id");
			int fromUserId = packet.getFieldInt("from");
			if (!Common.messageDb.isMessageExist(String.valueOf(msgId),
					String.valueOf(fromUserId))) {
				String sticker = packet.getFieldString("imgName");
				int catId = packet.getFieldInt("catId");

				// The int is held in a long, so the multiplication by 1000 below cannot overflow;
				// a missing or zero time marks a live message, stamped with the local clock.
				long timeOffline = packet.optFieldInt("time", 0);
				Date date;
				if (timeOffline > 0)
					date = new Date(timeOffline * 1000);
				else
					date = new Date();

				Contact contact = UserManager.getInstance().getContactByUserId(
						fromUserId, false);
				if (contact == null) {
					contact = Common.messageDb.getContactByUserId(fromUserId);
				}
				if (contact != null) {
					receiveSticker(msgId, fromUserId, catId, sticker, date);
				} else {
					WaitForUserInfoPacket.put(fromUserId, packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * There is no time comparison here, unlike HaveMessage.haveMsg, so even an older sticker
	 * becomes the conversation's latest entry.
	 */
	public static void receiveSticker(final int msgId, final int fromUserId,
			final int sticker_category, final String stickerName,
			final Date sentDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDatetime = dateFormat.format(sentDate);
		IMMessage imMessage = new IMMessage(fromUserId, Common.userId,
				Common.context.getString(R.string.emotion), strDatetime,
				10, 1);
		imMessage.setMsgId(msgId);
		imMessage.setState(3);
		imMessage.setIsRead(0);
		imMessage.setShortDate(DateTimeUtils.getTime(sentDate));
		imMessage.setStickerCategory(sticker_category);
		imMessage.setStickerName(stickerName);
		// kiem tra file sticker exist ko
		String path;
		// Category 1 images come from the bundled assets. Other categories use the local sticker
		// folder when the file is there, and otherwise a server URL built from the category and
		// the name.
		if (sticker_category == 1) {
			path = "assets://01/" + imMessage.getStickerName();
		} else {
			File folder = new File(Common.stickerPath + "/"
					+ sticker_category);
			File file = new File(Common.stickerPath + "/"
					+ sticker_category + "/" + stickerName);
			// isInFolder keeps a name that resolves outside its category folder, for example one
			// containing "..", from being used as a local file; such a name takes the server path
			// instead.
			if (isInFolder(folder, file) && file.exists()) {
				path = "file://" + Common.stickerPath + "/" + sticker_category
						+ "/" + stickerName;
			} else {
				path = "http://chat-server.example/sticker" + "/"
						+ sticker_category + "/" + stickerName;
			}
		}
		imMessage.setPath(path);
		int id = Common.messageDb.insertMessage(imMessage);
		imMessage.setId(id);

		int conversationId = 0;
		Conversation conversation = Common.messageDb
				.getConversationByUserId(fromUserId);
		boolean isExist = false;
		if (conversation != null) {
			isExist = true;
			conversationId = conversation.getId();
		} else {
			conversation = new Conversation();
		}
		conversation.setUserId(fromUserId);
		conversation.setChatType(1);
		conversation.setText(imMessage.getText());
		conversation.setDatetime(imMessage.getDatetime());
		conversation.setType(10);
		conversation.setMsgId(msgId);
		conversation.setMsgType(2);
		conversation.setShortDate(Utils.getConversationTime(
				imMessage.getDatetime(), Common.context));
		// Only the in-memory contact list is consulted here; if it has no entry, name and avatar
		// are not set on this conversation object.
		Contact contact = UserManager.getInstance().getContactByUserId(
				fromUserId, false);
		if (contact != null) {
			String name = contact.getAliasName();
			if (name == null || name.length() == 0) {
				name = contact.getFullName();
			}
			conversation.setName(name);
			conversation.setAvatar(contact.getAvatar());
		}
		conversation.setState(3);
		conversation.setTotalUnread(Common.messageDb
				.getTotalUnreadByUserId(fromUserId));

		if (isExist) {
			Common.messageDb.updateConversation(conversation);
		} else {
			conversationId = Common.messageDb.saveConversation(conversation);
		}

		imMessage.setConversationId(conversationId);
		Common.messageDb.updateConversationId(imMessage);

		NotifyService.notifyHaveMessage(imMessage);
		HaveMessage.sendReport(msgId, fromUserId);
	}

	/**
	 * True only when the file's canonical path lies inside the folder's canonical path. For
	 * example, folder /s/2 and name "../3/x.png" resolve to /s/3/x.png, which fails the prefix
	 * test. Appending the separator stops a sibling such as /s/20 from matching /s/2. An I/O
	 * failure counts as outside.
	 */
	private static boolean isInFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
