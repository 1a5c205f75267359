/*
 * Handles a group-creation notice from the server. It first checks that the group's info, the
 * admin and every listed member are known locally; if any is missing, it hands the packet to
 * WaitForUserInfoPacket and stops. Once everything is known, it stores the group, writes a system
 * message and conversation for it, and fires GroupNotifyService. The two static checks are also
 * used by the rename handlers in this package, with checkAndGetGroupInfo always called before
 * checkGroupReady.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MakeChatGroupNotification extends ProcessorBase {

	/**
	 * Returns false and hands the packet to WaitForUserInfoPacket.putGroup under the group id when
	 * the group has no stored row, or when its row is still marked IS_NOT_GET. Returns true only
	 * when a stored row already has its info.
	 */
	public static boolean checkAndGetGroupInfo(int groupId, Packet packet) {
		Log.i("GroupWorker", "checkAndGetGroupInfo");
		Group groupDb = Common.userDb.getGroupByGroupId(groupId);
		boolean isWorking = true;
		if (groupDb != null) {
			if (groupDb.getIsGetGroupInfo() == Group.IS_NOT_GET) {
				isWorking = false;
				WaitForUserInfoPacket.putGroup(groupId, packet);
			}
		} else {
			isWorking = false;
			WaitForUserInfoPacket.putGroup(groupId, packet);
		}
		return isWorking;
	}

	/**
	 * GroupManager returns a user id above zero when some member still needs fetching; the packet
	 * is then handed to WaitForUserInfoPacket under that user id and false is returned. Zero or a
	 * negative id means the group is ready.
	 */
	public static boolean checkGroupReady(int groupId, Packet packet) {
		Log.i("GroupWorker", "checkGroupReady");
		int userIdNeedGet = GroupManager.getInstance().checkGroupReady(groupId);
		boolean isWorking = true;
		if (userIdNeedGet > 0) {
			isWorking = false;
			WaitForUserInfoPacket.put(userIdNeedGet, packet);
		}
		return isWorking;
	}

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			String groupName = packet.getFieldString("name");
			int groupId = packet.getFieldInt("group");
			int adminId = packet.getFieldInt("admin");
			Log.i("TAG",
					"TESSSSSS   MakeChatGroupNotification: groupId=" + groupId);
			if (checkAndGetGroupInfo(groupId, packet)) {

				Group groupCheck = GroupManager.getInstance()
						.getGroupOrMakeNewById(groupId);

				User adminUser = UserManager.getInstance().getUser(adminId);
				User user;

				// An unknown admin parks the packet under the admin id in the else branch. The
				// member loop stops at the first unknown member. For example, with members [5,7]
				// where 5 is known and 7 is not, it calls removeUserId(5) and putUserId(7), hands
				// the packet over under 7 and returns, storing nothing.
				if (adminUser != null) {
					groupCheck.removeUserId(adminId);
					JSONArray jsonMembers = (JSONArray) packet
							.getField("members");
					for (int i = 0; i < jsonMembers.length(); i++) {
						int userId = jsonMembers.getInt(i);
						user = UserManager.getInstance().getUser(userId);
						if (user == null) {
							groupCheck.putUserId(userId);
							WaitForUserInfoPacket.put(userId, packet);
							return;
						} else {
							groupCheck.removeUserId(userId);
						}
					}

					if (checkGroupReady(groupId, packet)) {

						Group group = new Group(groupId, groupName, adminId,
								null, jsonMembers.toString(), Group.IS_MEMBER);

						// An existing row is updated no matter who the admin is. A new row is
						// inserted only when someone other than the current user created the
						// group, yet the conversation and notification below run in both cases.
						if (Common.userDb.getGroupByGroupId(groupId) != null) {
							group.setIsGetGroupInfo(Group.IS_GETTED);
							Common.userDb.updateGroup(group);
						} else {
							if (adminId != Common.userId) {
								group.setIsGetGroupInfo(Group.IS_GETTED);
								Common.userDb.insertGroup(group);
							}
						}

						makeConversation(group);
						GroupNotifyService.notifyMakeChatGroup();
					}

				} else {
					groupCheck.putUserId(adminId);
					WaitForUserInfoPacket.put(adminId, packet);
					return;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void makeConversation(Group group) {
		int fromId = group.getGroupId();
		String text = "";
		// The text starts with the admin's full name, looked up in UserManager and then in userDb.
		// If no name is found, the text begins with a bare space before the created_the_group
		// string.
		if (group.getAdminId() != Common.userId) {
			User admin = UserManager.getInstance().getUserByUserId(
					group.getAdminId());
			if (admin == null) {
				admin = Common.userDb.getUserByUserId(group.getAdminId());
			}

			if (admin != null && admin.getFullname() != null
					&& admin.getFullname().length() > 0) {
				text = admin.getFullname();
			}

			text += " " + Common.context.getString(R.string.created_the_group);
		} else {
			text = Common.context
					.getString(R.string.you_created_the_group);
		}

		List<User> users = group.getUsers();

		// Names of members other than the current user are appended. Each gets a comma unless it
		// is the last entry in the list, which gets a period, so users [me, Bo, Cy] yields " Bo,
		// Cy.".
		for (User user : users) {
			if (user.getUserId() != Common.userId) {
				String name = user.getFullname();
				if (name != null && name.length() > 0) {
					text += " " + name;
					if (users.indexOf(user) < users.size() - 1) {
						text += ",";
					} else if (users.indexOf(user) == users.size() - 1) {
						text += ".";
					}
				}
			}
		}

		Date date = new Date();
		// Fixed-width yyyyMMddHHmmss stamps make string comparison follow time order, which the
		// conversation check below relies on.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = formatter.format(date);

		IMMessage message = new IMMessage(fromId,
				Common.userId,
				text,
				strTime,
				13,
				3);
		message.setIsRead(0);
		message.setShortDate(DateTimeUtils.getTime(date));
		
		// The message is inserted first to obtain its id; its conversation id is written only
		// after the conversation row is found or created.
		int msgId = Common.messageDb.insertMessage(message);
		message.setId(msgId);

		Conversation conversation = Common.messageDb
				.getConversationByUserId(fromId);

		boolean isUpdate = true;
		boolean isExist = false;
		int conId = 0;

		if (conversation != null) {
			conId = conversation.getId();
			isExist = true;
			String conTime = conversation.getDatetime();
			// an existing newer conversation entry is left untouched
			if (strTime.compareTo(conTime) < 0) {
				isUpdate = false;
			}
		} else {
			isExist = false;
			conversation = new Conversation();
		}

		if (isUpdate) {
			conversation.setUserId(fromId);
			conversation.setText(text);
			conversation.setDatetime(strTime);
			conversation.setMsgType(3);
			conversation.setType(13);
			conversation.setChatType(3);

			conversation
					.setTotalUnread(Common.messageDb
							.getTotalUnreadByUserId(fromId));

			conversation.setName(group.getGroupName());
			conversation.setAvatar(group.getAvatarSmall());

			conversation.setShortDate(Utils.getConversationTime(strTime,
					Common.context));

			if (isExist) {
				Common.messageDb.updateConversation(conversation);
			} else {
				conId = Common.messageDb.saveConversation(conversation);
			}
		}
		
		message.setConversationId(conId);
		Common.messageDb.updateConversationId(message);
		
		NotifyService.notifyHaveMessage(message);

	}
}
