package com.zalbetia.common;

import java.util.Date;

/**
 * A received message kept in UserInfoQueue until the sender's info arrives.
 */
public class HaveMessageInQueue {

	private String message;
	private int fromUserId;
	private int msgId;
	private Date time;
	private int cateId;
	private String stickerName;

	public HaveMessageInQueue(String message, int fromUserId, int msgId, Date time, int cateId, String stickerName) {
		this.message = message;
		this.fromUserId = fromUserId;
		this.msgId = msgId;
		this.time = time;
		this.cateId = cateId;
		this.stickerName = stickerName;
	}
}
