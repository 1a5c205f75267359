/*
 * Holds one message for storage, display and hand-off between components: the setters fill it, the
 * getters read it, and Android's Parcelable contract copies all 37 fields across an Intent or
 * Bundle through writeToParcel and the Parcel constructor. Nothing is computed here; state, type,
 * isRead and the other int codes are stored as given, with no range checks.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message, as stored in the messages table and shown in the chat list. The field order
 * in writeToParcel and in IMMessage(Parcel) is the parcel format, and both must stay identical.
 */
public class IMMessage implements Parcelable {

	/**
	 * row id
	 */
	private int id;

	/**
	 * msg id
	 */
	private int msgId;

	/**
	 * conversation id
	 */
	private int conversationId;

	/**
	 * from user id
	 */
	private int fromUserId;

	/**
	 * to user id
	 */
	private int toUserId;

	/**
	 * attachment row id
	 */
	private int attachment;

	/**
	 * yyyyMMddHHmmss
	 */
	private String datetime;

	/**
	 * content
	 */
	private String text;

	/**
	 * state
	 */
	private int state;

	/**
	 * type
	 */
	private int type;

	/**
	 * is read
	 */
	private int isRead;

	/**
	 * local file path
	 */
	private String path;

	/**
	 * display time
	 */
	private String shortDate;

	/**
	 * latitude
	 */
	private String latitude;

	/**
	 * longitude
	 */
	private String longitude;

	/**
	 * address
	 */
	private String address;

	/**
	 * duration in seconds
	 */
	private float duration;

	/**
	 * stickerCategory
	 */
	private int stickerCategory;

	/**
	 * stickerName
	 */
	private String stickerName;

	/**
	 * schedule time in ms
	 */
	private long scheduleTime;

	/**
	 * schedule time text
	 */
	private String strScheduleTime;

	/**
	 * json array of member ids that got the message, none for a new one
	 */
	private String groupDiliveryId = "[]";

	/**
	 * real sender in a group
	 */
	private int groupFromId;

	/**
	 * 1 private, 3 group
	 */
	private int chatType;

	/**
	 * groupNumDilivery
	 */
	private int groupNumDilivery;

	/**
	 * 0 not downloaded, 1 downloaded, 2 sending
	 */
	private int isDownloadFile;

	/**
	 * file size in KB
	 */
	private int fileSize;

	/**
	 * forwardFromId
	 */
	private int forwardFromId;

	/**
	 * forwardFromName
	 */
	private String forwardFromName;

	/**
	 * fileUrl
	 */
	private String fileUrl;

	/**
	 * schedule list
	 */
	private String fullname;

	/**
	 * username
	 */
	private String username;

	/**
	 * avatarSmall
	 */
	private String avatarSmall;

	/**
	 * strDate
	 */
	private String strDate;

	/**
	 * strHour
	 */
	private String strHour;

	/**
	 * played
	 */
	private boolean played;

	/**
	 * sent
	 */
	private boolean sent;

	/**
	 * The framework calls createFromParcel with a parcel positioned at a message written by
	 * writeToParcel, and calls newArray when it needs a typed array of them.
	 */
	public static final Parcelable.Creator<IMMessage> CREATOR = new Parcelable.Creator<IMMessage>() {
		public IMMessage createFromParcel(Parcel in) {
			return new IMMessage(in);
		}

		public IMMessage[] newArray(int size) {
			return new IMMessage[size];
		}
	};

	/**
	 * Leaves ids and numbers at 0, strings null and both flags false, except groupDiliveryId,
	 * which its initializer sets to "[]".
	 */
	public IMMessage() {

	}

	/**
	 * Sets only the fields needed to address and show a new message; id, msgId and conversationId
	 * stay 0 until the caller fills them, and groupDiliveryId keeps its "[]" initial value.
	 */
	public IMMessage(int fromUserId, int toUserId, String text, String datetime, int type, int chatType) {
		this.fromUserId = fromUserId;
		this.toUserId = toUserId;
		this.text = text;
		this.datetime = datetime;
		this.type = type;
		this.chatType = chatType;
	}

	/**
	 * Reads each value with the same type and in the same position as writeToParcel writes it;
	 * reading one int too many, or a string where an int was written, shifts every later field and
	 * fills the message with wrong values.
	 */
	public IMMessage(Parcel in) {
		this.id = in.readInt();
		this.msgId = in.readInt();
		this.conversationId = in.readInt();
		this.fromUserId = in.readInt();
		this.toUserId = in.readInt();
		this.attachment = in.readInt();
		this.datetime = in.readString();
		this.text = in.readString();
		this.state = in.readInt();
		this.type = in.readInt();
		this.isRead = in.readInt();
		this.path = in.readString();
		this.shortDate = in.readString();
		this.latitude = in.readString();
		this.longitude = in.readString();
		this.address = in.readString();
		// duration is a float, so it must be read with readFloat to match writeFloat; readInt here
		// would turn the same four bytes into a different number.
		this.duration = in.readFloat();
		this.stickerCategory = in.readInt();
		this.stickerName = in.readString();
		// scheduleTime travels as a long, the only long in this format.
		this.scheduleTime = in.readLong();
		this.strScheduleTime = in.readString();
		// The parcel value replaces the "[]" initializer, so a message written with a null
		// groupDiliveryId comes back null, not "[]".
		this.groupDiliveryId = in.readString();
		this.groupFromId = in.readInt();
		this.chatType = in.readInt();
		this.groupNumDilivery = in.readInt();
		this.isDownloadFile = in.readInt();
		this.fileSize = in.readInt();
		this.forwardFromId = in.readInt();
		this.forwardFromName = in.readString();
		this.fileUrl = in.readString();
		this.fullname = in.readString();
		this.username = in.readString();
		this.avatarSmall = in.readString();
		this.strDate = in.readString();
		this.strHour = in.readString();
		// Booleans travel as ints: writeToParcel writes 1 or 0, and any value other than 1 reads
		// as false.
		this.played = in.readInt() == 1;
		this.sent = in.readInt() == 1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public int getAttachment() {
		return attachment;
	}

	public void setAttachment(int attachment) {
		this.attachment = attachment;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * isRead is an int, not a boolean, and crosses the parcel as a full int, so values other than
	 * 0 and 1 survive a round trip.
	 */
	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getShortDate() {
		return shortDate;
	}

	public void setShortDate(String shortDate) {
		this.shortDate = shortDate;
	}

	/**
	 * Coordinates are kept as text exactly as set; nothing here parses or validates them.
	 */
	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The float keeps fractions of a second, so 2.5 is stored and parcelled as 2.5 rather than
	 * rounded.
	 */
	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public int getStickerCategory() {
		return stickerCategory;
	}

	public void setStickerCategory(int stickerCategory) {
		this.stickerCategory = stickerCategory;
	}

	public String getStickerName() {
		return stickerName;
	}

	public void setStickerName(String stickerName) {
		this.stickerName = stickerName;
	}

	/**
	 * scheduleTime is in milliseconds, for example 90000 for a minute and a half; strScheduleTime
	 * is set separately and is never derived from it here.
	 */
	public long getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public String getStrScheduleTime() {
		return strScheduleTime;
	}

	public void setStrScheduleTime(String strScheduleTime) {
		this.strScheduleTime = strScheduleTime;
	}

	public String getGroupDiliveryId() {
		return groupDiliveryId;
	}

	/**
	 * Accepts any string, null included; a null replaces the "[]" default, and a later reader then
	 * gets null.
	 */
	public void setGroupDiliveryId(String groupDiliveryId) {
		this.groupDiliveryId = groupDiliveryId;
	}

	public int getGroupFromId() {
		return groupFromId;
	}

	public void setGroupFromId(int groupFromId) {
		this.groupFromId = groupFromId;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getGroupNumDilivery() {
		return groupNumDilivery;
	}

	public void setGroupNumDilivery(int groupNumDilivery) {
		this.groupNumDilivery = groupNumDilivery;
	}

	public int getIsDownloadFile() {
		return isDownloadFile;
	}

	public void setIsDownloadFile(int isDownloadFile) {
		this.isDownloadFile = isDownloadFile;
	}

	/**
	 * fileSize is in KB, so a 1,536,000-byte file would be set as 1500 (1,536,000 / 1024).
	 */
	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getForwardFromId() {
		return forwardFromId;
	}

	public void setForwardFromId(int forwardFromId) {
		this.forwardFromId = forwardFromId;
	}

	public String getForwardFromName() {
		return forwardFromName;
	}

	public void setForwardFromName(String forwardFromName) {
		this.forwardFromName = forwardFromName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatarSmall() {
		return avatarSmall;
	}

	public void setAvatarSmall(String avatarSmall) {
		this.avatarSmall = avatarSmall;
	}

	public String getStrDate() {
		return strDate;
	}

	public void setStrDate(String strDate) {
		this.strDate = strDate;
	}

	public String getStrHour() {
		return strHour;
	}

	public void setStrHour(String strHour) {
		this.strHour = strHour;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field is a file descriptor; the values written are ints, one long,
		// one float and strings.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes all 37 fields in the order the Parcel constructor reads them: six ints first,
		// then mixed types. A new field has to be added at the same position on both sides.
		dest.writeInt(this.id);
		dest.writeInt(this.msgId);
		dest.writeInt(this.conversationId);
		dest.writeInt(this.fromUserId);
		dest.writeInt(this.toUserId);
		dest.writeInt(this.attachment);
		dest.writeString(this.datetime);
		dest.writeString(this.text);
		dest.writeInt(this.state);
		dest.writeInt(this.type);
		dest.writeInt(this.isRead);
		dest.writeString(this.path);
		dest.writeString(this.shortDate);
		dest.writeString(this.latitude);
		dest.writeString(this.longitude);
		dest.writeString(this.address);
		dest.writeFloat(this.duration);
		dest.writeInt(this.stickerCategory);
		dest.writeString(this.stickerName);
		dest.writeLong(this.scheduleTime);
		dest.writeString(this.strScheduleTime);
		dest.writeString(this.groupDiliveryId);
		dest.writeInt(this.groupFromId);
		dest.writeInt(this.chatType);
		dest.writeInt(this.groupNumDilivery);
		dest.writeInt(this.isDownloadFile);
		dest.writeInt(this.fileSize);
		dest.writeInt(this.forwardFromId);
		dest.writeString(this.forwardFromName);
		dest.writeString(this.fileUrl);
		dest.writeString(this.fullname);
		dest.writeString(this.username);
		dest.writeString(this.avatarSmall);
		dest.writeString(this.strDate);
		dest.writeString(this.strHour);
		// played and sent go last as 1 or 0, matching the == 1 checks in the Parcel constructor.
		dest.writeInt(this.played ? 1 : 0);
		dest.writeInt(this.sent ? 1 : 0);
	}

}
