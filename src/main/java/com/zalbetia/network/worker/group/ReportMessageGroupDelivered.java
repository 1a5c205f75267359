/*
 * Records a delivery report from one group member for a stored group message, skipping messages in
 * state -2.
 */
package com.zalbetia.network.worker.group;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.GroupNotifyService;

import org.json.JSONArray;

public class ReportMessageGroupDelivered extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int msgId = packet.getFieldInt("msgId");
			int userIdFrom = packet.getFieldInt("from");
			int groupId = packet.getFieldInt("group");

			IMMessage message = Common.messageDb.getMessageByMsgId(msgId, groupId);
			
			if(message.getState() != -2){
				message.setState(3);
				
				String strGroupDiliveryId = "";
				
				if(message.getGroupDiliveryId() != null){
					strGroupDiliveryId = message.getGroupDiliveryId();
				}
				
				// A missing or empty id list starts as "[]". The sender's id is appended and the
				// count is the array length, so "[4]" plus member 9 gives "[4,9]" and a count of
				// 2.
				if (strGroupDiliveryId != null
						&& strGroupDiliveryId.length() == 0) {
					strGroupDiliveryId = "[]";
				}
				
				// ids of the members who reported delivery, stored as a JSON array
				JSONArray arrayDiliveryId = new JSONArray(strGroupDiliveryId);
				arrayDiliveryId.put(userIdFrom);
				
				message.setGroupDiliveryId(arrayDiliveryId.toString());
				message.setGroupNumDilivery(arrayDiliveryId.length());
				
				Common.messageDb.updateMessageState(message);

				Conversation conversation = Common.messageDb
						.getConversationByUserId(groupId);
				// The conversation takes state 3 only when this message's stamp is at least the
				// conversation's own, meaning the message is its latest entry.
				if (conversation != null) {
					String msgTime = message.getDatetime();
					String conTime = conversation.getDatetime();
					if (msgTime.compareTo(conTime) >= 0) {
						conversation.setState(3);
						Common.messageDb.updateConversationState(conversation);
					}
				}

				GroupNotifyService.notifyMessageGroupDelivered(msgId,
						groupId,
						message.getGroupNumDilivery());
			}

		} catch (Exception e) {
			// The broad catch also covers a stored id list that fails to parse as JSON.
			e.printStackTrace();
		}
	}
}
