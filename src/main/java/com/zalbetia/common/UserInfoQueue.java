/*
 * Holds incoming chat messages and deletion requests per sender until that sender's user info has
 * been fetched. The first message from a sender without a list creates the list and sends a
 * USER_INFO request; later messages only append. getAndRemoveMessageFromQueue hands over the whole
 * list and drops it, so the next message from that sender triggers a new request. The maps are
 * plain HashMaps with no locking.
 */
package com.zalbetia.common;

import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoQueue {

	/**
	 * Keys are "have_msg_" plus the sender id. Values are HaveMessageInQueue lists stored as
	 * Object and cast back on each read.
	 */
	public static final Map<String, Object> queue = new HashMap<String, Object>();
	public static final Map<String, List<Integer>> deleteQueue = new HashMap<String, List<Integer>>();

	public static void putMessageToQueue(String message, int msgId,
			int fromUserId, Date time, int cateId, String stickerName) {
		// A missing timestamp becomes the time of queuing.
		if (time == null)
			time = new Date();
		ArrayList<HaveMessageInQueue> waitingMessages = (ArrayList<HaveMessageInQueue>) queue
				.get("have_msg_" + fromUserId);
		if (waitingMessages == null) {
			waitingMessages = new ArrayList<HaveMessageInQueue>();
			queue.put("have_msg_" + fromUserId, waitingMessages);
			// get user info from server
			Packet userInfoPacket = new Packet(ServiceType.USER_INFO);
			userInfoPacket.setField("purpose", 2);
			userInfoPacket.setField("userId", fromUserId);
			PacketSenderThread.getInstance().send(userInfoPacket);
		}
		HaveMessageInQueue messageInQueue = new HaveMessageInQueue(message,
				fromUserId, msgId, time, cateId, stickerName);
		waitingMessages.add(messageInQueue);
	}

	public static ArrayList<HaveMessageInQueue> getAndRemoveMessageFromQueue(
			int fromUserId) {
		ArrayList<HaveMessageInQueue> waitingMessages = (ArrayList<HaveMessageInQueue>) queue
				.get("have_msg_" + fromUserId);
		// Returns null when nothing is waiting for that sender.
		if (waitingMessages != null)
			queue.remove("have_msg_" + fromUserId);
		return waitingMessages;
	}

	/**
	 * Deletions are kept apart under "del_msg_" plus the sender id and send no request. Repeated
	 * message ids are kept as separate entries.
	 */
	public static void putMsgDeleteToQueue(int fromUserId, int msgId) {
		List<Integer> deleteMessages = deleteQueue.get("del_msg_" + fromUserId);
		if (deleteMessages == null) {
			deleteMessages = new ArrayList<Integer>();
			deleteQueue.put("del_msg_" + fromUserId, deleteMessages);
		}
		deleteMessages.add(msgId);
	}

	public static List<Integer> getAndRemoveDeleteMessageFromQueue(int fromUserId) {
		List<Integer> delMessages = deleteQueue.get("del_msg_" + fromUserId);
		if (delMessages != null)
			deleteQueue.remove("del_msg_" + fromUserId);
		return delMessages;
	}
}
