/*
 * Handles the server's reply about a member leaving a group, given by status "r", the leaving user
 * and the group. With status 0, a leave by the current user removes the group locally, clears its
 * messages and conversation, and closes any open group screen. The removal of anyone else instead
 * updates the stored member list and posts a "you kicked" system message. Every other status is
 * ignored.
 */
package com.zalbetia.network.worker.group;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.GroupNotifyService;
import com.zalbetia.service.NotifyService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class LeaveChatGroup extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			// Only 0 is acted on; 1 and any other value fall through without changes.
			int status = packet.getFieldInt("r");
			int removeUserId = packet.getFieldInt("leaveUserId");
			int groupId = packet.getFieldInt("group");
			
			if(!MakeChatGroupNotification.checkAndGetGroupInfo(groupId, packet)) return;
			Group groupDB = Common.userDb.getGroupByGroupId(groupId);
			switch (status) {
			case 0:
				// Both branches leave the group, clear its messages and delete its conversation.
				// The only difference is whether the member list is rewritten first.
				if (removeUserId == Common.userId) {
					List<User> friends = groupDB.getUsers();
					User itemRemove = null;
					for (User friend : friends) {
						if (removeUserId == friend.getUserId()) {
							itemRemove = friend;
							break;
						}
					}
					// The matching User object is removed from the list and the member string is
					// rebuilt from what remains.
					if (itemRemove != null) {
						friends.remove(itemRemove);
						groupDB.generationStringUser(friends);
						Common.userDb.leaveGroup(groupDB);
						// Messages and the conversation are keyed by the group id.
						Common.messageDb.clearMessagesByUserId(groupId);
						Common.messageDb.deleteConversationByUserId(groupId);
						GroupNotifyService.notifyLeaveGroupAndFinish(groupId);
					} else{
						Common.userDb.leaveGroup(groupDB);
						Common.messageDb.clearMessagesByUserId(groupId);
						Common.messageDb.deleteConversationByUserId(groupId);
						GroupNotifyService.notifyLeaveGroupAndFinish(groupId);
					} 
				} else {
					List<User> friends = groupDB.getUsers();
					User itemRemove = null;
					for (User friend : friends) {
						if (removeUserId == friend.getUserId()) {
							itemRemove = friend;
							break;
						}
					}
					// When the removed user is not in the stored list, nothing is saved and no
					// message or notification is produced.
					if (itemRemove != null) {
						friends.remove(itemRemove);
						groupDB.generationStringUser(friends);
						Common.userDb.updateGroup(groupDB);
						makeMsgLeaveGroupSuccessfully(groupDB, itemRemove);
						GroupNotifyService.notifyLeaveGroup(groupId);
					} 
				}
				break;
			// Deliberately a no-op.
			case 1:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes an unread system message into the group's conversation, creating or refreshing it the
	 * same way the other group processors do.
	 */
	private void makeMsgLeaveGroupSuccessfully(Group groupDB, User itemRemove) {
		String content = "";
		if(itemRemove != null) {
			content = Common.context.getString(R.string.you) + " "
					+ Common.context.getString(R.string.kick_member) + " "
					+ itemRemove.getFullname();
		} else {
			content = Common.context.getString(R.string.you_leave_from_group);
		}
		
		int userId = groupDB.getGroupId();
		Date curDateTime = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strCurrentDate = dateFormat.format(curDateTime);
		IMMessage msg = new IMMessage(userId, Common.userId, content,
				strCurrentDate, 13,
				3);
		msg.setIsRead(0);
		msg.setShortDate(DateTimeUtils.getTime(curDateTime));
		int newMessageID = Common.messageDb.insertMessage(msg);
		msg.setId(newMessageID);

		Conversation conversationEntity = Common.messageDb
				.getConversationByUserId(userId);
		boolean updateReturn = true;
		boolean updateConv = false;
		int conversationId = 0;
		if (conversationEntity != null) {
			updateConv = true;
			conversationId = conversationEntity.getId();
			String currentDate = conversationEntity.getDatetime();
			// The timestamps are fixed-width yyyyMMddHHmmss strings, so comparing them as strings
			// compares times. A stored time later than now keeps the conversation unchanged.
			int compare = strCurrentDate.compareTo(currentDate);
			if (compare < 0) {
				updateReturn = false;
			}
		} else {
			conversationEntity = new Conversation();
		}
		if (updateReturn) {
			conversationEntity.setUserId(userId);
			conversationEntity.setText(content);
			conversationEntity.setDatetime(strCurrentDate);
			conversationEntity.setMsgType(3);
			conversationEntity.setType(13);
			conversationEntity
					.setChatType(3);
			conversationEntity.setTotalUnread(Common.messageDb
					.getTotalUnreadByUserId(userId));
			conversationEntity.setName(groupDB.getGroupName());
			conversationEntity.setAvatar(groupDB.getAvatarSmall());
			conversationEntity.setShortDate(Utils.getConversationTime(
					strCurrentDate, Common.context));
			if (updateConv) {
				Common.messageDb.updateConversation(conversationEntity);
			} else {
				conversationId = Common.messageDb
						.saveConversation(conversationEntity);
			}
		}
		msg.setConversationId(conversationId);
		Common.messageDb.updateConversationId(msg);
		// The group admin gets no message alert; everyone else is notified.
		if(groupDB.getAdminId() != Common.userId) {
			NotifyService.notifyHaveMessage(msg);
		}
		
	}
}
