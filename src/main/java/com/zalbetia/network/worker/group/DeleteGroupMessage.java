/*
 * Applies a deletion of a group message. It proceeds only when MakeChatGroupNotification confirms
 * the group and the sender's user info is known; otherwise the packet is parked in
 * WaitForUserInfoPacket under the sender id. A stored message has its attached file deleted, is
 * rewritten as type 2 with the localized deleted-message text, and updates the group conversation
 * when it is the latest entry. A message not yet stored is recorded through
 * UserInfoQueue.putMsgDeleteToQueue.
 */
package com.zalbetia.network.worker.group;

import com.evriza.R;
import com.zalbetia.business.GroupManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.UserInfoQueue;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

public class DeleteGroupMessage extends ProcessorBase {

	// {"msgId":8320,"from":900001,"to":0,"group":100718}
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int msgId = packet.getFieldInt("msgId");
			int groupId = packet.getFieldInt("group");
			int userId = packet.getFieldInt("from");
			if (MakeChatGroupNotification.checkAndGetGroupInfo(groupId, packet)) {
				Group group = GroupManager.getInstance().getGroupOrMakeNewById(groupId);
				User user = UserManager.getInstance().getUser(userId);
				if (user == null) {
					// The sender id stays in the group's pending set while its info is missing;
					// the else branch removes it once the user is known.
					group.putUserId(userId);
					WaitForUserInfoPacket.put(userId, packet);
				} else { // co info ve user

					group.removeUserId(userId);
					if (MakeChatGroupNotification.checkGroupReady(groupId, packet)) {
						IMMessage message = Common.messageDb.getMessageFromByMsgId(msgId, groupId);
						if (message != null) {
							int type = message.getType();
							// message types that carry a local file
							if (type == 4 || type == 8
									|| type == 15 || type == 11 
									|| type == 12) {
								Utils.deleteFile(message.getPath());
							}
							message.setType(2);
							message.setText(Common.context.getString(R.string.msg_deleted_text));
							Common.messageDb.updateMessageCancel(message);
							Conversation conversation = Common.messageDb.getConversationByUserId(groupId);
							if (conversation != null) {
								String dateMessage = message.getDatetime();
								String dateConversation = conversation.getDatetime();
								// Datetimes are compared as strings, so both must use the same
								// sortable format; an equal timestamp also counts as the latest
								// message.
								if (dateMessage.compareTo(dateConversation) >= 0) {
									Common.messageDb.updateConversationCancel(conversation);
									NotifyService.notifyUpdateConversation();
								}
							}
						} else {
							UserInfoQueue.putMsgDeleteToQueue(groupId, msgId);
						}
						// This notification fires whenever the group is ready, whether or not the
						// message was found locally.
						NotifyService.notifyCancelMessage(msgId, groupId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
