/*
 * Stores an incoming shared location sent as JSON with a sender, an id, an address, latitude and
 * longitude strings and an optional time in seconds. After the duplicate and unknown-sender
 * checks, it inserts an unread message whose text and address are both the address. It then makes
 * that message the sender's conversation summary, links the two, notifies listeners and
 * acknowledges with HaveMessage.sendReport.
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
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class ReceiveLocation extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();

		try {
			int userId = packet.getFieldInt("from");
			int msgId = packet.getFieldInt("id");
			// Checking message id and sender means a redelivered packet is neither stored nor
			// acknowledged again.
			if (!Common.messageDb.isMessageExist(String.valueOf(msgId),
					String.valueOf(userId))) {
				Contact contact = UserManager.getInstance().getContactByUserId(
						userId, false);
				if (contact == null) {
					contact = Common.messageDb.getContactByUserId(userId);
				}
				if (contact != null) {
					String address = packet.getFieldString("addr");
					String latitude = packet.getFieldString("lat");
					String longitude = packet.getFieldString("long");

					// Held in a long, so the multiplication by 1000 cannot overflow; a zero or
					// absent time means the local clock is used.
					long timeOffline = packet.optFieldInt("time", 0);
					Date date;
					if (timeOffline > 0)
						date = new Date(timeOffline * 1000);
					else
						date = new Date();

					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String strDatetime = dateFormat.format(date);
					IMMessage msg = new IMMessage(userId, Common.userId,
							address, strDatetime, 6,
							1);
					msg.setMsgId(msgId);
					msg.setLatitude(latitude);
					msg.setLongitude(longitude);
					msg.setAddress(address);
					// A location has no file, so its path is set to empty.
					msg.setPath("");
					msg.setIsRead(0);

					msg.setShortDate(DateTimeUtils.getTime(date));
					int imMsgId = Common.messageDb.insertMessage(msg);
					msg.setId(imMsgId);

					int conversationId = 0;
					Conversation conversation = Common.messageDb
							.getConversationByUserId(userId);
					// There is no time comparison, so the location always replaces the
					// conversation summary, even when it is older than what is shown.
					boolean isExist = false;
					if (conversation != null) {
						isExist = true;
						conversationId = conversation.getId();
					} else {
						conversation = new Conversation();
					}
					conversation.setUserId(userId);
					conversation.setText(address);
					conversation.setDatetime(strDatetime);
					conversation.setMsgId(msgId);
					conversation.setMsgType(2);
					conversation.setType(6);
					conversation.setChatType(1);
					conversation.setTotalUnread(Common.messageDb
							.getTotalUnreadByUserId(userId));
					// Without a context the short date is left unset, and the rest of the
					// conversation is still saved.
					if(Common.context!=null){
						conversation.setShortDate(Utils.getConversationTime(strDatetime,
								Common.context));
					}
					// contact is already known to be non-null here, so the alias-to-full-name
					// fallback needs no second lookup.
					String name = contact.getAliasName();
					if (name == null || name.length() == 0) {
						name = contact.getFullName();
					}
					conversation.setName(name);
					conversation.setAvatar(contact.getAvatar());

					if (isExist) {
						Common.messageDb.updateConversation(conversation);
					} else {
						conversationId = Common.messageDb
								.saveConversation(conversation);
					}

					msg.setConversationId(conversationId);
					Common.messageDb.updateConversationId(msg);

					NotifyService.notifyHaveMessage(msg);
					HaveMessage.sendReport(msgId, userId);
				} else {
					WaitForUserInfoPacket.put(userId, packet);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
