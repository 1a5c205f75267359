/*
 * Holds one contact's profile, privacy and presence values, and flattens them into an Android
 * Parcel so a Contact can be passed between components. The Parcel constructor and writeToParcel
 * must handle the same fields in the same order, because a Parcel stores values by position rather
 * than by name. CREATOR is the hook the platform calls to rebuild instances from that stream.
 * Paired fields are independent, such as distance and strDistance, or fullName and fullnameAscii,
 * and no setter keeps one in step with the other.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

	public static final int TYPE_BLOCK_MESSAGE = 3;
	
	public static final int TYPE_UNBLOCK = 0;
	
	public static final int TYPE_AVAILABLE = -1;
	
	/**
	 * id
	 */
	private int id;
	
	/**
	 * user id
	 */
	private int userId;
	
	/**
	 * fullname
	 */
	private String fullName;
	
	/**
	 * viet khong dau
	 */
	private String fullnameAscii;
	
	/**
	 * avatar small
	 */
	private String avatarSmall = ""; 
	
	/**
	 * avatar
	 */
	private String avatar = "";
	
	/**
	 * gioi tinh
	 */
	private int sex;
	
	/**
	 * checked state
	 */
	private boolean isChecked;
	
	/**
	 * type
	 */
	private int type;
	
	/**
	 * trang thai cmt
	 */
	private int privacyComment;
	
	/**
	 * trang thai nhan tin
	 */
	private int privacyReceiveMessage;
	
	/**
	 * trang thai post profile
	 */
	private int privacyPostProfile;
	
	/**
	 * trang thai xem profile
	 */
	private int privacyViewProfile;

	/**
	 * rel
	 */
	private int rel;
	
	/**
	 * modified
	 */
	private int modified;
	
	/**
	 * status
	 */
	private int status;
	
	/**
	 * status message
	 */
	private String statusMessage;
	
	/**
	 * distance
	 */
	private double distance;
	
	/**
	 * distance value
	 */
	private String strDistance;
	
	/**
	 * type chan
	 */
	private int blockType;
	
	/**
	 * view time
	 */
	private long viewTime;
	
	/**
	 * string view time
	 */
	private String strViewTime;
	
	/**
	 * loai tai khoan
	 */
	private int userType;
	
	/**
	 * birthday
	 */
	private long birthday;
	
	/**
	 * facebook id
	 */
	private String fbId;
	
	/**
	 * email
	 */
	private String email;
	
	/**
	 * string suggest ID
	 */
	private String suggestId;

	/**
	 * thoi gian da truy cap
	 */
	private long lastVisitDate;
	
	/**
	 * aliasname by local
	 */
	private String aliasName;
	
	/**
	 * aliasname không dấu.
	 */
	private String aliasNameAscii;
	
	/**
	 * new friend flag
	 */
	private int isNewFriend;
	
	/**
	 * phone number
	 */
	private String phoneNumber;
	
	/**
	 * thoi gian online gan nhat
	 */
	private String strLastVisitDate;

	/**
	 * The platform looks up this static CREATOR by name to rebuild a Contact, or an array of them,
	 * from a Parcel, so it must stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			// Delegates to the Parcel constructor, which reads the fields back in write order.
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
	
	/**
	 * Leaves every number at 0, isChecked false, avatar and avatarSmall as empty strings, and all
	 * other strings null, so callers reading names or ids must allow for null.
	 */
	public Contact(){
		
	}

	/**
	 * Sets only userId, so every other field keeps the same defaults as the empty constructor.
	 */
	public Contact( int userId){
		this.userId = userId;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them: two ints, four strings, sex,
	 * the checked flag, and so on. Adding, removing or reordering a field on one side only shifts
	 * every later value into the wrong field or reads past the data, so both methods must always
	 * change together.
	 */
	public Contact(Parcel in) {
		this.id = in.readInt();
		this.userId = in.readInt();
		this.fullName = in.readString();
		this.avatarSmall = in.readString();
		this.avatar = in.readString();
		this.fullnameAscii = in.readString();
		this.sex = in.readInt();
		// The boolean travels as an int. Only 1 gives true and any other value gives false, which
		// matches the 1 or 0 written in writeToParcel.
		int i = in.readInt();
		if(i == 1) this.isChecked = true;
		else this.isChecked = false;
		this.type = in.readInt();
		this.rel = in.readInt();
		// The number and its display string are read as two separate values, so a Contact rebuilt
		// from a parcel has whatever text was stored, not text recomputed from the number.
		this.distance = in.readDouble();
		this.strDistance = in.readString();
		this.blockType = in.readInt();
		this.viewTime = in.readLong();
		this.strViewTime = in.readString();
		this.userType = in.readInt();
		this.birthday = in.readLong();
		this.fbId = in.readString();
		this.email = in.readString();
		this.suggestId = in.readString();
		this.lastVisitDate = in.readLong();
		this.aliasName = in.readString();
		this.aliasNameAscii = in.readString();
		this.isNewFriend = in.readInt();
		this.phoneNumber = in.readString();
		this.strLastVisitDate = in.readString();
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

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAvatarSmall() {
		return avatarSmall;
	}

	public void setAvatarSmall(String avatarSmall) {
		this.avatarSmall = avatarSmall;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFullnameAscii() {
		return fullnameAscii;
	}

	public void setFullnameAscii(String fullname_ascii) {
		this.fullnameAscii = fullname_ascii;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * Changes only the flag on this instance. It reaches another component only if the Contact is
	 * parceled again after the change.
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPrivacyComment() {
		return privacyComment;
	}

	public void setPrivacyComment(int privacyComment) {
		this.privacyComment = privacyComment;
	}

	public int getPrivacyReceiveMessage() {
		return privacyReceiveMessage;
	}

	public void setPrivacyReceiveMessage(int privacyReceiveMessage) {
		this.privacyReceiveMessage = privacyReceiveMessage;
	}

	public int getPrivacyPostProfile() {
		return privacyPostProfile;
	}

	public void setPrivacyPostProfile(int privacyPostProfile) {
		this.privacyPostProfile = privacyPostProfile;
	}

	public int getPrivacyViewProfile() {
		return privacyViewProfile;
	}

	public void setPrivacyViewProfile(int privacyViewProfile) {
		this.privacyViewProfile = privacyViewProfile;
	}

	public int getRel() {
		return rel;
	}

	public void setRel(int rel) {
		this.rel = rel;
	}

	public int getModified() {
		return modified;
	}

	public void setModified(int modified) {
		this.modified = modified;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Sets only the numeric value. strDistance is not touched, so a caller that shows the string
	 * must set it as well.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getStrDistance() {
		return strDistance;
	}

	public void setStrDistance(String strDistance) {
		this.strDistance = strDistance;
	}

	public int getBlockType() {
		return blockType;
	}

	public void setBlockType(int blockType) {
		this.blockType = blockType;
	}

	public long getViewTime() {
		return viewTime;
	}

	/**
	 * As with distance, strViewTime is a separate field that this setter leaves unchanged.
	 */
	public void setViewTime(long viewTime) {
		this.viewTime = viewTime;
	}

	public String getStrViewTime() {
		return strViewTime;
	}

	public void setStrViewTime(String strViewTime) {
		this.strViewTime = strViewTime;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public long getBirthday() {
		return birthday;
	}

	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSuggestId() {
		return suggestId;
	}

	public void setSuggestId(String suggestId) {
		this.suggestId = suggestId;
	}

	public long getLastVisitDate() {
		return lastVisitDate;
	}

	/**
	 * strLastVisitDate is not derived from this value. Both must be set for them to agree.
	 */
	public void setLastVisitDate(long lastVisitDate) {
		this.lastVisitDate = lastVisitDate;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getAliasNameAscii() {
		return aliasNameAscii;
	}

	public void setAliasNameAscii(String aliasNameAscii) {
		this.aliasNameAscii = aliasNameAscii;
	}

	public int getIsNewFriend() {
		return isNewFriend;
	}

	public void setIsNewFriend(int isNewFriend) {
		this.isNewFriend = isNewFriend;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getStrLastVisitDate() {
		return strLastVisitDate;
	}

	public void setStrLastVisitDate(String strLastVisitDate) {
		this.strLastVisitDate = strLastVisitDate;
	}

	@Override
	public int describeContents() {
		// Returns 0 because writeToParcel writes only primitives and strings and no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes in the order the Parcel constructor reads. For example, id 12 and userId 40 go
		// out as two ints before fullName, and come back in that same order on the other side.
		dest.writeInt(this.id);
		dest.writeInt(this.userId);
		dest.writeString(this.fullName);
		dest.writeString(this.avatarSmall);
		dest.writeString(this.avatar);
		dest.writeString(this.fullnameAscii);
		dest.writeInt(this.sex);
		// Writes 1 for true and 0 for false, which the reading side maps back with its check for
		// 1.
		if(this.isChecked) dest.writeInt(1);
		else dest.writeInt(0);
		dest.writeInt(this.type);
		dest.writeInt(this.rel);
		dest.writeDouble(this.distance);
		// A null string is written as null and read back as null, so an unset display string stays
		// unset after a round trip.
		dest.writeString(strDistance);
		dest.writeInt(blockType);
		dest.writeLong(viewTime);
		dest.writeString(strViewTime);
		dest.writeInt(userType);
		dest.writeLong(birthday);
		dest.writeString(fbId);
		dest.writeString(email);
		dest.writeString(suggestId);
		dest.writeLong(lastVisitDate);
		dest.writeString(aliasName);
		dest.writeString(aliasNameAscii);
		dest.writeInt(isNewFriend);
		dest.writeString(phoneNumber);
		dest.writeString(strLastVisitDate);
	}
	
}
