/*
 * Handles a server notification that people were invited into a chat group. It first makes sure
 * every user the packet names is known locally, in the order admin, members, invited users, then
 * the inviter. On the first unknown user it parks the whole packet and stops, so each later pass
 * starts again from the top. Only when the inviter is someone other than the current user does it
 * save the new member list, raise a group notification, and post a system message in the group's
 * conversation through makeNotifyMessage.
 */
package com.zalbetia.network.worker.group;

import android.util.Log;

import com.evriza.R;
import com.zalbetia.business.GroupManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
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

import org.json.JSONArray;
import org.json.JSONException;

public class InviteChatGroupNotification extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			JSONArray users = (JSONArray) packet.getField("members");
			JSONArray invited = (JSONArray) packet.getField("invited");
			int from = packet.getFieldInt("from");
			int groupId = packet.getFieldInt("group");
			int adminId = packet.getFieldInt("admin");
			
			Log.i("TAG", "TESSSSSS   InviteChatGroupNotification: groupId=" + groupId);
			
			// Stops when MakeChatGroupNotification reports the group is not yet usable; the packet
			// is passed along so that helper can deal with it.
			if(!MakeChatGroupNotification.checkAndGetGroupInfo(groupId, packet)) return;
			Group group = GroupManager.getInstance().getGroupOrMakeNewById(groupId);
			User adminUser = UserManager.getInstance().getUser(adminId);
			// Pattern repeated for every user id below: an unknown id is recorded on the group
			// with putUserId, the packet is handed to WaitForUserInfoPacket under that id, and
			// processing ends; a known id is cleared with removeUserId.
			if(adminUser == null) {
				group.putUserId(adminId);
				// bo vao hang doi
				WaitForUserInfoPacket.put(adminId, packet);
				return;
			}
			group.removeUserId(adminId);
			// Only the first unknown member is queued per pass, because the return leaves the loop
			// at once.
			for (int i = 0; i < users.length(); i++) {
				int userId = users.getInt(i);
				User user = UserManager.getInstance().getUser(userId);
				if(user == null) {
					group.putUserId(userId);
					// bo vao hang doi
					WaitForUserInfoPacket.put(userId, packet);
					return;
				}
				group.removeUserId(userId);
			}

			for (int i = 0; i < invited.length(); i++) {
				int userId = invited.getInt(i);
				User user = UserManager.getInstance().getUser(userId);
				if(user == null) {
					group.putUserId(userId);
					// bo vao hang doi
					WaitForUserInfoPacket.put(userId, packet);
					return;
				}
				group.removeUserId(userId);
			}
			
			User userSponsor = UserManager.getInstance().getUser(from);
			if(userSponsor == null) {
				group.putUserId(from);
				// bo vao hang doi
				WaitForUserInfoPacket.put(from, packet);
				return;
			}
			group.removeUserId(from);
			
			// A second gate, checked only after every referenced user has been found.
			if(!MakeChatGroupNotification.checkGroupReady(groupId, packet)) return;
			
			//neu khong phai toi la co net toi
			if(userSponsor.getUserId() != Common.userId) {
				com.zalbetia.database.model.Group groupDB = Common.userDb.getGroupByGroupId(groupId);
				// The member list is stored as the raw JSON text of the packet's members array.
				groupDB.setStringUsers(users.toString());
				groupDB.setMemberOfGroup(Group.IS_MEMBER);
				Common.userDb.updateGroup(groupDB);
				GroupNotifyService.notifyInviteChatGroupNotify(groupId);
				
				makeNotifyMessage(groupDB, invited, userSponsor);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the text "<inviter> invited_the_group A, B to_group" and stores it as an unread
	 * message in the group's conversation, creating or refreshing that conversation.
	 */
	private void makeNotifyMessage(com.zalbetia.database.model.Group group, JSONArray invited, User userSponsor) {
		String content = userSponsor.getFullname() + " " + Common.context.getString(R.string.invited_the_group);
		for (int j = 0; j < invited.length(); j++) {
			try {
				int invitedUserId = invited.getInt(j);
				// Looks in the in-memory user cache first and falls back to the local user
				// database.
				User invitedUser = UserManager.getInstance().getUserByUserId(
						invitedUserId);
				if (invitedUser == null) {
					invitedUser = Common.userDb.getUserByUserId(invitedUserId);
				}
				if(invitedUser != null) {
					String addUserName = invitedUser.getFullname();
					if (invitedUser.getUserId() == Common.userId) {
						addUserName = Common.context.getString(R.string.you);
					}

					if (j == 0) {
						content += " " + addUserName ;
					} else {
						content += " " +  addUserName;
					}
				}
				// The separator is added even when the user could not be found. Example: invited
				// [5, 7] with 7 as the current user gives " Bob," then " you", and no trailing
				// comma.
				if (j < invited.length() - 1) {
					content += ",";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		content += " " + Common.context.getString(R.string.to_group);

		// The group id fills the user-id slot, so the message and conversation are keyed by the
		// group.
		int userId = group.getGroupId();
		Date curDateTime = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strCurrentDate = dateFormat.format(curDateTime);
		// The same 13 and 3 values are copied onto the conversation below as its type, msgType and
		// chatType.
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
			// Both strings use the fixed-width yyyyMMddHHmmss form, so string order matches time
			// order. If the stored conversation time is later than now, the conversation row is
			// left alone, but the message is still linked to its existing id.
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
			conversationEntity.setName(group.getGroupName());
			conversationEntity.setAvatar(group.getAvatarSmall());
			conversationEntity.setShortDate(Utils.getConversationTime(
					strCurrentDate, Common.context));
			if (updateConv) {
				Common.messageDb.updateConversation(conversationEntity);
			} else {
				conversationId = Common.messageDb
						.saveConversation(conversationEntity);
			}
		}
		// Links the message to the conversation after the insert, because the conversation id is
		// only known now.
		msg.setConversationId(conversationId);
		Common.messageDb.updateConversationId(msg);
		NotifyService.notifyHaveMessage(msg);
	}
}
