/*
 * Applies a rename announced for a group and records it as a system message in the group's
 * conversation. Both group checks must pass first, or the packet waits in WaitForUserInfoPacket.
 * The renamer must also be known, looked up first in UserManager and then in the user database.
 */
package com.zalbetia.network.worker.group;

import android.util.Log;

import com.evriza.R;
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

import org.json.JSONException;

public class RenameGroupNotification extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			String newGroupName = packet.getFieldString("name");
			int groupId = packet.getFieldInt("group");
			int fromUserId = packet.getFieldInt("from");

			Log.i("TAG",
					"TESSSSSS   RenameGroupNotification: groupId=" + groupId);

			if (MakeChatGroupNotification.checkAndGetGroupInfo(groupId, packet)) {
				if (MakeChatGroupNotification.checkGroupReady(groupId, packet)) {
					Group groupDb = Common.userDb.getGroupByGroupId(groupId);
					groupDb.setGroupName(newGroupName);

					// A rename by the current user is neither stored nor announced here. The new
					// name is set only on the loaded row, which still feeds the message text
					// below.
					if (fromUserId != Common.userId) {
						Common.userDb.updateGroup(groupDb);
						GroupNotifyService.notifyRenameGroupNotify(groupId,
								newGroupName);
					}

					User user = UserManager.getInstance().getUserByUserId(
							fromUserId);

					if (user == null) {
						user = Common.userDb.getUserByUserId(fromUserId);
					}

					// An unknown renamer parks the packet under the group id, so no message is
					// written on this pass.
					if (user == null) {
						WaitForUserInfoPacket.putGroup(groupId, packet);
					} else {
						makeMsgRenameGroupSuccessfully(groupDb, user);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text reads <full name> <rename_group_to> "<name>", or starts with the you string instead
	 * when the renamer is the current user.
	 */
	private void makeMsgRenameGroupSuccessfully(Group group, User user) {
		String text = user.getFullname() + " "
				+ Common.context.getString(R.string.rename_group_to) + " \""
				+ group.getGroupName() + "\"";
		if (user.getUserId() == Common.userId) {
			text = Common.context.getString(R.string.you) + " "
					+ Common.context.getString(R.string.rename_group_to) + " "
					+ "\"" + group.getGroupName() + "\"";
		}

		int fromId = group.getGroupId();
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = formatter.format(date);

		IMMessage message = new IMMessage(fromId, Common.userId, text, strTime,
				13, 3);
		message.setIsRead(0);

		message.setShortDate(DateTimeUtils.getTime(date));
		
		// The message is stored first to obtain its id. The conversation keyed by group id is then
		// updated or created, unless its stamp is newer, and the message is linked to that
		// conversation's id.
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

		// Passes result code 0, the same code for which RenameGroup updates the stored name.
		GroupNotifyService.notifyRenameGroup(0, group.getGroupId(),
				group.getGroupName());
	}
}
