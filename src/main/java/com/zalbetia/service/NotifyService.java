/*
 * Turns events from the network and call layers into in-process broadcasts that screens can react
 * to, and starts a background timeout checker when this service is created. Each static helper
 * builds an Intent whose action is the string of one Notify constant, copies its arguments into
 * extras under fixed keys, and sends it through LocalBroadcastManager, so only receivers
 * registered inside this app process get it. None of the helpers use the service instance; they
 * rely only on Common.context, which must be set before any of them runs. Receivers must read the
 * exact extra keys written here, several of which differ from the parameter names.
 */
package com.zalbetia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zalbetia.activity.solo.CallToActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.StickerSet;
import com.zalbetia.network.connect.CheckTimeOutThread;

import java.util.ArrayList;
import java.util.List;

/**
 * The only instance behaviour is the Service lifecycle. Everything else is static, so callers can
 * notify screens without holding a reference to the running service.
 */
public class NotifyService extends Service {

    
    static String textNotify = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service. It is only ever started, and
        // the rest of the app reaches it through the static helpers instead of a binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The checker is a shared singleton. The isRunning guard stops a later onCreate, for
        // example after a sticky restart, from calling start on an instance that is already
        // running.
        if(!CheckTimeOutThread.getInstance().isRunning())
            CheckTimeOutThread.getInstance().start();
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed, which runs
        // onCreate again and so re-checks the timeout checker. A recreated start can pass a null
        // intent, which does no harm because the intent is ignored here.
        return START_STICKY;
    }
    
    public static void loginSuccess()
    {
        // Carries no extras, so receivers only learn that the login succeeded.
        Intent intent = new Intent(Notify.LOGIN_SUCESS.getValue());
        // Common.context must be non-null here and in every helper below. sendBroadcast only
        // queues the intent, and receivers run later on the main thread, so the UI may not have
        // reacted yet when this returns.
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void loginFail(String text)
    {
        Intent intent = new Intent(Notify.LOGIN_FAIL.getValue());
        // The failure reason travels under the key "text", which is the only extra on LOGIN_FAIL.
        intent.putExtra("text", text);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent); 
    }
    
    public static void notifyLoadFriend()
    {
        Intent intent = new Intent(Notify.LOAD_FRIEND.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent); 
    }
    
    public static void notifyUpdateInfo(int userId, boolean rfgroup)
    {
        // rfgroup is stored under "rfgrouplist", not under its parameter name.
        Intent intent = new Intent(Notify.UPDATE_INFO.getValue());
        intent.putExtra("userId", userId);
        intent.putExtra("rfgrouplist", rfgroup);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyPresence(int userId, int status) {
        // PRESENCE and CHANGE_CALL_STATUS both use the key "status", but they are told apart by
        // their different actions.
        Intent intent = new Intent(Notify.PRESENCE.getValue());
        intent.putExtra("userId", userId);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyHaveMessage(IMMessage message) {
        // The incoming message goes under "im_message" for open chat screens. A bare UPDATE_NOTIFY
        // broadcast follows, and both are queued in that order, so MESSAGE_INCOME receivers run
        // first.
        Intent intent = new Intent(Notify.MESSAGE_INCOME.getValue());
        intent.putExtra("im_message", message);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
        
        intent = new Intent(Notify.UPDATE_NOTIFY.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
        // The system notification is skipped while Common.isChatting is true. A user who is
        // already chatting then gets only the two in-app broadcasts.
        if(!Common.isChatting)
            Notification.showNotification(Common.context, message);
    }

    public static void notifyMessageSent(int resultCode, int messageId, int userId,int state) {
        // The keys mix styles ("result_code", "message_id", "userId", "state"). A receiver has to
        // match each spelling exactly, or it reads the default value instead.
        Intent intent = new Intent(Notify.MESSAGE_SENT.getValue());
        intent.putExtra("result_code", resultCode);
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", userId);
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyMessageDelivered(int messageId, int fromUserId) {
        // fromUserId is stored under "userId", the same key most user-related helpers use.
        Intent intent = new Intent(Notify.MESSAGE_DELIVER.getValue());
        intent.putExtra("message_id", messageId);
        intent.putExtra("userId", fromUserId);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyRegister(int r)
    {
        // The result goes under the one-letter key "r". notifyUpdateUser, by contrast, stores its
        // r argument under "result_code".
        Intent intent = new Intent(Notify.REGISTER.getValue());
        intent.putExtra("r", r);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyUpdateUser(int r){
    	Intent intent = new Intent(Notify.UPDATE_USER_INFO.getValue());
    	// Receivers of UPDATE_USER_INFO read the result from "result_code", not from "r".
    	intent.putExtra("result_code", r);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyChangePassword(int result_code)
    {
        Intent intent = new Intent(Notify.CHANGE_PASSWORD.getValue());
        intent.putExtra("result_code", result_code);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyConnected()
    {
        // Carries no extras and only signals that a connection exists.
        Intent intent = new Intent(Notify.CONNECTED.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifySearchFriendDone(int userId,String fullname)
    {
        // The found user's id and name are sent as two flat extras, not as a Contact object.
        Intent intent = new Intent(Notify.SEARCH_FRIEND_DONE.getValue());
        intent.putExtra("userId", userId);
        intent.putExtra("fullname", fullname);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyMakeFriendDone(int resultCode,int userid )
    {
        Intent intent = new Intent(Notify.MAKE_FRIEND_DONE.getValue());
        // The success and failure paths for making a friend use distinct actions but the same two
        // keys, "result_code" and "userId".
        intent.putExtra("result_code", resultCode);
        intent.putExtra("userId",userid);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifySearchFriendFail(int resultCode)
    {
        Intent intent = new Intent(Notify.SEARCH_FRIEND_FAIL.getValue());
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyMakeFriendFail(int resultCode,int userid)
    {
        Intent intent = new Intent(Notify.MAKE_FRIEND_FAIL.getValue());
        intent.putExtra("result_code", resultCode);
        intent.putExtra("userId", userid);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyFriendRequest(int request_type,List<Contact> users,boolean isNoMore)
    {
        // The cast needs users to be an ArrayList, or a subclass of it, at runtime. Any other List
        // implementation throws ClassCastException before anything is sent. The same holds for
        // every list helper below.
        Intent intent = new Intent(Notify.LOAD_FRIEND_REQUEST.getValue());
        intent.putExtra("request_type", request_type);
        // putParcelableArrayListExtra compiles here, which proves that Contact is Parcelable. The
        // same goes for StickerSet and IMMessage further down.
        intent.putParcelableArrayListExtra("users", (ArrayList<Contact>) users);
        intent.putExtra("is_nomore", isNoMore);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyUnFriend(int result_code,int type,int userId){
    	Intent intent = new Intent(Notify.UNFRIEND.getValue());
    	// Both type and userId travel with the result, so a receiver can tell which unfriend case
    	// and which user the reply concerns.
    	intent.putExtra("result_code", result_code);
    	intent.putExtra("type", type);
    	intent.putExtra("userId", userId);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyMakeFriendResponse(int resultCode,int userid,int action )
    {
        // action is stored under "type", the same key that notifyBlockUser and notifyUnFriend use
        // for their own type argument.
        Intent intent = new Intent(Notify.MAKE_FRIEND_RESPONSE.getValue());
        intent.putExtra("result_code", resultCode);
        intent.putExtra("userId",userid);
        intent.putExtra("type",action);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyBlockUser(int resultCode,int userid,int type)
    {
    	Intent intent = new Intent(Notify.BLOCK_USER.getValue());
    	intent.putExtra("result_code", resultCode);
    	intent.putExtra("userId",userid);
    	intent.putExtra("type",type);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void viewBlockUser(int resultCode,int userid,int type)
    {
    	// Carries the same three extras as notifyBlockUser but uses a distinct action, so a
    	// receiver registered for one never sees the other.
    	Intent intent = new Intent(Notify.VIEW_BLOCK_USER.getValue());
    	intent.putExtra("result_code", resultCode);
    	intent.putExtra("userId",userid);
    	intent.putExtra("type",type);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyListBlockUsers(List<Contact> users,boolean isNoMore)
    {
        // The list goes under "users" with an "is_nomore" flag, the same pairing used by the
        // friend-request and nearby-user helpers.
        Intent intent = new Intent(Notify.LIST_BLOCK_USER.getValue());
        intent.putParcelableArrayListExtra("users", (ArrayList<Contact>) users);
        intent.putExtra("is_nomore", isNoMore);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    public static void notifyUnlockUser(int userId)
    {
        // Only the id is sent, without a result code, under the UN_BLOCK_USER action.
        Intent intent = new Intent(Notify.UN_BLOCK_USER.getValue());
    	intent.putExtra("userId", userId);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyUserInfo(Contact contact,int purpose)
    {
        Intent intent = new Intent(Notify.GET_USER_INFO.getValue());
        // The caller's purpose value is passed through unchanged next to the contact.
        intent.putExtra("contact", contact);
        intent.putExtra("purpose", purpose);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyListSticker(List<StickerSet> lstSet)
    {
        Intent intent = new Intent(Notify.LIST_STICKER.getValue());
        // The sticker sets go under "list_sticker", a key used by no other helper.
        intent.putParcelableArrayListExtra("list_sticker", (ArrayList<StickerSet>) lstSet);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyLoadFriendRoomOffline(int total,boolean isnomore,List<Contact> lstContacts)
    {
        Intent intent = new Intent(Notify.DONE_LOAD_OFFLINE_ROOM_FRIEND.getValue());
        // The total argument is stored under "room_id", so receivers read the count from that key.
        // The contacts go under "list_contact", not the "users" key used by most other
        // contact-list helpers.
        intent.putExtra("room_id", total);
        intent.putExtra("is_nomore", isnomore);
        intent.putParcelableArrayListExtra("list_contact", (ArrayList<Contact>) lstContacts);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyLoadFrienView(boolean isnomore,List<Contact> lstContacts) {
        // Uses the same "is_nomore" and "users" keys as doneGetNearbyUsers, but the actions
        // differ.
        Intent intent = new Intent(Notify.LOAD_VIEW_FRIEND.getValue());
        intent.putExtra("is_nomore", isnomore);
        intent.putParcelableArrayListExtra("users",(ArrayList<Contact>) lstContacts);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyPushSetting(boolean pushNotiPost,boolean pushNotiComment,
			boolean pushLike,boolean pushCommentWall,boolean pushAddFriend,boolean pushAcceptFriend,
				boolean pushRejectFriend,boolean pushCommentAfterMe)
    {
    	// Several keys differ from the parameter names: pushNotiPost becomes "pushNotiWall",
    	// pushLike becomes "pushNotiLike", pushCommentWall becomes "pushNotiCommentWall",
    	// pushAddFriend becomes "pushNotiFriendRequest", pushAcceptFriend becomes
    	// "pushNotiFriendAccepted", pushRejectFriend becomes "pushNotiFriendRejected" and
    	// pushCommentAfterMe becomes "pushNotiCommentAfterMe". Only pushNotiComment keeps its
    	// name.
    	Intent intent = new Intent(Notify.GET_PUSH_SETTING.getValue());
    	intent.putExtra("pushNotiWall", pushNotiPost);
    	intent.putExtra("pushNotiComment", pushNotiComment);
    	intent.putExtra("pushNotiLike", pushLike);
    	intent.putExtra("pushNotiCommentWall", pushCommentWall);
    	intent.putExtra("pushNotiFriendRequest", pushAddFriend);
    	intent.putExtra("pushNotiFriendAccepted", pushAcceptFriend);
    	intent.putExtra("pushNotiFriendRejected", pushRejectFriend);
    	intent.putExtra("pushNotiCommentAfterMe", pushCommentAfterMe);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyChangePrivacy(int resultCode)
    {
        Intent intent = new Intent(Notify.CHANGE_PRIVACY.getValue());
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyGetScheduleMessage(int resultCode,int page,List<IMMessage> lstMessages)
    {

        // The message page is sent under "list_message", together with the result code and the
        // page number passed in.
        Intent intent = new Intent(Notify.GET_SCHEDULE_MESSAGE.getValue());
        intent.putExtra("result_code", resultCode);
        intent.putExtra("page", page);
        intent.putParcelableArrayListExtra("list_message", (ArrayList<IMMessage>) lstMessages);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);      
    }
    

    public static void notifyAddScheduleMessage(int resultCode , int msg_id)
    {
        // The adding and deleting of scheduled messages share the keys "result_code" and
        // "message_id" but use separate actions.
        Intent intent = new Intent(Notify.ADD_SCHEDULE_MESSAGE.getValue());
        intent.putExtra("result_code", resultCode);
        intent.putExtra("message_id", msg_id);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyDeleteScheduleMessage(int resultCode,int msg_id)
    {
        Intent intent = new Intent(Notify.DELETE_SCHEDULE_MESSAGE.getValue());
        intent.putExtra("result_code", resultCode);
        intent.putExtra("message_id", msg_id);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifySuggestFriends(List<Contact> lstContacts)
    {
        // SUGGEST_FRIEND and FRIEND_SUGGESTION both carry contacts under "list_contact" but are
        // different actions. A receiver has to register for the one whose sender it expects.
        Intent intent = new Intent(Notify.SUGGEST_FRIEND.getValue());
        intent.putParcelableArrayListExtra("list_contact", (ArrayList<Contact>) lstContacts);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyUpdateConversation()
    {
        // Carries no extras. The same bare action is also sent by notifyMakeCall and
        // notifyHaveCall.
        Intent intent = new Intent(Notify.UPDATE_CONVERSATION.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyCancelMessage(int message_id,int sender_id)
    {
    	Intent intent = new Intent(Notify.CANCEL_MESSAGE.getValue());
    	// sender_id is stored under "userId".
    	intent.putExtra("message_id", message_id);
    	intent.putExtra("userId", sender_id);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyLoginOtherDevice()
    {
    	// Carries no extras and only signals that this account logged in on another device.
    	Intent intent = new Intent(Notify.LOGIN_OTHER_DEVICE.getValue());
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyFriendSuggestion(List<Contact> contacts)
    {
    	Intent intent = new Intent(Notify.FRIEND_SUGGESTION.getValue());
    	intent.putParcelableArrayListExtra("list_contact", (ArrayList<Contact>) contacts);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
  
    public static void notifyUnregisterServer()
    {
        // Carries no extras.
        Intent intent = new Intent(Notify.UNREGISTER_SERVER.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyNewFriend(int total)
    {
        Intent intent = new Intent(Notify.NEW_FRIEND.getValue());
        // The count goes under "total".
        intent.putExtra("total",total);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }


    public static void notifyCheckPassword(int result_code)
    {
        // Checking and creating a password use the same "result_code" key but different actions.
        Intent intent = new Intent(Notify.CHECK_PASSWORD.getValue());
    	intent.putExtra("result_code", result_code);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }


    public static void notifyCreatePassword(int result_code)
    {
        Intent intent = new Intent(Notify.CREATE_PASSWORD.getValue());
        intent.putExtra("result_code", result_code);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }


    public static void notifyNotification(int total_notification,int total_friend_suggest)
    {
    	Intent intent = new Intent(Notify.GET_NUMBER_NOTIFICATION.getValue());
    	// total_notification is stored under "requestMakeFriend" and total_friend_suggest under
    	// "friend_suggest".
    	intent.putExtra("requestMakeFriend", total_notification);
    	intent.putExtra("friend_suggest", total_friend_suggest);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    


    public static void doneGetNearbyUsers(List<Contact> contacts,boolean isnomore)
    {
    	// The "is_nomore" flag tells paging receivers whether further nearby users remain.
    	Intent intent = new Intent(Notify.DONE_GET_NEARBY_USERS.getValue());
    	intent.putExtra("is_nomore", isnomore);
    	intent.putParcelableArrayListExtra("users",(ArrayList<Contact>) contacts);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    	
    }
    
    public static void notifyFriendViaWifiJoin(Contact contact)
    {
    	// A join sends the whole Contact under "contact", while a leave sends only the id under
    	// "userId". A receiver that tracks wifi friends must therefore match leaves by id.
    	Intent intent = new Intent(Notify.WIFI_FRIEND_JOIN.getValue());
    	intent.putExtra("contact", contact);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyFriendViaWifiLeave(int userid)
    {
    	Intent intent = new Intent(Notify.WIFI_FRIEND_LEAVE.getValue());
    	intent.putExtra("userId", userid);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    
    public static void notifyGetWifiFriend(List<Contact> lstContacts) {
    	Intent intent = new Intent(Notify.WIFI_FRIEND.getValue());
    	// The full wifi friend list goes under "users", unlike the single-contact join and leave
    	// events.
    	intent.putParcelableArrayListExtra("users", (ArrayList<Contact>) lstContacts);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }


    public static void notifyClearLocation(int result_code)
    {
    	Intent intent = new Intent(Notify.CLEAR_LOCATION.getValue());
    	// Only a result code is sent under the CLEAR_LOCATION action.
    	intent.putExtra("result_code", result_code);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyReceiverTyping(int userId){
		// A single-chat typing event carries only the sender's id. The group variant adds
		// "groupId".
		Intent intent = new Intent(Notify.TYPING.getValue());
		intent.putExtra("userId", userId);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent); 
	}
    
    public static void notifyReceiverGroupTyping(int groupId,int userId){
		Intent intent = new Intent(Notify.GROUP_TYPING.getValue());
		intent.putExtra("userId", userId);
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent); 
	}

    public static void notifyDeleteMessage(int msgId){
    	Intent intent = new Intent(Notify.DELETE_MESSAGE.getValue());
    	// Uses the key "msgId", not the "message_id" used by the sent, delivered, cancel and
    	// schedule helpers.
    	intent.putExtra("msgId", msgId);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent); 
    }
    
    public static void notifyDownloadComplete(int msgId,int stateDownload){
    	Intent intent = new Intent(Notify.DOWNLOAD_COMPLETE.getValue());
    	intent.putExtra("msgId", msgId);
    	// stateDownload is stored under "downloaded".
    	intent.putExtra("downloaded",stateDownload);
		LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void changeCallStatus(int from_client,int status,String call_signature){

        // Sends the call's signature string as well, so a receiver can match the status change to
        // a particular call.
        Intent intent = new Intent(Notify.CHANGE_CALL_STATUS.getValue());
        intent.putExtra("userId", from_client);
        intent.putExtra("status", status);
        intent.putExtra("call_signature", call_signature);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    /**
     * The status is sent under "rbt".
     */
    public static void notifyRingtone(int userId, int status){
    	Intent intent = new Intent(Notify.RINGTONE.getValue());
    	intent.putExtra("userId", userId);
    	intent.putExtra("rbt", status);
    	LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    
    public static void notifyMakeCall(IMMessage mess)
    {
        // UPDATE_CONVERSATION is queued before DONE_MAKE_CALL, which carries the outgoing call's
        // message under "im_message". Two separate Intent objects are used because each broadcast
        // has its own action.
        Intent intent = new Intent(Notify.UPDATE_CONVERSATION.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
        Intent intent1 = new Intent(Notify.DONE_MAKE_CALL.getValue());
        intent1.putExtra("im_message", mess);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent1);
    }

    public static void notifyHaveCall(IMMessage mess)
    {
        // Sends the same first two broadcasts as notifyHaveMessage and adds UPDATE_CONVERSATION.
        // It never calls Notification.showNotification, whatever the value of Common.isChatting.
        Intent intent = new Intent(Notify.MESSAGE_INCOME.getValue());
        intent.putExtra("im_message", mess);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);

        intent = new Intent(Notify.UPDATE_NOTIFY.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
        intent = new Intent(Notify.UPDATE_CONVERSATION.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
    public static void notifyIncomeCall(int fromuserid,int callId,String serverRelayIP,int serverRelayPort,String call_signature)
    {
        // Unlike every other helper, this one opens CallToActivity directly instead of
        // broadcasting, so the incoming-call screen appears even when no receiver is registered.
        Intent i = new Intent(Common.context, CallToActivity.class);
        i.putExtra("userId", fromuserid);
        i.putExtra("call_id", callId);
        // The relay address goes under "relayServer" and its port under "relayServerPort", next to
        // the call id and signature.
        i.putExtra("relayServer", serverRelayIP);
        i.putExtra("relayServerPort", serverRelayPort);
        i.putExtra("call_signature", call_signature);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity. With this flag the start works whatever kind of context
        // Common.context holds.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Common.context.startActivity(i);
    }
}
