/*
 * Maps each service type code from the server to the processor that handles packets of that type.
 * The table is filled once in a static initializer, so each processor is a single shared instance
 * reused for every packet of its type. getProcessor is the lookup a caller uses to pick one. The
 * subclasses shown implement process by decoding the packet's JSON, updating caches or databases
 * and then notifying listeners, or by sending a reply.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.call.CallChangeStatus;
import com.zalbetia.network.worker.call.CallHaveRingBackTone;
import com.zalbetia.network.worker.call.CallInvite;
import com.zalbetia.network.worker.group.DeleteGroupMessage;
import com.zalbetia.network.worker.group.GroupInfo;
import com.zalbetia.network.worker.group.GroupList;
import com.zalbetia.network.worker.group.HaveMessageChatGroup;
import com.zalbetia.network.worker.group.InviteChatGroup;
import com.zalbetia.network.worker.group.InviteChatGroupNotification;
import com.zalbetia.network.worker.group.LeaveChatGroup;
import com.zalbetia.network.worker.group.LeaveChatGroupNotification;
import com.zalbetia.network.worker.group.MakeChatGroup;
import com.zalbetia.network.worker.group.MakeChatGroupNotification;
import com.zalbetia.network.worker.group.ReceiverGroupTyping;
import com.zalbetia.network.worker.group.RenameGroup;
import com.zalbetia.network.worker.group.RenameGroupNotification;
import com.zalbetia.network.worker.group.ReportMessageGroupDelivered;
import com.zalbetia.network.worker.group.ReportMessageGroupSent;
import com.zalbetia.network.worker.message.AddScheduleMessage;
import com.zalbetia.network.worker.message.DeleteMessage;
import com.zalbetia.network.worker.message.DeleteScheduleMessage;
import com.zalbetia.network.worker.message.GetScheduleMessage;
import com.zalbetia.network.worker.message.HaveMessage;
import com.zalbetia.network.worker.message.HaveOfflineMessage;
import com.zalbetia.network.worker.message.MessageSticker;
import com.zalbetia.network.worker.message.ReceiveFileUrl;
import com.zalbetia.network.worker.message.ReceiveLocation;
import com.zalbetia.network.worker.message.ReceiverTyping;
import com.zalbetia.network.worker.message.ReportMessageDelivered;
import com.zalbetia.network.worker.message.ReportMessageSent;
import com.zalbetia.network.worker.message.SendFileCancel;
import com.zalbetia.network.worker.message.SendFileData;
import com.zalbetia.network.worker.message.SendFileInfo;
import com.zalbetia.network.worker.message.SendFileOk;
import com.zalbetia.network.worker.user.BlockUser;
import com.zalbetia.network.worker.user.FriendList;
import com.zalbetia.network.worker.user.FriendViaWifi;
import com.zalbetia.network.worker.user.FriendViaWifiLeave;
import com.zalbetia.network.worker.user.ListBlockUser;
import com.zalbetia.network.worker.user.LoadFriendDone;
import com.zalbetia.network.worker.user.MakeFriend;
import com.zalbetia.network.worker.user.MakeFriendResponse;
import com.zalbetia.network.worker.user.NewFriend;
import com.zalbetia.network.worker.user.SuggestFbFriend;
import com.zalbetia.network.worker.user.SuggestFriend;
import com.zalbetia.network.worker.user.Unfriend;
import com.zalbetia.network.worker.user.UnlockUser;
import com.zalbetia.network.worker.user.UpdateUserInfo;
import com.zalbetia.network.worker.user.UserInfo;
import com.zalbetia.network.worker.user.ViewBlock;
import com.zalbetia.network.worker.user.ViewFriendRequest;
import com.zalbetia.network.worker.user.WifiFriendJoin;

import java.util.HashMap;
import java.util.Map;

public abstract class ProcessorBase {
	/**
	 * One instance serves every packet of its type, so an implementation should keep per-packet
	 * data in local variables rather than fields.
	 */
	public abstract void process(Packet pack);
	
	/**
	 * Keys are the boxed short from ServiceType.getValue(). The map is public and mutable, so code
	 * elsewhere can add or replace entries, and two service types with the same code would leave
	 * only the later processor.
	 */
	public static final Map<Short, ProcessorBase> mapProcessors = new HashMap<Short, ProcessorBase>();
	
	static {
		// Runs once when the class is initialized, so every processor is constructed up front even
		// if its packet type never arrives.
		mapProcessors.put(ServiceType.LOGIN.getValue(), new Login());
		// Ping replies to each ping with a fresh PING packet.
		mapProcessors.put(ServiceType.PING.getValue(), new Ping());
		// Packets of type MESSAGE are handled as send reports by ReportMessageSent, while incoming
		// chat messages arrive as HAVE_MESSAGE on the next line.
		mapProcessors.put(ServiceType.MESSAGE.getValue(), new ReportMessageSent());
		mapProcessors.put(ServiceType.HAVE_MESSAGE.getValue(), new HaveMessage());
		mapProcessors.put(ServiceType.ERROR_LOGGED_OTHER_CHANNEL.getValue(), new LoggedOtherDevice());
		mapProcessors.put(ServiceType.MESSAGE_REPORT.getValue(), new ReportMessageDelivered());
		// This put uses the MESSAGE key again and replaces the entry above with a new
		// ReportMessageSent, so MESSAGE still has one processor.
		mapProcessors.put(ServiceType.MESSAGE.getValue(), new ReportMessageSent());
		mapProcessors.put(ServiceType.SEND_FILE_DATA.getValue(), new SendFileData());
		mapProcessors.put(ServiceType.SEND_FILE_INFO.getValue(), new SendFileInfo());
		mapProcessors.put(ServiceType.FRIEND_LIST.getValue(), new FriendList());
		mapProcessors.put(ServiceType.USER_INFO.getValue(), new UserInfo());
		mapProcessors.put(ServiceType.FRIEND_LIST_DONE.getValue(), new LoadFriendDone());
		// RegisterGCM handles the response to a push registration request: it marks the device as
		// registered on result 1 and unregisters it otherwise.
		mapProcessors.put(ServiceType.REGISTER_PUSH_NOTIFICATION_RESPONSE.getValue(), new RegisterGCM());
		// RegisterAccount passes the r result of an account registration straight to
		// NotifyService.
		mapProcessors.put(ServiceType.REGISTER_ACCOUNT.getValue(), new RegisterAccount());
		mapProcessors.put(ServiceType.HAVE_OFFLINE_MESSAGE.getValue(), new HaveOfflineMessage());
		mapProcessors.put(ServiceType.UPDATE_USER_INFO.getValue(), new UpdateUserInfo());
		mapProcessors.put(ServiceType.CHANGE_PASSWORD.getValue(), new ChangePassword());
		// UnRegisterPush acts only on result 1, when it stops slave reconnection, disconnects and
		// unregisters from GCM.
		mapProcessors.put(ServiceType.UNREGISTER_PUSH_NOTIFICATION_RESPONSE.getValue(), new UnRegisterPush());
		mapProcessors.put(ServiceType.SEND_LOCATION.getValue(), new ReceiveLocation());
		mapProcessors.put(ServiceType.MAKE_FRIEND.getValue(), new MakeFriend());
		mapProcessors.put(ServiceType.SEND_FILE_OK.getValue(), new SendFileOk());
		mapProcessors.put(ServiceType.SEND_FILE_CANCEL.getValue(), new SendFileCancel());
		mapProcessors.put(ServiceType.VIEW_PENDDING_FRIEND.getValue(), new ViewFriendRequest());
		mapProcessors.put(ServiceType.UNFRIEND.getValue(), new Unfriend());
		mapProcessors.put(ServiceType.MAKE_FRIEND_RESPONSE_SERVER.getValue(), new MakeFriendResponse());
		mapProcessors.put(ServiceType.BLOCK_USER.getValue(), new BlockUser());
		mapProcessors.put(ServiceType.UNBLOCK_USER.getValue(), new UnlockUser());
		// ViewBlock handles GET_RELATIONSHIP_WITH_USER, and UnlockUser handles UNBLOCK_USER above.
		mapProcessors.put(ServiceType.GET_RELATIONSHIP_WITH_USER.getValue(), new ViewBlock());
		mapProcessors.put(ServiceType.LIST_LOCKED_USER.getValue(), new ListBlockUser());
		mapProcessors.put(ServiceType.MESSAGE_STICKER.getValue(), new MessageSticker());
		mapProcessors.put(ServiceType.LIST_STICKER_PACKET.getValue(), new ListSticker());
		mapProcessors.put(ServiceType.PUSH_NOTIFICATION_CURRENT_SETTING.getValue(), new GetPushSetting());
		mapProcessors.put(ServiceType.CHANGE_PRIVACY.getValue(), new ChangePrivacy());
		mapProcessors.put(ServiceType.SCHEDULE_MESSAGE_VIEW_LIST.getValue(), new GetScheduleMessage());
		mapProcessors.put(ServiceType.SCHEDULE_MESSAGE_ADD.getValue(), new AddScheduleMessage());
		mapProcessors.put(ServiceType.SCHEDULE_MESSAGE_DELETE.getValue(), new DeleteScheduleMessage());
		// SuggestFbFriend handles SUGGEST_FRIEND, while SuggestFriend handles
		// VIEW_FRIEND_SUGGESTION below.
		mapProcessors.put(ServiceType.SUGGEST_FRIEND.getValue(), new SuggestFbFriend());
		// NotifyPresence tells status-only packets apart from full profile updates by whether a
		// sex field is present.
		mapProcessors.put(ServiceType.PRESENCE_NOTIFY.getValue(), new NotifyPresence());
		mapProcessors.put(ServiceType.DELETE_MESSAGE.getValue(), new DeleteMessage());
		mapProcessors.put(ServiceType.CHANGE_SERVER_TO.getValue(), new ChangeSalveServer());
		mapProcessors.put(ServiceType.VIEW_FRIEND_SUGGESTION.getValue(), new SuggestFriend());
		mapProcessors.put(ServiceType.MESSAGE_FILE_URL.getValue(), new ReceiveFileUrl());
		mapProcessors.put(ServiceType.CHECK_CAN_CREATE_PASSWORD.getValue(), new CheckPassword());
		mapProcessors.put(ServiceType.CREATE_PASSWORD.getValue(), new CreatePassword());
		mapProcessors.put(ServiceType.NEW_FRIEND.getValue(), new NewFriend());
		// NumberNotification adds request counts to a running total across packets but replaces
		// the suggestion count.
		mapProcessors.put(ServiceType.NUMBER_NOTIFICATION.getValue(), new NumberNotification());
		// SearchUsersNearby builds a distance-sorted contact list and hands it to
		// NotifyService.doneGetNearbyUsers.
		mapProcessors.put(ServiceType.SEARCH_USER_BY_LOCATION.getValue(), new SearchUsersNearby());
		//Wi-Fi
		mapProcessors.put(ServiceType.FRIEND_VIA_WIFI_LEAVE.getValue(), new FriendViaWifiLeave());
		mapProcessors.put(ServiceType.FRIEND_VIA_WIFI_JOIN.getValue(), new WifiFriendJoin());
		mapProcessors.put(ServiceType.LIST_FRIEND_SAME_WIFI.getValue(), new FriendViaWifi());
		
		mapProcessors.put(ServiceType.DELETE_LOCATION.getValue(), new DeleteLocation());
		// GetOnlineNotification handles NOTIFICATION, which is a separate entry from the
		// NUMBER_NOTIFICATION counters.
		mapProcessors.put(ServiceType.NOTIFICATION.getValue(), new GetOnlineNotification());
		mapProcessors.put(ServiceType.TYPING.getValue(), new ReceiverTyping());
		//Chat Group
		mapProcessors.put(ServiceType.MAKE_CHAT_GROUP.getValue(), new MakeChatGroup());
		mapProcessors.put(ServiceType.MAKE_CHAT_GROUP_NOTIFICATION.getValue(), new MakeChatGroupNotification());
		mapProcessors.put(ServiceType.HAVE_MESSAGE_CHAT_GROUP.getValue(), new HaveMessageChatGroup());
		// As with MESSAGE, MESSAGE_CHAT_GROUP is handled as a send report, while incoming group
		// messages arrive as HAVE_MESSAGE_CHAT_GROUP.
		mapProcessors.put(ServiceType.MESSAGE_CHAT_GROUP.getValue(), new ReportMessageGroupSent());
		mapProcessors.put(ServiceType.MESSAGE_CHAT_GROUP_REPORT.getValue(), new ReportMessageGroupDelivered());
		mapProcessors.put(ServiceType.INVITE_CHAT_GROUP.getValue(), new InviteChatGroup());
		mapProcessors.put(ServiceType.INVITE_CHAT_GROUP_NOTIFICATION.getValue(), new InviteChatGroupNotification());
		mapProcessors.put(ServiceType.CHAT_GROUP_INFO.getValue(), new GroupInfo());
		mapProcessors.put(ServiceType.GET_LIST_CHAT_GROUP.getValue(), new GroupList());
		mapProcessors.put(ServiceType.LEAVE_CHAT_GROUP.getValue(), new LeaveChatGroup());
		mapProcessors.put(ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION.getValue(), new LeaveChatGroupNotification());
		mapProcessors.put(ServiceType.CHAT_GROUP_RENAME.getValue(), new RenameGroup());
		mapProcessors.put(ServiceType.CHAT_GROUP_RENAME_NOTIFICATION.getValue(), new RenameGroupNotification());
		mapProcessors.put(ServiceType.CHAT_GROUP_CANCEL_MESSAGE.getValue(), new DeleteGroupMessage());
		mapProcessors.put(ServiceType.CHAT_GROUP_TYPING.getValue(), new ReceiverGroupTyping());
		//Call
		mapProcessors.put(ServiceType.CALL_STATUS_CHANGE.getValue(), new CallChangeStatus());
		mapProcessors.put(ServiceType.CALL_INVITE.getValue(), new CallInvite());
		mapProcessors.put(ServiceType.CALL_RINGBACK_TONE.getValue(), new CallHaveRingBackTone());
	}
	
	/**
	 * Autoboxes protocol to Short for the lookup and returns null for a code with no registered
	 * processor, so callers must check the result before calling process.
	 */
	public static ProcessorBase getProcessor(short protocol) {
		return mapProcessors.get(protocol);
	}
}
