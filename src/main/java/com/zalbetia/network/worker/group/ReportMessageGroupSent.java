/*
 * Applies the server's send result for a group message. It cancels the timer task registered for
 * the message in PacketSenderThread, maps the result code to a message state, and stores that
 * state on the message and, when the message is the newest, on the group conversation.
 */
package com.zalbetia.network.worker.group;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimerTask;

public class ReportMessageGroupSent extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		if (packet.getLength() < 10) {
			return;
		}
		
		packet.decodeJson();
		try {
			int msgId = packet.getFieldInt("msgId");
			int r = packet.getFieldInt("r");
			int groupId = packet.getFieldInt("group");
			
			TimerTask timerTask = PacketSenderThread.timerTasks.get(msgId);
			if (timerTask != null) {
				// msgId is boxed so that it acts as an object key in timerTasks.
				PacketSenderThread.timerTasks.remove(Integer.valueOf(msgId));
				timerTask.cancel();
			}
			
			IMMessage message = Common.messageDb.getMessageByMsgId(msgId, groupId);
			Conversation conversation = Common.messageDb.getConversationByUserId(groupId);
			
			// Messages already in state 3, 2 or -2 are not changed by this reply.
			if (message.getState() != 3 && message.getState() != 2 
					&& message.getState() != -2) {
				// For state 5, the schedule time replaces both the display date and the stamp,
				// formatted like other stamps, so the newer-than check below compares against it.
				if(message.getState() == 5){
					message.setShortDate(message.getStrScheduleTime());
					
					Date date = new Date(message.getScheduleTime());
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					String strTime = formatter.format(date);
					
					message.setDatetime(strTime);
					
					if (conversation != null) {
						conversation.setShortDate(message.getStrScheduleTime());
					}
				}
				
				int iSended = 1;

				// r of 0 or 1 gives state 2, r of -3 or -2 gives -1, and any other r gives 1; for
				// example, r = -2 stores -1.
				if (r == 0 || r == 1) {
					iSended = 2;
				} else if (r == -3
						|| r == -2) {
					iSended = -1;
				}

				message.setState(iSended);

				Common.messageDb.updateMessageState(message);

				if (conversation != null) {
					String msgTime = message.getDatetime();
					String conTime = conversation.getDatetime();
					if (msgTime.compareTo(conTime) >= 0) {
						conversation.setState(iSended);
						Common.messageDb.updateConversationState(conversation);
					}
				}

				NotifyService.notifyMessageSent(r, msgId, groupId, iSended);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
