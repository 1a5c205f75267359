/*
 * Plain holder for one conversation-list row: callers fill it through the setters and read it back
 * through the getters. No method computes or checks anything, so every rule about which fields
 * belong together lives in the code that fills it.
 */
package com.zalbetia.database.model;

/**
 * One row of the conversation list. userId is the other user's id, or the group id when chatType
 * is 3. msgId is not a column, so a conversation read back from the database has msgId 0.
 */
public class Conversation {

	/**
	 * id, userId, groupId and roomId are separate ints, and nothing here links them; a new
	 * instance has all four at 0 until they are set.
	 */
	private int id;
	private int userId;
	private int groupId;
	private int roomId;
	private String text;
	private String datetime;
	private int type;
	/**
	 * chatType decides how userId is read (see the class comment), but setChatType does not touch
	 * userId or groupId, so the caller has to keep them matching.
	 */
	private int chatType;
	private int msgType;
	private String shortDate;
	/**
	 * totalUnread is a plain count; the setter takes any int, negatives included, with no
	 * clamping.
	 */
	private int totalUnread;
	private String name;
	private String avatar;
	private int state;
	private int msgId;

	/**
	 * Leaves every int at 0 and every String null, so a row built here and only partly filled
	 * shows null text, name, avatar and dates.
	 */
	public Conversation() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getShortDate() {
		return shortDate;
	}

	public void setShortDate(String shortDate) {
		this.shortDate = shortDate;
	}

	public int getTotalUnread() {
		return totalUnread;
	}

	public void setTotalUnread(int totalUnread) {
		this.totalUnread = totalUnread;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

}
