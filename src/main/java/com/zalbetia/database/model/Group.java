/*
 * Models a group with an admin and a member list that it keeps in three forms. stringUsers is JSON
 * array text of user ids, users is a cache of User objects resolved from that text through
 * Common.userDb, and allUserId is a separate id list changed only by putUserId and removeUserId.
 * generationStringUser rewrites stringUsers from User objects, while getNumMember counts ids
 * straight from the text. None of these calls updates the other forms, so callers must keep them
 * in step themselves.
 */
package com.zalbetia.database.model;

import android.annotation.SuppressLint;

import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Group {

	public static int IS_LEAVE = 1;
	public static int IS_MEMBER = 0;
	
	public static int IS_GETTED = 1;
	public static int IS_NOT_GET = 0;
	
	/**
	 * id
	 */
	private int groupId;
	
	/**
	 * tên nhóm. 
	 */
	private String groupName = ""; 
	
	/**
	 * admin id
	 */
	private int adminId;
	
	/**
	 * avatar
	 */
	private String avatarSmall = "";
	
	/**
	 * string all user
	 */
	private String stringUsers = "";
	
	/**
	 * info status
	 */
	private int memberOfGroup = IS_MEMBER;
	
	/**
	 * da get group info hay chua
	 */
	private int isGetGroupInfo = IS_NOT_GET;
	
	/**
	 * cached users of the group
	 */
	private List<User> users = new ArrayList<User>();
	
	/**
	 * all user id
	 */
	private List<Integer> allUserId = new ArrayList<Integer>();
	
	public Group(){
		
	}
	
	/**
	 * Takes the member list as JSON text. The users cache stays empty until getUsers first fills
	 * it from that text.
	 */
	public Group(int groupId, String groupName, int adminId, String avatarSmall, String stringUsers, int memberOfGroup){
		this.groupId = groupId;
		this.groupName = groupName;
		this.adminId = adminId;
		this.avatarSmall = avatarSmall;
		this.stringUsers = stringUsers;
		this.memberOfGroup = memberOfGroup;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getAdminId() {
		return adminId;
	}

	public void setAdminId(int adminId) {
		this.adminId = adminId;
	}

	public String getAvatarSmall() {
		return avatarSmall;
	}

	public void setAvatarSmall(String avatarSmall) {
		this.avatarSmall = avatarSmall;
	}

	public String getStringUsers() {
		return stringUsers;
	}

	public void setStringUsers(String stringUsers) {
		this.stringUsers = stringUsers;
	}

	public int getMemberOfGroup() {
		return memberOfGroup;
	}

	public void setMemberOfGroup(int memberOfGroup) {
		this.memberOfGroup = memberOfGroup;
	}
	
	public int getIsGetGroupInfo() {
		return isGetGroupInfo;
	}

	public void setIsGetGroupInfo(int isGetGroupInfo) {
		this.isGetGroupInfo = isGetGroupInfo;
	}

	/**
	 * Returns true only when memberOfGroup equals IS_MEMBER, so IS_LEAVE or any other value gives
	 * false.
	 */
	public boolean isContainMe(){
		if(memberOfGroup == IS_MEMBER) return true;
		else return false;
		
	}
	
	
	public List<User> getUsers() {
		// A non-empty cache is returned as is, so later changes to stringUsers are not seen until
		// the cache is replaced through setUsers or generationStringUser(List).
		if(users != null && users.size() > 0) return users;
		try {
			JSONArray jsonArray = new JSONArray(stringUsers);
			for (int i = 0; i < jsonArray.length(); i++) {
				int userId = jsonArray.getInt(i);
				// For example, with stringUsers "[5,7]" and adminId 7, where only 5 is in the
				// database, the list becomes [user 5], a server fetch is started for 7, and the
				// next call returns [user 5] without parsing again.
				User userDB = Common.userDb.getUserByUserId(userId);
				if(userDB != null){
					if(userDB.getUserId() == adminId){
						userDB.setAdmin(true);
					}
					users.add(userDB);
				}else{
					/** get thong tin tren server*/
					Utils.getUserInfoFromServer(userId, 4);
				}
			}
			return users;
		} catch (JSONException e) {
			// On bad JSON, the users found before the failure stay in the cache and are returned.
			e.printStackTrace();
		}
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public void setAllUserId(List<Integer> allUserId) {
		this.allUserId = allUserId;
	}
	
	public List<Integer> getAllUserId() {
		return allUserId;
	}
	

	@SuppressLint("UseValueOf")
	public void putUserId(int userId){
		// Integer compares by value, so contains stops the same id from being added twice.
		Integer ob = new Integer(userId);
		if(!allUserId.contains(ob)){
			allUserId.add(ob);
		}
	}
	
	@SuppressLint("UseValueOf")
	public void removeUserId(int userId){
		// Passing an Integer object makes remove(Object) run, removing the id itself rather than
		// the entry at index userId.
		Integer ob = new Integer(userId);
		if(allUserId.contains(ob)){
			allUserId.remove(ob);
		}
	}

	/**
	 * Ham tao ra chuoi da phat sinh.
	 */
	public void generationStringUser(){
		// Builds the text from the cached User objects. For example, users with ids 3 and 9 give
		// "[3,9]".
		if(users == null) return;
		JSONArray jsonArray = new JSONArray();
		for (User user : users) {
			jsonArray.put(user.getUserId());
		}
		stringUsers = jsonArray.toString();
	}
	
	/**
	 * Ham tao ra chuoi da phat sinh.
	 */
	public void generationStringUser(List<User> users){
		if(users == null) return;
		// Replaces the cache as well, so getUsers returns this list afterwards.
		this.users = users;
		JSONArray jsonArray = new JSONArray();
		for (User user : users) {
			jsonArray.put(user.getUserId());
		}
		stringUsers = jsonArray.toString();
	}
	
	
	/**
	 * get so user cua group.
	 */
	public int getNumMember(){
		// Counts every id in the text, including users not yet in the database. "[3,9]" gives 2,
		// and unparseable text gives 0.
		int num = 0;
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(stringUsers);
			num = jsonArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return num;
	}
}
