/*
 * Handles the server's result for a sent message, read as a message id, a recipient id and a
 * 16-bit code. It cancels the pending timer task kept for that id and maps the code to a message
 * state. Messages already in state 3, 2 or -2 are left alone, and scheduled ones first take their
 * schedule time as their datetime. The new state is saved, copied to the conversation when the
 * message is its newest, and broadcast.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimerTask;

public class ReportMessageSent extends ProcessorBase {
	
	@Override
	public void process(Packet packet) {
		// Two ints plus one short give the 10-byte minimum.
		if (packet.getLength() >= 10) {
			ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());
			buffer.put(packet.getData());
			
			((Buffer) buffer).flip();
			int message_id = buffer.getInt();
			int to_user_id = buffer.getInt();
			int r = buffer.getShort();
			TimerTask task = PacketSenderThread.timerTasks.get(Integer.valueOf(message_id));
			if (task != null) {
				// The timer is cancelled even when the early return below leaves the message
				// unchanged.
				PacketSenderThread.timerTasks.remove(Integer.valueOf(message_id));
				task.cancel();
			}

			int messageState = 1;
			IMMessage imMessage = Common.messageDb.getMessageByMsgId(message_id, to_user_id);
			Conversation conversation = Common.messageDb.getConversationByUserId(to_user_id);
			if (imMessage.getState() == 3 || imMessage.getState() == 2
					|| imMessage.getState() == -2) {
				return;
			}
			// 5 = scheduled message
			if (imMessage.getState() == 5) {
				imMessage.setShortDate(imMessage.getStrScheduleTime());
				Date date = new Date(imMessage.getScheduleTime());
				// Fixed-width digits keep this string in the same order as time, which the text
				// comparison below relies on.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String strTime = sdf.format(date);
				imMessage.setDatetime(strTime);
				
				if (conversation != null) {
					conversation.setShortDate(imMessage.getStrScheduleTime());
				}
			}

			// Codes 1 and 0 give state 2, -3 and -2 give state -1, and any other code keeps the
			// default of 1.
			if (r == 1 || r == 0)
				messageState = 2;
			else if (r == -3 || r == -2)
				messageState = -1;

			imMessage.setState(messageState);

			Common.messageDb.updateMessageState(imMessage);

			if (conversation != null) {
				String msgTime = imMessage.getDatetime();
				String conTime = conversation.getDatetime();

				if (msgTime.compareTo(conTime) >= 0) {
					conversation.setState(messageState);
					Common.messageDb.updateConversationState(conversation);
				}
			}

			NotifyService.notifyMessageSent(r, message_id, to_user_id, messageState);
		}
	}
}
