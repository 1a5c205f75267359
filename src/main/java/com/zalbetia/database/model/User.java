/*
 * Member record that can be passed between components as a Parcelable, carrying both the stored
 * fields and in-memory values such as status, admin and startTyping. The constructors set
 * different subsets, and writeToParcel and the Parcel constructor copy all nine fields in one
 * fixed order.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as a member of a group or a chat. Only user_id, full_name, full_name_ascii, avatar_small
 * and sex are stored (UserHandler, table users); the rest lives in memory.
 */
public class User implements Parcelable {

	private int userId;
	private String fullname;
	private String fullnameAscii;
	private String avatarSmall;
	private int sex;
	private int status;
	private long lastVisitDate;
	private boolean admin;
	private long startTyping;

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {

	}

	/**
	 * Sets only userId; names and avatar stay null and every number 0, so the rest must come
	 * through the setters.
	 */
	public User(int userId) {
		this.userId = userId;
	}

	/**
	 * The parameter order differs from the field and parcel order: status and lastVisitDate come
	 * before sex. admin stays false and startTyping stays 0.
	 */
	public User(int userId, String fullname, String fullnameAscii, String avatarSmall, int status, long lastVisitDate, int sex) {
		this.userId = userId;
		this.fullname = fullname;
		this.fullnameAscii = fullnameAscii;
		this.avatarSmall = avatarSmall;
		this.status = status;
		this.lastVisitDate = lastVisitDate;
		this.sex = sex;
	}

	/**
	 * Reads in the order writeToParcel writes: an int, three strings, two ints, a long, admin as
	 * an int, then another long.
	 */
	public User(Parcel in) {
		this.userId = in.readInt();
		this.fullname = in.readString();
		this.fullnameAscii = in.readString();
		this.avatarSmall = in.readString();
		this.sex = in.readInt();
		this.status = in.readInt();
		this.lastVisitDate = in.readLong();
		// Any value other than 1 reads as false.
		this.admin = in.readInt() == 1;
		this.startTyping = in.readLong();
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getFullnameAscii() {
		return fullnameAscii;
	}

	public void setFullnameAscii(String fullnameAscii) {
		this.fullnameAscii = fullnameAscii;
	}

	public String getAvatarSmall() {
		return avatarSmall;
	}

	public void setAvatarSmall(String avatarSmall) {
		this.avatarSmall = avatarSmall;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getLastVisitDate() {
		return lastVisitDate;
	}

	public void setLastVisitDate(long lastVisitDate) {
		this.lastVisitDate = lastVisitDate;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public long getStartTyping() {
		return startTyping;
	}

	public void setStartTyping(long startTyping) {
		this.startTyping = startTyping;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// lastVisitDate and startTyping are written as longs and admin as 1 or 0; each must keep
		// its type and place to match the Parcel constructor.
		dest.writeInt(this.userId);
		dest.writeString(this.fullname);
		dest.writeString(this.fullnameAscii);
		dest.writeString(this.avatarSmall);
		dest.writeInt(this.sex);
		dest.writeInt(this.status);
		dest.writeLong(this.lastVisitDate);
		dest.writeInt(this.admin ? 1 : 0);
		dest.writeLong(this.startTyping);
	}

}
