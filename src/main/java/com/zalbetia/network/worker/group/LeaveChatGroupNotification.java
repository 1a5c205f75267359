/*
 * Handles a server notification that a member left or was removed from a group, optionally naming
 * a new admin. Packets sent by the current user are ignored. Otherwise the sender, the removed
 * user and any new admin must all be known locally; an unknown one parks the packet and ends
 * processing. Once the group is ready, the current user's own removal takes the group out locally,
 * while another member's removal updates the member list and admin. Either way, a system message
 * is posted and a group notification is raised.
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

import org.json.JSONException;

public class LeaveChatGroupNotification extends ProcessorBase{
	/**
	 * Action codes passed as the last argument of makeMsgLeaveGroupSuccessfully.
	 */
	private int ACTION_KICK_MEMBER = 1;
	private int ACTION_KICKED_FROM_GROUP = 2;
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			// "newAdmin" is optional; if it is missing the value stays -1, and every check below
			// treats values of 0 or less as no new admin.
			int newAdminId = -1;
			try {
				newAdminId = packet.getFieldInt("newAdmin");
			} catch (JSONException e) {

			}
			int removeUserId = packet.getFieldInt("leaveUser");
			int groupId = packet.getFieldInt("group");
			int from = packet.getFieldInt("from");
			
			// A packet from the current user does nothing here.
			if(from != Common.userId) {
				Log.i("TAG", "TESSSSSS   LeaveChatGroupNotification: groupId=" + groupId);
				
				if(!MakeChatGroupNotification.checkAndGetGroupInfo(groupId, packet)) return;
				Group groupPacket = GroupManager.getInstance().getGroupOrMakeNewById(groupId);
				User currentAdmin = UserManager.getInstance().getUser(from);
				// Unknown sender: its id is recorded on the group and the packet is queued under
				// it. The nested else blocks mean nothing further runs.
				if(currentAdmin == null) {
					groupPacket.putUserId(from);
					// bo vao hang doi
					WaitForUserInfoPacket.put(from, packet);
				} else {
					groupPacket.removeUserId(from);
					
					User wasRemovedUser = UserManager.getInstance().getUser(removeUserId);
					if(wasRemovedUser == null) {
						groupPacket.putUserId(removeUserId);
						// bo vao hang doi
						WaitForUserInfoPacket.put(removeUserId, packet);
					} else {
						groupPacket.removeUserId(removeUserId);
						User admin = null;
						// The new admin is looked up only when one was given, and it is the only
						// lookup here that returns explicitly. Afterwards, admin holds that user
						// or stays null.
						if(newAdminId > 0) {
							admin = UserManager.getInstance().getUser(newAdminId);
							if(admin == null) {
								groupPacket.putUserId(newAdminId);
								// bo vao hang doi
								WaitForUserInfoPacket.put(newAdminId, packet);
								return;
							}
							groupPacket.removeUserId(newAdminId);
						}

						// Checked only after all referenced users are known.
						if(!MakeChatGroupNotification.checkGroupReady(groupId, packet)) return;
						Group group = Common.userDb.getGroupByGroupId(groupId);
						
						// toi biet bi moi ra khoi nhom
						if(removeUserId == Common.userId) {
							Log.i("LeaveChatGroupNotification", "LeaveChatGroupNotification: Minh bi moi ra khoi nhom");
							List<User> friends = group.getUsers();
							User itemRemove = null;
							for (User friend : friends) {
								if (removeUserId == friend.getUserId()) {
									itemRemove = friend;
									break;
								}
							}
							if (itemRemove != null) {
								friends.remove(itemRemove);
								group.generationStringUser(friends);
								Common.userDb.leaveGroup(group);
								makeMsgLeaveGroupSuccessfully(group, null,
										currentAdmin, null, ACTION_KICKED_FROM_GROUP);
								GroupNotifyService.notifyLeaveGroup(groupId);
							} else{
								Common.userDb.leaveGroup(group);
								makeMsgLeaveGroupSuccessfully(group, null,
										currentAdmin, null, ACTION_KICKED_FROM_GROUP);
								GroupNotifyService.notifyLeaveGroup(groupId);
							} 	
						} else { // moi khong bi moi ra khoi nhom 
							Log.i("LeaveChatGroupNotification", "LeaveChatGroupNotification: Moi ra khoi nhom");
							List<User> friends = group.getUsers();
							User itemRemove = null;
							for (User friend : friends) {
								if (removeUserId == friend.getUserId()) {
									itemRemove = friend;
									break;
								}
							}
							
							// The admin change and the list update are saved only when the removed
							// user is in the stored member list.
							if (itemRemove != null) {
								if(newAdminId > 0) {
									group.setAdminId(newAdminId);
								}
								friends.remove(itemRemove);
								group.generationStringUser(friends);
								Common.userDb.updateGroup(group);
								makeMsgLeaveGroupSuccessfully(group, itemRemove,
										currentAdmin, admin, ACTION_KICK_MEMBER);
								GroupNotifyService.notifyLeaveGroup(groupId);
							} else {
								makeMsgLeaveGroupSuccessfully(group, wasRemovedUser,
										currentAdmin, admin, ACTION_KICK_MEMBER);
								GroupNotifyService.notifyLeaveGroup(groupId);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the message text from who acted and who was removed, then stores it and refreshes the
	 * conversation. Nothing happens when currentAdmin is null, though process always passes a
	 * non-null sender.
	 */
	private void makeMsgLeaveGroupSuccessfully(Group groupDB, User itemRemove,
			User currentAdmin, User newAdmin, int actionType) {
		if (currentAdmin != null) {
			String content = "";
			if (itemRemove != null) {
				
				// Sender equal to the removed user means a voluntary leave: "X leave_from_group",
				// with an optional second line naming the new admin, or "you" if that is the
				// current user. Otherwise the text is "<sender> kick_member <removed>".
				if(currentAdmin.getUserId() == itemRemove.getUserId()) {
					content = itemRemove.getFullname() + " "
							+ Common.context.getString(R.string.leave_from_group);
					if(newAdmin != null) {
						String strNewAdmin = newAdmin.getFullname();
						if (newAdmin.getUserId() == Common.userId) {
							strNewAdmin = Common.context.getString(R.string.you);
						}
						content += "\n" + Common.context.getString(R.string.change_admin_group) + " "+ strNewAdmin;
					}
				} else{
					content = currentAdmin.getFullname() + " "
						+ Common.context.getString(R.string.kick_member) + " "
						+ itemRemove.getFullname();
				}
				
			} else {
				// A null itemRemove is the case where the current user was removed by the sender.
				content = Common.context.getString(R.string.you_required_to_leave_from_group) + " "
						+ currentAdmin.getFullname();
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
				// String comparison of fixed-width yyyyMMddHHmmss timestamps; a stored time later
				// than now leaves the conversation unchanged.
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
			NotifyService.notifyHaveMessage(msg);
		}

	}
}
