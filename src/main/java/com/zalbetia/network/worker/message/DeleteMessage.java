/*
 * Handles a delete for a received message named by "id" and its sender "from". If the message is
 * stored, its file is removed for some types, the row is turned into the deleted notice, and the
 * sender's conversation is refreshed when this message is its newest. If the message has not
 * arrived yet, the delete is queued, and HaveOfflineMessage applies it when the message comes.
 * Listeners get a cancel notice in both cases.
 */
package com.zalbetia.network.worker.message;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.UserInfoQueue;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

public class DeleteMessage extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();

		try {
			int msgId = packet.getFieldInt("id");
			int fromUserId = packet.getFieldInt("from");
			IMMessage msg = Common.messageDb.getMessageFromByMsgId(msgId,
					fromUserId);
			if (msg != null) {
				// neu tin nhan hinh anh, video ... phai xoa luon file
				int type = msg.getType();
				// Only these types have their stored path deleted; 11, 12 and 15 are the types
				// ReceiveFileUrl gives to photo, voice and file messages.
				if (type == 4 || type == 8
						|| type == 15
						|| type == 11
						|| type == 12) {
					String path = msg.getPath();
					Utils.deleteFile(path);
				}
				msg.setType(2);
				msg.setText(Common.context
						.getString(R.string.msg_deleted_text));
				Common.messageDb.updateMessageCancel(msg);

				Conversation conversation = Common.messageDb
						.getConversationByUserId(fromUserId);
				if (conversation != null) {
					String msgTime = msg.getDatetime();
					String conTime = conversation.getDatetime();
					// Datetimes are fixed-width "yyyyMMddHHmmss" digit strings, as
					// HaveMessage.haveMsg writes them, so compareTo orders them by time; the
					// conversation is only touched when the deleted message is at least as new as
					// its latest entry.
					if (msgTime.compareTo(conTime) >= 0) {
						Common.messageDb.updateConversationCancel(conversation);
						NotifyService.notifyUpdateConversation();
					}
				}
			} else {
				// ban tin xoa den truoc khi hai ban tin den
				UserInfoQueue.putMsgDeleteToQueue(fromUserId, msgId);
			}
			// Runs on both branches, including when the delete was only queued.
			NotifyService.notifyCancelMessage(msgId, fromUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
