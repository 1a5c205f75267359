/*
 * Handles a message that was held offline. The binary packet carries a send time in seconds, a
 * message id and a sender id as ints, then UTF-8 text. Unlike HaveMessage, it acknowledges right
 * after decoding, before the sender is known, and it stamps the message with the packet's time
 * rather than the local clock.
 */
package com.zalbetia.network.worker.message;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.UserInfoQueue;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

public class HaveOfflineMessage extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		// The header is twelve bytes, so anything not longer carries no text and is ignored.
		if (packet.getLength() > 12) {
			ByteBuffer buff = ByteBuffer.allocate(packet.getLength());
			buff.put(packet.getData());
			buff.flip();

			int time = buff.getInt();
			int msgId = buff.getInt();
			int fromUserId = buff.getInt();

			if (!Common.messageDb.isMessageExist(String.valueOf(msgId),
					String.valueOf(fromUserId))) {
				int remaining = packet.getLength() - 12;
				byte bytes[] = new byte[remaining];
				buff.get(bytes);
				String msg = null;
				try {
					msg = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					msg = new String(bytes);
				}
				// Sent before the contact check, so a packet parked in WaitForUserInfoPacket is
				// already acknowledged; haveMsg acknowledges again once the message is stored.
				HaveMessage.sendReport(msgId, fromUserId);
				Contact contact = UserManager.getInstance().getContactByUserId(
						fromUserId, false);
				if (contact == null) {
					contact = Common.messageDb.getContactByUserId(fromUserId);
				}
				if (contact != null) {
					// A delete that arrived before this message turns its text into the deleted
					// notice. This sender's other queued deletes are put back for their messages.
					List<Integer> lstMsg = UserInfoQueue
							.getAndRemoveDeleteMessageFromQueue(fromUserId);
					if (lstMsg != null) {
						for (int i = 0; i < lstMsg.size(); i++) {
							if (msgId == lstMsg.get(i)) {
								msg = Common.context
										.getString(R.string.msg_deleted_text);
							} else {
								UserInfoQueue.putMsgDeleteToQueue(fromUserId, lstMsg.get(i));
							}
						}
					}
					// The int time is widened to long before the multiplication; in int, any value
					// above about 2,147,483 seconds (about 24.8 days) would overflow once
					// multiplied by 1000.
					HaveMessage.haveMsg(msg, msgId, fromUserId, new Date(
							(long) time * 1000), 2);
				} else {
					WaitForUserInfoPacket.put(fromUserId, packet);
				}
			}
		}
	}
}
