package com.zalbetia.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.database.model.IMMessage;

/**
 * Static helpers that publish group events as local broadcasts on Common.context. The extra keys
 * are the contract with receivers, so renaming one breaks them silently.
 */
public class GroupNotifyService {

	/**
	 * Thong bao tao nhom thanh cong
	 * @param groupId
	 * @param r
	 */
	public static void notifyCreateGroupSuccesfully(int groupId,int r) {
		Intent intent = new Intent(Notify.MAKE_NEW_GROUP.getValue());
		intent.putExtra("groupId", groupId);
		intent.putExtra("r", r);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	public static void notifyMakeChatGroup() {
		Intent intent = new Intent(Notify.MAKE_CHAT_GROUP_NOTIFICATION.getValue());
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao groupchat gui tin nhan vao nhom
	 * @param imMessage
	 */
	public static void notifyHaveMessageChatGroup(IMMessage imMessage){
		Intent intent = new Intent(Notify.HAVE_MESSAGE_CHAT_GROUP.getValue());
		intent.putExtra("im_message", imMessage);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
		
		//Thong bao update notifi ngoai screen
		Intent intenUpdateNotify = new Intent(Notify.UPDATE_NOTIFY.getValue());
		// UPDATE_NOTIFY goes out after the message broadcast so the notification count refreshes
		// too.
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intenUpdateNotify);
		
		// A system notification is shown only when Common.isChatting is false.
		if(!Common.isChatting){
			/** Hien thi thong bao **/
			Notification.showNotification(Common.context, imMessage);
		}
	}
		
	/**
	 * Thong bao deliver group thanh cong
	 * @param messageId
	 * @param userId
	 * @param numDilivery
	 */
	public static void notifyMessageGroupDelivered(int messageId,int userId, int numDilivery) {
		// "groupNumDilivery" is the key receivers read, so its spelling has to stay as it is.
		Intent intent = new Intent(Notify.MESSAGE_GROUP_DELIVER.getValue());
		intent.putExtra("message_id", messageId);
		intent.putExtra("userId", userId);
		intent.putExtra("groupNumDilivery", numDilivery);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao moi friend vao nhom
	 * @param r
	 * @param groupId
	 */
	public static void notifyInviteChatGroup(int r,int groupId){
		// Receivers get only r in this broadcast; groupId is not attached.
		Intent intent = new Intent(Notify.INVITE_CHAT_GROUP.getValue());
		intent.putExtra("r", r);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	

	/**
	 * Thong bao co loi moi vao nhom
	 * @param groupId
	 */
	public static void notifyInviteChatGroupNotify(int groupId){
		Intent intent = new Intent(Notify.INVITE_CHAT_GROUP_NOTIFY.getValue());
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao group info cho chat khi có thay doi nhom
	 * @param groupId
	 */
	public static void notifyGroupInfo(int groupId){
		Intent intent = new Intent(Notify.GROUP_INFO.getValue());
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao rơi khỏi nhom
	 * @param groupId
	 */
	public static void notifyLeaveGroup(int groupId){
		Intent intent = new Intent(Notify.LEAVE_CHAT_GROUP.getValue());
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao rơi khỏi nhom va dong man hinh chat
	 * @param groupId
	 */
	public static void notifyLeaveGroupAndFinish(int groupId){
		// Uses the same action as notifyLeaveGroup. finish_chat set to 1 marks the variant that
		// also closes the chat screen.
		Intent intent = new Intent(Notify.LEAVE_CHAT_GROUP.getValue());
		intent.putExtra("groupId", groupId);
		intent.putExtra("finish_chat", 1);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
		// Also refreshes the notification state, as a new group message does.
		Intent intenUpdateNotify = new Intent(Notify.UPDATE_NOTIFY.getValue());
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intenUpdateNotify);
	}

	/**
	 * Thong bao cap nhat danh sach chat group
	 */
	public static void notifyGroupList(){
		Intent intent = new Intent(Notify.GROUP_LIST.getValue());
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao update group groupName
	 * @param r
	 * @param groupId
	 * @param groupName
	 */
	public static void notifyRenameGroup(int r,int groupId,String groupName){
		Intent intent = new Intent(Notify.CHAT_GROUP_RENAME.getValue());
		intent.putExtra("r", r);
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupName", groupName);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
	
	/**
	 * Thong bao cho ban be khi groupId sua ten
	 * @param groupId
	 * @param groupName
	 */
	public static void notifyRenameGroupNotify(int groupId,String groupName){
		// Differs from notifyRenameGroup by action and by carrying no r.
		Intent intent = new Intent(Notify.CHAT_GROUP_RENAME_NOTIFICATION.getValue());
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupName", groupName);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
	}
}
