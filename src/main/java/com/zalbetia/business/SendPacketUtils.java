/*
 * Builds an outgoing location chat message, records it in the local message database and creates
 * or refreshes the conversation it belongs to. The single static method reads shared state from
 * Common: the current user id, the running msgId counter, the message database and the context. It
 * saves or updates the conversation before inserting the message, because the message needs the
 * conversation id.
 */
package com.zalbetia.business;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SendPacketUtils {

    public static IMMessage createMessageLocation(int userId, double latitude, double longitude, String mAddress, int chatType) {
        //save
        Date date = new Date();
        // This pattern gives a fixed-width 14-digit timestamp string, which becomes the message
        // datetime and, below, the conversation datetime.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        String strTime = formatter.format(date);

        // type 5: location message
        IMMessage messageSend = new IMMessage(Common.userId, userId, mAddress, strTime, 5, chatType);
        // Incrementing the shared counter before assigning it gives each created message a fresh
        // msgId.
        Common.messageId++;
        messageSend.setMsgId(Common.messageId);
        messageSend.setState(1);
        messageSend.setIsRead(1);
        messageSend.setShortDate(DateTimeUtils.getTime(date));
        messageSend.setLatitude(String.valueOf(latitude));
        messageSend.setLongitude(String.valueOf(longitude));
        messageSend.setGroupFromId(Common.userId);

        if (mAddress != null) {
            mAddress = mAddress.trim();
        }
        // After trimming, a null or blank address falls back to coordinates; for example, latitude
        // 10.776 and longitude 106.701 give "Lat: 10.78-Long: 106.70".
        if (mAddress == null || mAddress.equals("")) {
            mAddress = "Lat: " + String.format("%.2f", latitude) + "-Long: " + String.format("%.2f", longitude);
        }

        messageSend.setAddress(mAddress);
        messageSend.setText(mAddress);

        boolean isUpdate = false;

        // An existing conversation with this user is reused and later updated in place; otherwise
        // a new one is built and inserted.
        Conversation conversation = Common.messageDb.getConversationByUserId(userId);
        if (conversation != null) {
            isUpdate = true;
        } else {
            conversation = new Conversation();
        }

        int conversationId = 0;
        conversation.setUserId(userId);
        // In chat type 1 the preview is the bare text; any other chat type prefixes it with the
        // localized "you" string.
        if (chatType == 1) {
            conversation.setText(messageSend.getText());
        } else {
            conversation.setText(Common.context.getString(R.string.you) + ": " + messageSend.getText());
        }

        conversation.setDatetime(messageSend.getDatetime());
        conversation.setType(5);
        conversation.setChatType(chatType);
        conversation.setMsgId(messageSend.getMsgId());
        conversation.setMsgType(1);
        conversation.setShortDate(Utils.getConversationTime(messageSend.getDatetime(), Common.context));
        conversation.setState(1);

        // When no local contact exists, the conversation's name and avatar are left untouched, so
        // an existing conversation keeps its old values.
        Contact contact = Common.messageDb.getContactByUserId(userId);
        if (contact != null) {
            String alias = contact.getAliasName();
            if (alias == null || alias.length() == 0) {
                alias = contact.getFullName();
            }
            conversation.setName(alias);
            conversation.setAvatar(contact.getAvatar());
        }

        // A new conversation gets its id from the insert; an updated one keeps its stored id.
        if (!isUpdate) {
            conversationId = Common.messageDb.saveConversation(conversation);
        } else {
            conversationId = conversation.getId();
            Common.messageDb.updateConversation(conversation);
        }

        messageSend.setConversationId(conversationId);

        //save to local db sqlite
        int messageId = Common.messageDb.insertMessage(messageSend);
        messageSend.setId(messageId);


        return messageSend;
    }
}
