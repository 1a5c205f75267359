/*
 * Handles a delivery receipt by reading a message id and a recipient id from the binary payload.
 * Unless the stored message is in state -2, it marks the message delivered and moves the
 * recipient's conversation to state 3 when this message is its newest. It then notifies listeners.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ReportMessageDelivered extends ProcessorBase {
	
	@Override
	public void process(Packet packet) {
		// The payload needs two 4-byte ints; shorter packets are dropped silently.
		if (packet.getLength() >= 8) {
			ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());
			buffer.put(packet.getData());
			((Buffer) buffer).flip();
			int message_id = buffer.getInt();
			int to_user_id = buffer.getInt();

			IMMessage imMessage = Common.messageDb.getMessageByMsgId(message_id, to_user_id);
			if (imMessage.getState() != -2) {
				// 3 = delivered
				imMessage.setState(3);
				Common.messageDb.updateMessageState(imMessage);
				Conversation conversation = Common.messageDb.getConversationByUserId(to_user_id);
				if (conversation != null) {
					String msgTime = imMessage.getDatetime();
					String conTime = conversation.getDatetime();

					// Datetime strings are compared as text, so the conversation changes only when
					// this message is at least as recent as it.
					if (msgTime.compareTo(conTime) >= 0) {
						conversation.setState(3);
						Common.messageDb.updateConversationState(conversation);
					}
				}

				NotifyService.notifyMessageDelivered(message_id, to_user_id);
			}
		}
	}
}
