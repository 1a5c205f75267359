/*
 * Builds and sends the client's chat packets: group create, invite, rename, leave and info
 * requests, plus direct and group messages with text, files, stickers or locations, typing and
 * user info requests. Each method fills a Packet of one ServiceType with named fields and hands it
 * to the shared PacketSenderThread. Message-carrying packets go through sendPacketMessage, which
 * sends only while ConnectionManager.loggedInSlaveServer is true and otherwise writes state -3 to
 * the message and its conversation and calls notifyMessageSent. Direct packets address the peer
 * with "to" and "id", group packets with "group" and "msgId".
 */
package com.zalbetia.business;

import android.util.Log;

import com.evriza.R;
import com.zalbetia.app.CusApplication;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.NotifyService;

import java.util.List;

import org.json.JSONArray;

public class SendPacketBusiness {
    
    private CusApplication mApplication;
    
    public SendPacketBusiness(CusApplication application) {
        mApplication = application;
    }
    
    public void getSuggestFromServer() {
        Packet suggestPacket = new Packet(ServiceType.VIEW_FRIEND_SUGGESTION);
        PacketSenderThread.getInstance().send(suggestPacket);
        
    }
    
    
    public void sendMakeChatGroup(String name, List<Integer> userIds) {
        // Sends nothing when the name is null or the member list is empty; the ids go out as a
        // JSON array in "members".
        if (name != null && userIds.size() > 0) {
            Packet packet = new Packet(ServiceType.MAKE_CHAT_GROUP);
            
            JSONArray jsonMembers = new JSONArray(userIds);
            packet.setField("members", jsonMembers);
            packet.setField("name", name);
            
            PacketSenderThread.getInstance().send(packet);
        }
        
    }
    
    /**
     * For a group message the IMMessage's toUserId holds the group id, and the text goes in "msg".
     */
    public void sendMessageToGroup(IMMessage imMessage) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.setField("msg", imMessage.getText());
        packet.setField("msgId", imMessage.getMsgId());
        packet.setField("group", imMessage.getToUserId());
        
        packet.setMsgId(imMessage.getMsgId());
        sendPacketMessage(imMessage, packet);
    }
    
    /**
     * Handles every file kind through Type. fileNamePut and length go out as given, and
     * msgSenderId takes the message's forward-from id.
     */
    public void sendFileToGroup(IMMessage imMessage, String fileNamePut, int length, String strUrl, int Type) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.setField("group", imMessage.getToUserId());
        packet.setField("msgId", imMessage.getMsgId());
        packet.setField("type", Type);
        packet.setField("duration", imMessage.getDuration());
        packet.setField("url", strUrl);
        packet.setField("fileName", fileNamePut);
        packet.setField("fileLength", length);
        packet.setField("msgSenderId", imMessage.getForwardFromId());
        
        packet.setMsgId(imMessage.getMsgId());
        sendPacketMessage(imMessage, packet);
    }
    
    /**
     * Stickers go out as type 3 with a URL built from both arguments; e.g. catId 5 and stickerName
     * "smile.png" give a URL ending in /sticker/5/smile.png.
     */
    public void sendStickerToGroup(IMMessage m, int catId, String stickerName) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.setField("group", m.getToUserId());
        packet.setField("msgId", m.getMsgId());
        packet.setField("type", 3);
        packet.setField("catId", catId);
        packet.setField("imgName", stickerName);
        packet.setField("url", "http://chatserver.example/sticker/" + catId + "/" + stickerName);
        packet.setField("msgId", m.getMsgId());
        
        packet.setMsgId(m.getMsgId());
        sendPacketMessage(m, packet);
    }
    
    public void sendLocationToGroup(IMMessage m) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.setField("msgId", m.getMsgId());
        packet.setField("group", m.getToUserId());
        // Coordinates are stored as strings on the message. Double.parseDouble throws on null or
        // non-numeric text, and that exception leaves this method before anything is sent.
        packet.setField("lat", Double.parseDouble(m.getLatitude()));
        packet.setField("long", Double.parseDouble(m.getLongitude()));
        packet.setField("addr", m.getAddress());
        packet.setField("type", 4);
        
        packet.setMsgId(m.getMsgId());
        sendPacketMessage(m, packet);
    }
    
    /**
     * Sends a MESSAGE_CHAT_GROUP_REPORT for a received group message, taking the group from the
     * message's fromUserId and the sender from groupFromId. It goes straight to the sender thread,
     * so nothing is marked when offline.
     */
    public void responseMessageGroup(IMMessage m) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP_REPORT);
        packet.setField("msgId", m.getMsgId());
        packet.setField("group", m.getFromUserId());
        packet.setField("msgSender", m.getGroupFromId());
        
        PacketSenderThread.getInstance().send(packet);
        System.out.print("sendReportMessageGroup: " + packet.toString());
    }
    
    /**
     * Members are sent as a JSON array as in sendMakeChatGroup, but here an empty list is sent as
     * is.
     */
    public void sendInviteChatGroup(int groupId, List<Integer> listMem) {
        
        Packet packet = new Packet(ServiceType.INVITE_CHAT_GROUP);
        
        JSONArray jsonMembers = new JSONArray(listMem);
        packet.setField("members", jsonMembers);
        packet.setField("group", groupId);
        
        PacketSenderThread.getInstance().send(packet);
        
        System.out.print("sendInviteChatGroup: " + packet.toString());
    }
    
    public void getGroupInfoFromServer(int groupId) {
        Packet userInfoPacket = new Packet(ServiceType.CHAT_GROUP_INFO);
        userInfoPacket.setField("group", groupId);
        PacketSenderThread.getInstance().send(userInfoPacket);
    }
    
    public void getListGroup() {
        // Gui danh sach group to server
        Packet packet = new Packet(ServiceType.GET_LIST_CHAT_GROUP);
        PacketSenderThread.getInstance().send(packet);
        System.out.print("getListGroup: " + packet.toString() + "\n");
    }
    
    /**
     * The three leave requests share LEAVE_CHAT_GROUP and differ only in their fields. Here
     * leaveUser is any given member, the next two use Common.userId, and the admin variant also
     * sends newAdmin.
     */
    public void sendRequestDeleteMemberFromGroup(int groupId, int leaveUserId) {
        Packet packet = new Packet(ServiceType.LEAVE_CHAT_GROUP);
        packet.setField("group", groupId);
        packet.setField("leaveUser", leaveUserId);
        
        PacketSenderThread.getInstance().send(packet);
        System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
    }
    
    public void sendRequestLeaveGroupForMember(int groupId) {
        Packet packet = new Packet(ServiceType.LEAVE_CHAT_GROUP);
        packet.setField("group", groupId);
        packet.setField("leaveUser", Common.userId);
        
        PacketSenderThread.getInstance().send(packet);
        System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
    }
    
    public void sendRequestLeaveGroupForAdmin(int groupId, int newAdmin) {
        Packet packet = new Packet(ServiceType.LEAVE_CHAT_GROUP);
        packet.setField("group", groupId);
        packet.setField("leaveUser", Common.userId);
        packet.setField("newAdmin", newAdmin);
        
        PacketSenderThread.getInstance().send(packet);
        System.out.print("sendRequestLeaveGroupForAdmin: " + packet.toString() + "\n");
    }
    
    public void sendRequestRenameGroup(int groupId, String groupName) {
        Packet packet = new Packet(ServiceType.CHAT_GROUP_RENAME);
        packet.setField("group", groupId);
        packet.setField("name", groupName);
        
        PacketSenderThread.getInstance().send(packet);
        System.out.print("sendRequestRenameGroup: " + packet.toString() + "\n");
    }
    
    /**
     * Static, so it can be called without an instance, and it skips the login check.
     */
    public static void sendChatGroupTyping(int groupId) {
        Packet packet = new Packet(ServiceType.CHAT_GROUP_TYPING);
        packet.setField("group", groupId);
        
        PacketSenderThread.getInstance().send(packet);
        System.out.print("sendChatGroupTyping: " + packet.toString() + "\n");
        
    }
    
    /**
     * Static; purpose is passed through unchanged and is not interpreted here.
     */
    public static void getUserInfoFromServer(int userId, int purpose) {
        Packet userInfoPacket = new Packet(ServiceType.USER_INFO);
        userInfoPacket.setField("userId", userId);
        userInfoPacket.setField("purpose", purpose);
        PacketSenderThread.getInstance().send(userInfoPacket);
    }
    
    public void sendMessageToUser(IMMessage imMessage) {
        // The packet's id comes from Common.messageId, while imMessage supplies the recipient and
        // text and is what gets marked when offline.
        Packet packet = Utils.createMsgPacket(Common.messageId, imMessage.getToUserId(), imMessage.getText());
        sendPacketMessage(imMessage, packet);
    }
    
    /**
     * The direct form uses MESSAGE_STICKER with "to" and "id", with no type field, and also sets
     * the packet's user id to the recipient.
     */
    public void sendStickerToUser(IMMessage m, int catId, String stickerName) {
        Packet packet = new Packet(ServiceType.MESSAGE_STICKER);
        packet.setField("to", m.getToUserId());
        packet.setField("id", m.getMsgId());
        packet.setField("catId", catId);
        packet.setField("imgName", stickerName);
        packet.setField("url", "http://chatserver.example/sticker/" + catId + "/" + stickerName);
        
        packet.setMsgId(m.getMsgId());
        packet.setUserId(m.getToUserId());
        sendPacketMessage(m, packet);
    }
    
    /**
     * Same parsing rule as sendLocationToGroup; the direct form uses SEND_LOCATION and sends no
     * type field.
     */
    public void sendLocationToUser(IMMessage m) {
        Packet packet = new Packet(ServiceType.SEND_LOCATION);
        packet.setField("id", m.getMsgId());
        packet.setField("to", m.getToUserId());
        packet.setField("lat", Double.parseDouble(m.getLatitude()));
        packet.setField("long", Double.parseDouble(m.getLongitude()));
        packet.setField("addr", m.getAddress());
        
        packet.setMsgId(m.getMsgId());
        packet.setUserId(m.getToUserId());
        sendPacketMessage(m, packet);
    }
    
    /**
     * The direct form uses MESSAGE_FILE_URL with "to" and "id"; its other fields match
     * sendFileToGroup.
     */
    public void sendFileToUser(IMMessage imMessage, String fileNamePut, int fileLength, String strUrl, int Type) {
        Packet packet = new Packet(ServiceType.MESSAGE_FILE_URL);
        packet.setField("to", imMessage.getToUserId());
        packet.setField("id", imMessage.getMsgId());
        packet.setField("type", Type);
        packet.setField("url", strUrl);
        packet.setField("fileLength", fileLength);
        packet.setField("duration", imMessage.getDuration());
        packet.setField("fileName", fileNamePut);
        packet.setField("msgSenderId", imMessage.getForwardFromId());
        
        packet.setMsgId(imMessage.getMsgId());
        sendPacketMessage(imMessage, packet);
    }
    
    /**
     * This is the one gate for message packets. When the login flag is false, the packet is not
     * sent and the message is marked instead, so callers see no exception for being offline.
     */
    public static void sendPacketMessage(IMMessage imMessage, Packet packet) {
        Log.i("TAG", "sendPacketMessage to Server: packet=" + packet);
        if (ConnectionManager.loggedInSlaveServer) {
            PacketSenderThread.getInstance().send(packet);
        } else {
            Log.i("TAG", "sendPacketMessage: Khong co ket noi den server roi");
            messageError(imMessage);
        }
        
    }
    
    public static void messageError(IMMessage imMessage) {
        if (imMessage != null) {
            // The same value -3 is written to the message, written to its conversation and passed
            // to notifyMessageSent.
            imMessage.setState(-3);
            Common.messageDb.updateMessageState(imMessage);
            // update state conversation
            Conversation c = Common.messageDb.getConversationByUserId(imMessage.getToUserId());
            if (c != null) {
                String msgTime = imMessage.getDatetime();
                String conTime = c.getDatetime();
                // Compares datetime strings lexicographically, which orders them only when both
                // share one fixed-width, most-significant-first format. Equal times give 0, so the
                // conversation is still marked.
                if (msgTime.compareTo(conTime) >= 0) {
                    c.setState(-3);
                    Common.messageDb.updateConversationState(c);
                }
            }
            NotifyService.notifyMessageSent(-4, imMessage.getMsgId(), imMessage.getToUserId(), -3);
        }
    }
    
    /**
     * Checks the device network via Utils.checkNetwork rather than the login flag. When there is
     * none, it shows no_connection to the user and marks nothing.
     */
    public static void sendAndCheckNetworkConnection(Packet packet) {
        if (Utils.checkNetwork(Common.context))
            PacketSenderThread.getInstance().send(packet);
        else
            Utils.reportMessage(Common.context, Common.context.getString(R.string.no_connection));
    }
    
    
    /**
     * Applies the same marking as messageError. It loads the message by msgId and the local user
     * id and does nothing when no sent message matches, and the conversation comes from the
     * toUserId argument.
     */
    public static void messageSendError(int msgId, int toUserId) {
        IMMessage imMessage = Common.messageDb.getSendMessageByMsgId(msgId, Common.userId);
        if (imMessage != null) {
            imMessage.setState(-3);
            Common.messageDb.updateMessageState(imMessage);
            // update state conversation
            Conversation c = Common.messageDb.getConversationByUserId(toUserId);
            if (c != null) {
                String msgTime = imMessage.getDatetime();
                String conTime = c.getDatetime();
                if (msgTime.compareTo(conTime) >= 0) {
                    c.setState(-3);
                    Common.messageDb.updateConversationState(c);
                }
            }
            NotifyService.notifyMessageSent(-4, msgId, toUserId, -3);
        }
        
    }
    
}
