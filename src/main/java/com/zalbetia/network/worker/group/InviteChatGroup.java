/*
 * Handles the reply to a group invitation sent by the local user. When r is 0 and the group is
 * stored locally, each invitee whose own r is 0 is appended to the group's JSON member list. The
 * group is then marked as joined and saved, a notification is sent, and a message listing the
 * invitees is stored in the group's conversation.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteChatGroup extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int groupId = packet.getFieldInt("group");
			// Each entry holds a "user" id and that user's own result "r".
			JSONArray inviteResult = (JSONArray) packet.getField("inviteResult");

			// Only r == 0 changes the group; every reply is passed on to the inviting screen.
			if (r == 0) {
				Group mGroup = Common.userDb.getGroupByGroupId(groupId);
				if (mGroup != null) {
					String strUser = mGroup.getStringUsers();
					// The member list is kept as a JSON array string. It is parsed, appended to,
					// and written back whole.
					JSONArray strUserNew = new JSONArray(strUser);
					JSONArray invited = new JSONArray();
					for (int i = 0; i < inviteResult.length(); i++) {
						JSONObject item = inviteResult.getJSONObject(i);
						int userIdNew = item.getInt("user");
						int r1 = item.getInt("r");
						if (r1 == 0) {
							strUserNew.put(userIdNew);
							invited.put(userIdNew);
						}
					}
					mGroup.setStringUsers(strUserNew.toString());
					mGroup.setMemberOfGroup(Group.IS_MEMBER);
					Common.userDb.updateGroup(mGroup);
					// This notification goes out before the invite message below is stored.
					GroupNotifyService.notifyInviteChatGroupNotify(groupId);
					makeNotifyMessage(mGroup, invited);
				}
			}
			// This is sent for every reply, even when the group is missing from the local
			// database.
			GroupNotifyService.notifyInviteChatGroup(r, groupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the text from resources and appends each known invitee. An unknown user adds no name
	 * but still gets its comma: for ids 5 and 7 where only 7 is known as B, the text ends "..., B"
	 * followed by the to-group string.
	 */
	private void makeNotifyMessage(Group group, JSONArray invited) {
		String message = Common.context.getString(R.string.you)
				+ " "
				+ Common.context
						.getString(R.string.invited_the_group);
		for (int i = 0; i < invited.length(); i++) {
			try {
				int userId = invited.getInt(i);
				User u = Common.userDb.getUserByUserId(userId);
				if (u != null) {
					if (i == 0) {
						message = message + " " + u.getFullname();
					} else {
						message = message + " " + u.getFullname();
					}
				}
				if (i < invited.length() - 1) {
					message = message + ",";
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		message = message + " " + Common.context.getString(R.string.to_group);

		// Keyed by the group id like group chat messages. No msgId is set on this message.
		int msgFrom = group.getGroupId();
		Date data = new Date();
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = mFormat.format(data);

		IMMessage iMessage = new IMMessage(msgFrom,
				Common.userId, message, strTime,
				13,
				3);
		iMessage.setIsRead(0);
		iMessage.setShortDate(DateTimeUtils.getTime(data));

		int msgId = Common.messageDb.insertMessage(iMessage);
		iMessage.setId(msgId);

		Conversation mConversation = Common.messageDb
				.getConversationByUserId(msgFrom);
		boolean isUpdate = true;
		boolean isExist = false;
		int conversationId = 0;
		if (mConversation != null) {
			conversationId = mConversation.getId();
			String conversation_to_check = mConversation.getDatetime();
			// Same time-order rule as group text: a stored time later than now leaves the row
			// untouched.
			if (strTime.compareTo(conversation_to_check) < 0) {
				isUpdate = false;
			} else {
				isUpdate = true;
			}
			isExist = true;
		} else {
			mConversation = new Conversation();
		}
		if (isUpdate) {
			mConversation.setUserId(msgFrom);
			mConversation.setText(message);
			mConversation.setDatetime(strTime);
			// msgType 3 and type 13 set this apart from group chat messages, which use msgType 2.
			mConversation.setMsgType(3);
			mConversation
					.setType(13);
			mConversation.setChatType(3);

			int totalUnread = Common.messageDb
					.getTotalUnreadByUserId(msgFrom);
			mConversation.setTotalUnread(totalUnread);

			mConversation.setName(group.getGroupName());
			mConversation.setAvatar(group.getAvatarSmall());

			String sDate = Utils.getConversationTime(strTime, Common.context);
			mConversation.setShortDate(sDate);

			if (isExist) {
				Common.messageDb.updateConversation(mConversation);
			} else {
				conversationId = Common.messageDb
						.saveConversation(mConversation);
			}
		}
		iMessage.setConversationId(conversationId);
		Common.messageDb.updateConversationId(iMessage);
		// Only a local notification is raised here. No group response packet is sent.
		NotifyService.notifyHaveMessage(iMessage);
	}
}
