/*
 * Takes an incoming group-chat packet, checks that the group and the sending user are known, drops
 * duplicates, then stores the message by its type and refreshes that group's conversation row.
 * When the sending user is unknown, the packet is parked in WaitForUserInfoPacket and processing
 * stops. When either group check fails, nothing is stored. Text, sticker and location messages go
 * through the helpers below. Each helper inserts the message first to get its database id, then
 * creates or updates the conversation keyed by the group id, links the message to it, raises a
 * notification and sends a group response. Voice, file and photo messages are saved through
 * Utils.saveFileMessageGroup and then answered the same way.
 */
package com.zalbetia.network.worker.group;

import com.evriza.R;
import com.zalbetia.business.GroupManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class HaveMessageChatGroup extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		// only packets carrying a body beyond the header are handled
		if (packet.getLength() > 8) {
			packet.decodeJson();
			// If reading a field throws, the exception is only printed, so these defaults of 0
			// stay and the checks below run with them.
			int from = 0;
			int msgId = 0;
			double duration = 0;
			int messageType = 0;
			int groupId = 0;
			int msgSenderId = 0;
			String msgSenderName = "";
			try {
				from = packet.getFieldInt("from");
				msgId = packet.getFieldInt("msgId");
				groupId = packet.getFieldInt("group");
				messageType = packet.getFieldInt("type");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A false result ends processing here, before anything is stored.
			boolean process = MakeChatGroupNotification
					.checkAndGetGroupInfo(groupId, packet);
			if (!process) {
				return;
			}
			Group mGroup = GroupManager.getInstance().getGroupOrMakeNewById(
					groupId);
			User mUser = UserManager.getInstance().getUser(from);
			// For an unknown sender, its id is recorded on the group and the whole packet is kept
			// under that id. A known sender's id is removed from the group instead.
			if (mUser == null) {
				mGroup.putUserId(from);
				WaitForUserInfoPacket.put(from, packet);
				return;
			} else {
				mGroup.removeUserId(from);
			}
			try {
				// msgSenderId is read apart from from. It is looked up first in the in-memory
				// contacts, then in the message database.
				msgSenderId = packet.getFieldInt("msgSenderId");
				Contact senderContact = UserManager.getInstance().getContactByUserId(
						msgSenderId, false);
				if (senderContact == null) {
					senderContact = Common.messageDb
							.getContactByUserId(msgSenderId);
				}
				if (senderContact == null) {
					// The packet is also filed under msgSenderId, but processing goes on with an
					// empty sender name.
					WaitForUserInfoPacket.putGroup(msgSenderId, packet);
				} else {
					// The alias is used unless it is null or empty, so an alias of "" falls back
					// to the full name.
					String s = senderContact.getAliasName();
					if (s == null) {
						s = senderContact.getFullName();
					} else if (s.length() == 0) {
						s = senderContact.getFullName();
					}
					msgSenderName = s;
				}
			} catch (Exception e) {

			}

			// This second readiness check runs only after the sender has been resolved.
			boolean isOK = MakeChatGroupNotification.checkGroupReady(groupId,
					packet);
			if (!isOK) {
				return;
			}
			// Duplicates are keyed on msgId plus groupId, so a resent packet stores nothing.
			boolean isExist = Common.messageDb.isMessageExist(
					String.valueOf(msgId), String.valueOf(groupId));
			if (isExist) {
				return;
			}
			String urlFile = "";
			// Types 0 text, 3 sticker, 2 voice, 8 file, 1 photo and 4 location are handled.
			switch (messageType) {
			case 0:
				try {
					String msgText = packet.getFieldString("msg");
					// In this argument order groupId fills msgFrom and from fills groupForm, so
					// the conversation is keyed by the group.
					receiverMessage(msgText, msgId, groupId, from, 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					String stickerName = packet.getFieldString("imgName");
					int catId = packet.getFieldInt("catId");
					receiveSticker(msgId, groupId, from, catId, stickerName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					urlFile = packet.getFieldString("url");
					// duration is optional and defaults to 0. The cast happens before the
					// multiply, so 3.7 becomes 3 and then 3000 ms.
					duration = packet.optFieldDouble("duration", 0);
					String durationText = Utils.getCallTime((long) duration*1000);
					String text = Common.context.getString(R.string.voice_msg);
					IMMessage message = Utils.saveFileMessageGroup(urlFile, groupId, from, durationText,
							12,
							text, duration, new Date(), msgId, 0, msgSenderId, msgSenderName);
					Common.mSendPacketBusiness
							.responseMessageGroup(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 8:
				try {
					urlFile = packet.getFieldString("url");
					// The file name serves as both message text and conversation text. duration
					// stays 0 here, and the message is saved with stored type 15.
					int fileLenght = packet.getFieldInt("fileLength");
					String text = packet.getFieldString("fileName");
					String conversationText = packet.getFieldString("fileName");
					IMMessage message = Utils.saveFileMessageGroup(urlFile,
							groupId, from, text, 15,
							conversationText, duration, new Date(), msgId,
							fileLenght, msgSenderId, msgSenderName);
					Common.mSendPacketBusiness
					.responseMessageGroup(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				try {
					urlFile = packet.getFieldString("url");
					String text = Common.context.getString(R.string.photo_message);
					// A photo is saved with stored type 11 and a length of 0, using the same text
					// for message and conversation.
					IMMessage message = Utils.saveFileMessageGroup(urlFile,
							groupId, from, text,
							11, text, duration,
							new Date(), msgId, 0, msgSenderId, msgSenderName);
					Common.mSendPacketBusiness
							.responseMessageGroup(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					String address = packet.getFieldString("addr");
					String lat = packet.getFieldString("lat");
					String lng = packet.getFieldString("long");
					// The address string becomes the message text in receiverLocation.
					receiverLocation(msgId, groupId, from, lat, lng,address);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// Other types are ignored, even though the sender and group checks have already
			// passed.
			default:
				break;
			}
		}
	}

	/**
	 * Stores a text message for group msgFrom sent by user groupForm at the current time. The
	 * group's conversation row is rewritten only when this time is not earlier than the stored
	 * one.
	 */
	public static void receiverMessage(String receivedMessage, int msgNum,
			int msgFrom, int groupForm, int conversationType) {
		Date data = new Date();
		// This fixed-width digit pattern makes string order match time order, which the compareTo
		// below relies on.
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = mFormat.format(data);
		IMMessage message = new IMMessage(msgFrom,
				Common.userId, receivedMessage, strTime,
				conversationType,
				3);
		message.setMsgId(msgNum);
		message.setIsRead(0);
		message.setShortDate(DateTimeUtils.getTime(data));
		message.setGroupFromId(groupForm);
		// The returned row id replaces the in-memory id so that updateConversationId can address
		// this row.
		int msgId = Common.messageDb.insertMessage(message);
		message.setId(msgId);
		Conversation mConversation = Common.messageDb
				.getConversationByUserId(msgFrom);
		boolean isUpdate = true;
		boolean isExist = false;
		int conversationId = 0;
		if (mConversation != null) {
			conversationId = mConversation.getId();
			String conversation_to_check = mConversation.getDatetime();
			// An equal time still updates the row. Only a stored time that is strictly later
			// leaves it untouched.
			if (strTime.compareTo(conversation_to_check) < 0) {
				isUpdate = false;
			} else {
				isUpdate = true;
			}
			isExist = true;
		} else {
			mConversation = new Conversation();
		}
		// When the update is skipped, the message is still linked to the existing conversation id.
		if (isUpdate) {
			mConversation.setUserId(msgFrom);
			// The sender's name is prefixed to the preview, giving "Name: text".
			User u = Common.userDb.getUserByUserId(groupForm);
			if (u != null && u.getFullname() != null) {
				String groupName = u.getFullname();
				String converMessage = groupName + ": " + receivedMessage;
				mConversation.setText(converMessage);
			} else {
				mConversation.setText(receivedMessage);
			}
			mConversation.setDatetime(strTime);
			mConversation.setMsgId(msgNum);
			mConversation.setMsgType(2);
			mConversation.setType(conversationType);
			mConversation.setChatType(3);
			int totalUnread = Common.messageDb
					.getTotalUnreadByUserId(msgFrom);
			mConversation.setTotalUnread(totalUnread);
			// Name and avatar come from the stored group. When the group is absent, whatever the
			// row already had is kept.
			Group group = Common.userDb.getGroupByGroupId(msgFrom);
			if (group != null && group.getGroupName() != null) {
				String groupName = group.getGroupName();
				mConversation.setName(groupName);
				mConversation.setAvatar(group.getAvatarSmall());
			}
			String sDate = Utils.getConversationTime(strTime, Common.context);
			mConversation.setShortDate(sDate);
			if (isExist) {
				Common.messageDb.updateConversation(mConversation);
			} else {
				conversationId = Common.messageDb.saveConversation(mConversation);
			}
		}
		// For a new row this id comes from saveConversation, so linking must follow the save.
		message.setConversationId(conversationId);
		Common.messageDb.updateConversationId(message);
		NotifyService.notifyHaveMessage(message);
		Common.mSendPacketBusiness.responseMessageGroup(message);
	}

	/**
	 * Stores a sticker message for group msgFrom sent by user groupFrom. Unlike text, it rewrites
	 * the conversation row with no time check.
	 */
	public static void receiveSticker(int msgId, int msgFrom, int groupFrom,
			int catId, String stkId) {
		Date data = new Date();
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = mFormat.format(data);
		String receivedMessage = Common.context.getString(R.string.emotion);
		IMMessage message = new IMMessage(msgFrom,
				Common.userId, receivedMessage, strTime,
				10,
				3);
		message.setMsgId(msgId);
		message.setState(3);
		message.setIsRead(0);
		message.setShortDate(DateTimeUtils.getTime(data));
		message.setStickerCategory(catId);
		message.setStickerName(stkId);
		message.setGroupFromId(groupFrom);
		String url = "";
		// Category 1 resolves to the bundled assets. Other categories use a local file when it
		// exists inside its category folder, otherwise the server URL.
		if (catId == 1) {
			url = "assets://01/" + message.getStickerName();
		} else {
			File stickerFolder = new File(Common.stickerPath
					+ "/" + catId);
			File fileSticker = new File(Common.stickerPath
					+ "/" + catId + "/" + stkId);
			// A sticker name such as "../x" resolves outside the category folder and so falls
			// through to the remote URL.
			if (isInsideFolder(stickerFolder, fileSticker)
					&& fileSticker.exists()) {
				url = "file://" + Common.stickerPath
						+ "/" + catId + "/" + stkId;
			} else {
				url = "http://chat-server.example/sticker/" + catId
						+ "/" + stkId;
			}
		}
		message.setPath(url);

		int msgIdIndb = Common.messageDb.insertMessage(message);
		message.setId(msgIdIndb);

		Conversation mConversation = Common.messageDb
				.getConversationByUserId(msgFrom);
		boolean isExist = false;
		int id = 0;
		if (mConversation != null) {
			isExist = true;
			id = mConversation.getId();
		} else {
			mConversation = new Conversation();
		}
		User u = Common.userDb.getUserByUserId(groupFrom);
		if (u != null && u.getFullname() != null) {
			String name = u.getFullname();
			receivedMessage = name + ": " + receivedMessage;
		}
		mConversation.setUserId(msgFrom);
		mConversation.setChatType(3);
		mConversation.setText(receivedMessage);
		mConversation.setDatetime(message.getDatetime());
		mConversation.setType(10);
		mConversation.setMsgId(msgId);
		mConversation.setMsgType(2);
		mConversation.setShortDate(Utils.getConversationTime(
				message.getDatetime(), Common.context));
		mConversation.setState(3);

		int totalUnread = Common.messageDb.getTotalUnreadByUserId(msgFrom);
		mConversation.setTotalUnread(totalUnread);

		Group group = Common.userDb.getGroupByGroupId(msgFrom);
		if (group != null && group.getGroupName() != null) {
			String groupName = group.getGroupName();
			mConversation.setName(groupName);
			mConversation.setAvatar(group.getAvatarSmall());
		}

		if (isExist) {
			Common.messageDb.updateConversation(mConversation);
		} else {
			id = Common.messageDb.saveConversation(mConversation);
		}
		message.setConversationId(id);
		Common.messageDb.updateConversationId(message);
		NotifyService.notifyHaveMessage(message);
		Common.mSendPacketBusiness.responseMessageGroup(message);
	}

	/**
	 * Compares canonical paths with a trailing separator. For example, folder ".../1" becomes the
	 * prefix ".../1/", which does not match ".../10/a" or the folder itself.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, which leads to the remote URL.
			return false;
		}
	}

	/**
	 * Stores a location message whose text is the address. lat and lng are kept as the strings
	 * received, and the conversation row is always rewritten.
	 */
	public void receiverLocation(int msgId, int msgFrom, int groupFrom,
			String lat, String lng, String receivedMessage) {
		Date data = new Date();
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = mFormat.format(data);
		IMMessage message = new IMMessage(msgFrom,
				Common.userId, receivedMessage, strTime,
				6,
				3);
		message.setMsgId(msgId);
		message.setLatitude(lat);
		message.setLongitude(lng);
		message.setAddress(receivedMessage);
		message.setPath("");
		message.setIsRead(0);
		message.setShortDate(DateTimeUtils.getTime(data));
		message.setGroupFromId(groupFrom);

		int msgIdIndb = Common.messageDb.insertMessage(message);
		message.setId(msgIdIndb);

		Conversation mConversation = Common.messageDb
				.getConversationByUserId(msgFrom);
		boolean isExist = false;
		int id = 0;
		if (mConversation != null) {
			isExist = true;
			id = mConversation.getId();
		} else {
			mConversation = new Conversation();
		}
		// The preview is the address, prefixed with the sender's name when that user is known.
		String groupTextConversation = message.getText();
		User u = Common.userDb.getUserByUserId(groupFrom);
		if (u != null && u.getFullname() != null) {
			String name = u.getFullname();
			groupTextConversation = name + ": " + groupTextConversation;
		}
		mConversation.setUserId(msgFrom);
		mConversation.setText(groupTextConversation);
		mConversation.setDatetime(strTime);
		mConversation.setMsgId(msgId);
		mConversation.setMsgType(2);
		mConversation.setType(6);
		mConversation.setChatType(3);

		int totalUnread = Common.messageDb.getTotalUnreadByUserId(msgFrom);
		mConversation.setTotalUnread(totalUnread);
		// The short date is set only when a context exists. Otherwise that field stays unset.
		if (Common.context != null) {
			String sDate = Utils
					.getConversationTime(strTime, Common.context);
			mConversation.setShortDate(sDate);
		}

		Group group = Common.userDb.getGroupByGroupId(msgFrom);
		if (group != null && group.getGroupName() != null) {
			String groupName = group.getGroupName();
			mConversation.setName(groupName);
			mConversation.setAvatar(group.getAvatarSmall());
		}

		if (isExist) {
			Common.messageDb.updateConversation(mConversation);
		} else {
			id = Common.messageDb.saveConversation(mConversation);
		}
		message.setConversationId(id);
		Common.messageDb.updateConversationId(message);
		NotifyService.notifyHaveMessage(message);
		Common.mSendPacketBusiness.responseMessageGroup(message);
	}
}
