/*
 * Stores one user's local profile data in a single SQLite file with four tables: personal
 * settings, blocked contacts, cached users and groups. Callers usually share one helper through
 * getInstance, and each method opens the writable database on demand. Reads look up a row by
 * user_id or group_id and copy its columns into Personal, Contact, User or Group objects. Writes
 * turn those objects into ContentValues for insert or update. Lookups read only the first matching
 * row, so the insert-or-update pairs keep one row per id only when callers check before inserting.
 */
package com.zalbetia.database.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.Personal;
import com.zalbetia.database.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "profileDatabase.db";
	private static final int DATABASE_VERSION = 3;

	/**
	 * Declared volatile so that the double-checked locking in getInstance never hands another
	 * thread a reference to a helper that is only partly constructed.
	 */
	private static volatile UserHandler mUserHandler;

	/**
	 * Only the first call creates the helper, using the Context it is given; later calls return
	 * that same instance and ignore their argument.
	 */
	public static UserHandler getInstance(Context context) {
		if (mUserHandler == null) {
			synchronized (UserHandler.class) {
				if (mUserHandler == null) {
					mUserHandler = new UserHandler(context);
				}
			}
		}
		return mUserHandler;
	}

	/**
	 * The constructor is public, so code that calls it directly gets a second helper that does not
	 * share the singleton.
	 */
	public UserHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Called when the database is created for the first time.
	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTable(db);
	}

	/**
	 * Each CREATE TABLE runs in its own try block, so a failure on one table is printed and the
	 * remaining tables are still created. IF NOT EXISTS makes the method safe to call again on a
	 * database that already has these tables.
	 */
	public void createAllTable(SQLiteDatabase db) {
		try {
			StringBuilder builder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS personals");
			builder.append('(');
			builder.append("user_id");
			builder.append(" INTERGER PRIMARY KEY" + ',');
			builder.append("theme");
			builder.append(" TEXT" + ',');
			builder.append("message_sound");
			builder.append(" TEXT" + ',');
			builder.append("call_sound");
			builder.append(" TEXT" + ',');
			builder.append("ringtone_sound");
			builder.append(" TEXT" + ',');
			builder.append("notify_sound").append(" TEXT");
			builder.append(");");

			db.execSQL(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			StringBuilder builder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS blocks");
			builder.append('(');
			builder.append("id").append(" INTEGER PRIMARY KEY"
					+ ',');
			builder.append("user_id" + " INTEGER" + ',');
			builder.append("name" + " TEXT" + ',');
			builder.append("avatar_small" + " TEXT" + ',');
			builder.append("is_block" + " INTEGER");
			builder.append(");");

			db.execSQL(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			StringBuilder builder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS users");
			// The users and groups definitions here must stay the same as the copies in onUpgrade.
			// Otherwise fresh installs and upgraded installs end up with different schemas.
			builder.append('(');
			builder.append("id").append(" INTEGER PRIMARY KEY"
					+ ',');
			builder.append("user_id" + " INTEGER, ");
			builder.append("full_name" + " TEXT" + ',');
			builder.append("full_name_ascii" + " TEXT" + ',');
			builder.append("avatar_small" + " TEXT" + ',');
			builder.append("sex" + " INTEGER");
			builder.append(");");

			db.execSQL(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			StringBuilder builder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS groups");
			builder.append('(');
			builder.append("id").append(" INTEGER PRIMARY KEY"
					+ ',');
			builder.append("group_id" + " INTEGER" + ',');
			builder.append("name" + " TEXT" + ',');
			builder.append("admin_id" + " TEXT" + ',');
			builder.append("avatar_small" + " TEXT" + ',');
			builder.append("str_users" + " TEXT" + ',');
			builder.append("is_member_of_group" + " INTEGER" + ',');
			builder.append("is_get_group_info" + " INTEGER");
			builder.append(");");

			db.execSQL(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Called when the database needs to be upgraded.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any database older than version 3, so version 1 or 2, gets the users and groups tables
		// added. Unlike createAllTable, nothing here catches exceptions, so a failing statement
		// propagates out of the upgrade.
		if (oldVersion < 3) {
			StringBuilder builder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS users");
			builder.append('(');
			builder.append("id").append(" INTEGER PRIMARY KEY"
					+ ',');
			builder.append("user_id" + " INTEGER, ");
			builder.append("full_name" + " TEXT" + ',');
			builder.append("full_name_ascii" + " TEXT" + ',');
			builder.append("avatar_small" + " TEXT" + ',');
			builder.append("sex" + " INTEGER");
			builder.append(");");

			db.execSQL(builder.toString());

			builder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS groups");
			builder.append('(');
			builder.append("id").append(" INTEGER PRIMARY KEY"
					+ ',');
			builder.append("group_id" + " INTEGER" + ',');
			builder.append("name" + " TEXT" + ',');
			builder.append("admin_id" + " TEXT" + ',');
			builder.append("avatar_small" + " TEXT" + ',');
			builder.append("str_users" + " TEXT" + ',');
			builder.append("is_member_of_group" + " INTEGER" + ',');
			builder.append("is_get_group_info" + " INTEGER");
			builder.append(");");

			db.execSQL(builder.toString());
		}
	}

	/**
	 * Removes every row from the four tables but keeps the tables themselves, so later inserts
	 * work without recreating anything.
	 */
	public void clearData() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM personals");
		db.execSQL("DELETE FROM blocks");
		db.execSQL("DELETE FROM users");
		db.execSQL("DELETE FROM groups");
	}

	// ============ TABLE PERSONAL ================

	public Personal getPersonalByUserId(int user_id) {
		// Returns null when no personals row has this user_id. Any text column may still come back
		// null if it was stored as null.
		SQLiteDatabase db = this.getWritableDatabase();
		Personal obj = null;
		String selectQuery = "user_id" + "=?";
				
		String[] params = { String.valueOf(user_id) };
		Cursor cursor = db.query("personals", null, selectQuery, params, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			obj = new Personal();
			obj.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
			String theme = cursor.getString(cursor.getColumnIndexOrThrow("theme"));
			obj.setTheme(theme);
			String messageSound = cursor.getString(cursor.getColumnIndexOrThrow("message_sound"));
			obj.setMessageSound(messageSound);
			String callSound = cursor.getString(cursor.getColumnIndexOrThrow("call_sound"));
			obj.setCallSound(callSound);
			String ringtoneSound = cursor.getString(cursor.getColumnIndexOrThrow("ringtone_sound"));
			obj.setRingtoneSound(ringtoneSound);
			String notifySound = cursor.getString(cursor.getColumnIndexOrThrow("notify_sound"));
			obj.setNotifySound(notifySound);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return obj;
	}

	/**
	 * Reads only the theme column of the first matching row. The result is null both when the user
	 * has no row and when the stored theme is null.
	 */
	public String getThemeByUserId(int user_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String theme = null;

		String selectQuery = "user_id" + "=?";

		String[] params = { String.valueOf(user_id) };
		Cursor cursor = db.query("personals", null, selectQuery, params, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			theme = cursor.getString(cursor.getColumnIndexOrThrow("theme"));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return theme;
	}

	/**
	 * Returns the value from SQLiteDatabase.insert, cast to int, which is -1 when the insert
	 * fails.
	 */
	public int insertPersonal(Personal obj) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user_id", obj.getUserId());
		values.put("theme", obj.getTheme());
		values.put("message_sound", obj.getMessageSound());
		values.put("call_sound", obj.getCallSound());
		values.put("ringtone_sound", obj.getRingtoneSound());
		values.put("notify_sound", obj.getNotifySound());
		long id = db.insert("personals", null, values);
		return (int) id;
	}

	/**
	 * Matches on user_id and rewrites every column, including user_id with its own value. If no
	 * row matches, nothing changes and no row is created.
	 */
	public void updatePersonal(Personal obj) {
		SQLiteDatabase db = this.getWritableDatabase();
		int id = obj.getUserId();
		String selectQuery = "user_id" + "=?";
		String[] params = { String.valueOf(id) };

		ContentValues values = new ContentValues();
		values.put("user_id", obj.getUserId());
		values.put("theme", obj.getTheme());
		values.put("message_sound", obj.getMessageSound());
		values.put("call_sound", obj.getCallSound());
		values.put("ringtone_sound", obj.getRingtoneSound());
		values.put("notify_sound", obj.getNotifySound());

		db.update("personals", values, selectQuery, params);
	}

	// ============ TABLE BLOCK ================
	public void insertOrUpdateBlock(Contact obj) {
		// Checks for an existing blocks row first, so repeated calls for one user update that row
		// instead of adding duplicates. A NullPointerException, for example from a null obj, is
		// printed and swallowed.
		try {
			Contact block = getBlockByUserId(obj.getUserId());
			if (block != null) {
				updateBlock(obj);
			} else {
				insertBlock(obj);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void insertBlock(Contact obj) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("user_id", obj.getUserId());
			// The stored name prefers the alias and falls back to the full name when the alias is
			// null or empty. For example, alias "Bo" with full name "Robert" stores "Bo".
			String fullName = obj.getAliasName();
			if (fullName == null || fullName.equals("")) {
				fullName = obj.getFullName();
			}
			values.put("name", fullName);
			// An empty or null avatar is left out, so on insert the avatar_small column stays
			// NULL.
			if (obj.getAvatarSmall() != null && !obj.getAvatarSmall().equals(""))
				values.put("avatar_small", obj.getAvatarSmall());
			values.put("is_block", obj.getBlockType());
			db.insert("blocks", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not delete the row. It keeps the row and sets is_block to Contact.TYPE_UNBLOCK, so
	 * isBlockUser then returns that type rather than -1.
	 */
	public void removeBlock(Contact child) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int id = child.getUserId();
			String selectQuery = "user_id" + "=?";
			String[] params = { String.valueOf(id) };

			ContentValues values = new ContentValues();
			values.put("user_id", child.getUserId());
			String fullName = child.getAliasName();
			if (fullName == null || fullName.equals("")) {
				fullName = child.getFullName();
			}
			values.put("name", fullName);
			// Because an empty avatar is left out of the values, the update keeps whatever
			// avatar_small the row already holds.
			if (child.getAvatarSmall() != null && !child.getAvatarSmall().equals(""))
				values.put("avatar_small", child.getAvatarSmall());
			values.put("is_block", Contact.TYPE_UNBLOCK);
			db.update("blocks", values, selectQuery, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same fields as insertBlock, but as an update keyed on user_id. A user with no row
	 * is left unchanged. Exceptions are printed and swallowed.
	 */
	public void updateBlock(Contact child) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int id = child.getUserId();
			String selectQuery = "user_id" + "=?";
			String[] params = { String.valueOf(id) };

			ContentValues values = new ContentValues();
			values.put("user_id", child.getUserId());
			String fullName = child.getAliasName();
			if (fullName == null || fullName.equals("")) {
				fullName = child.getFullName();
			}
			values.put("name", fullName);
			if (child.getAvatarSmall() != null && !child.getAvatarSmall().equals(""))
				values.put("avatar_small", child.getAvatarSmall());
			values.put("is_block", child.getBlockType());
			db.update("blocks", values, selectQuery, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored name, which may be an alias, comes back through setFullName. So a row written
	 * with alias "Bo" reads back with full name "Bo" and no alias set.
	 */
	public Contact getBlockByUserId(int user_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		Contact obj = null;
		String selectQuery =  "user_id" + "=?";
		String[] params = { String.valueOf(user_id) };
		Cursor cursor = db.query("blocks", null, selectQuery, params, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			String fullName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			String avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
			int isBlock = cursor.getInt(cursor.getColumnIndexOrThrow("is_block"));
			// The three values are copied out before this early close. The later check sees the
			// cursor already closed and skips a second close.
			if (!cursor.isClosed()) {
				cursor.close();
			}
			obj = new Contact();
			// The user id comes from the argument, not the cursor. That is equivalent because the
			// query matched on it.
			obj.setUserId(user_id);
			obj.setFullName(fullName);
			obj.setAvatarSmall(avatar);
			obj.setBlockType(isBlock);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return obj;
	}

	/**
	 * Returns -1 when the user has no blocks row. Otherwise it returns the stored block type,
	 * which can be Contact.TYPE_UNBLOCK after removeBlock.
	 */
	public int isBlockUser(int user_id) {
		int result = -1;
		Contact obj = getBlockByUserId(user_id);
		if (obj != null) {
			result = obj.getBlockType();
		}
		return result;
	}

	// ============ TABLE USERS ================

	public User getUserByUserId(int user_id) {
		User data = null;
		// Uses rawQuery with a bound parameter rather than query(). Like the other lookups, it
		// reads only the first matching row.
		String query = "SELECT * FROM users WHERE user_id = ? ";
		String[] params = { String.valueOf(user_id) };
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, params);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data = new User();
				data.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
				data.setFullname(cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
				data.setFullnameAscii(cursor.getString(cursor.getColumnIndexOrThrow("full_name_ascii")));
				data.setAvatarSmall(cursor.getString(cursor.getColumnIndexOrThrow("avatar_small")));
				data.setSex(cursor.getInt(cursor.getColumnIndexOrThrow("sex")));
				// Closes the cursor before the early return. The else branch handles closing when
				// there are no rows.
				cursor.close();
				return data;
			} else {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return null;
	}

	public void deleteUserByUserId(int user_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery =  "user_id" + " = ?";
		String[] params = { String.valueOf(user_id) };
		db.delete("users", selectQuery, params);
	}

	/**
	 * The users table has no unique constraint on user_id, so a second insert for the same user
	 * adds another row. getUserByUserId would then read only the first one.
	 */
	public void insertUser(User user) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user_id", user.getUserId());
		values.put("full_name", user.getFullname());
		values.put("full_name_ascii", user.getFullnameAscii());
		values.put("avatar_small", user.getAvatarSmall());
		values.put("sex", user.getSex());
		db.insert("users", null, values);
	}

	/**
	 * Leaves user_id out of the values because it is the match key. When no row matches, the
	 * update changes nothing, so callers must insert first.
	 */
	public void updateUser(User user) {
		SQLiteDatabase db = this.getWritableDatabase();
		int id = user.getUserId();
		String selectQuery =  "user_id" + " = ?";
		String[] params = { String.valueOf(id) };
		ContentValues values = new ContentValues();
		values.put("full_name", user.getFullname());
		values.put("full_name_ascii", user.getFullnameAscii());
		values.put("avatar_small", user.getAvatarSmall());
		values.put("sex", user.getSex());
		db.update("users", values, selectQuery, params);
	}


	// ================= TABLE GROUPS ===================

	public List<User> getAllUserByGroupId(int group_id) {
		// Builds the member list from the cached group. If the group is missing, the result is an
		// empty list.
		Group group = getGroupByGroupId(group_id);
		List<User> listUser = new ArrayList<User>();
		if (group != null) {
			listUser = group.getUsers();
		}
		// Sorts in place by full name, ignoring case and outer whitespace. Names that are null or
		// only whitespace sort before letters. For example, " bob", "Alice" and null give null,
		// "Alice", " bob", because they compare as "", "alice" and "bob".
		Collections.sort(listUser, new Comparator<User>() {
			@Override
			public int compare(User user1, User user2) {
				String name1 = user1.getFullname();
				String name2 = user2.getFullname();

				// A name made only of whitespace is not trimmed, so "  " compares as two spaces.
				// That still sorts before any letter.
				if (name1 != null && name1.trim().length() > 0) {
					name1 = name1.trim();
				}
				if (name1 == null) {
					name1 = "";
				}
				name1 = name1.toLowerCase();

				if (name2 != null && name2.trim().length() > 0) {
					name2 = name2.trim();
				}
				if (name2 == null) {
					name2 = "";
				}
				name2 = name2.toLowerCase();

				return name1.compareTo(name2);
			}
		});
		return listUser;
	}

	/**
	 * Any exception while reading the row, such as a missing column, is printed and turns the
	 * result into null. The finally block closes the cursor on every path.
	 */
	public Group getGroupByGroupId(int group_id) {
		Group data = null;

		String selectQuery =  "group_id" + " = ?";
		String[] params = { String.valueOf(group_id) };
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("groups", null, selectQuery, params, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					data = new Group();
					data.setGroupId(cursor.getInt(cursor
							.getColumnIndexOrThrow("group_id")));
					data.setGroupName(cursor.getString(cursor
							.getColumnIndexOrThrow("name")));
					// admin_id is declared TEXT but read with getInt. The same getInt read is used
					// in getAllGroupContainMe.
					data.setAdminId(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("admin_id")));
					data.setAvatarSmall(cursor.getString(cursor
							.getColumnIndexOrThrow("avatar_small")));
					data.setStringUsers(cursor.getString(cursor
							.getColumnIndexOrThrow("str_users")));
					data.setMemberOfGroup(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("is_member_of_group")));
					data.setIsGetGroupInfo(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("is_get_group_info")));
					Log.i("TAG","TESSSSSS   getGroupByGroupId: groupId="+data.getGroupId()+" isGetGroupInfo="+data.getIsGetGroupInfo());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * Deletes every row with this group_id, so duplicate rows left by repeated inserts are all
	 * removed.
	 */
	public void deleteGroupByGroupId(int group_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery =  "group_id" + " = ?";
		String[] params = { String.valueOf(group_id) };
		db.delete("groups", selectQuery , params);
	}

	/**
	 * Rewrites the group's columns from the given object but always sets is_member_of_group to
	 * Group.IS_LEAVE. getAllGroupContainMe selects only rows equal to Group.IS_MEMBER.
	 */
	public void leaveGroup(Group group) {
		SQLiteDatabase db = this.getWritableDatabase();
		int groupId = group.getGroupId();
		String selectQuery = "group_id" + " = ?";
		String[] params = { String.valueOf(groupId) };

		ContentValues values = new ContentValues();

		values.put("name", group.getGroupName());
		values.put("admin_id", group.getAdminId());
		values.put("avatar_small", group.getAvatarSmall());
		values.put("str_users", group.getStringUsers());
		values.put("is_member_of_group", Group.IS_LEAVE);
		values.put("is_get_group_info", group.getIsGetGroupInfo());
		db.update("groups", values, selectQuery, params);
	}

	/**
	 * The groups table has no unique constraint on group_id, so inserting a group that is already
	 * cached adds a second row. getGroupByGroupId reads only the first matching row.
	 */
	public void insertGroup(Group child) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("group_id", child.getGroupId());
		values.put("name", child.getGroupName());
		values.put("admin_id", child.getAdminId());
		values.put("avatar_small", child.getAvatarSmall());
		values.put("avatar_small", child.getAvatarSmall());
		values.put("str_users", child.getStringUsers());
		values.put("is_get_group_info", child.getIsGetGroupInfo());
		values.put("is_member_of_group", child.getMemberOfGroup());
		db.insert("groups", null, values);
		Log.i("TAG","TESSSSSS   insertGroup: groupId="+child.getGroupId()+" getIsGetGroupInfo="+child.getIsGetGroupInfo());
	}

	/**
	 * Matches on group_id and leaves that column unchanged. If no row exists, nothing is written,
	 * so a group must be inserted before it can be updated.
	 */
	public void updateGroup(Group child) {
		SQLiteDatabase db = this.getWritableDatabase();
		int groupId = child.getGroupId();
		String selectQuery = "group_id" + " = ?";
		String[] params = {String.valueOf(groupId)};
		ContentValues values = new ContentValues();
		values.put("name", child.getGroupName());
		values.put("admin_id", child.getAdminId());
		values.put("avatar_small", child.getAvatarSmall());
		values.put("str_users", child.getStringUsers());
		values.put("is_member_of_group", child.getMemberOfGroup());
		values.put("is_get_group_info", child.getIsGetGroupInfo());
		db.update("groups", values, selectQuery, params);
		Log.i("TAG","TESSSSSS   updateGroup: groupId="+child.getGroupId()+" getIsGetGroupInfo="+child.getIsGetGroupInfo());
	}

	/**
	 * Returns only groups whose is_member_of_group equals Group.IS_MEMBER. When no row matches,
	 * the result is an empty list, never null.
	 */
	public List<Group> getAllGroupContainMe() {
		List<Group> listGroup = new ArrayList<Group>();
		String selectQuery = "is_member_of_group" + " = ?";
		String[] params = { String.valueOf(Group.IS_MEMBER) };

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("groups", null, selectQuery, params, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The do-while loop runs only after moveToFirst succeeds, so every row in the
				// result is copied exactly once.
				do {
					Group child = new Group();
					child.setGroupId(cursor.getInt(cursor
							.getColumnIndexOrThrow("group_id")));
					child.setGroupName(cursor.getString(cursor
							.getColumnIndexOrThrow("name")));
					child.setAdminId(cursor.getInt(cursor
							.getColumnIndexOrThrow("admin_id")));
					child.setAvatarSmall(cursor.getString(cursor
							.getColumnIndexOrThrow("avatar_small")));
					child.setStringUsers(cursor.getString(cursor
							.getColumnIndexOrThrow("str_users")));
					child.setMemberOfGroup(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("is_member_of_group")));
					child.setIsGetGroupInfo(cursor
							.getInt(cursor
									.getColumnIndexOrThrow("is_get_group_info")));
					listGroup.add(child);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Orders groups by name with the same rule as member lists: null becomes empty, non-blank
		// names are trimmed, and the comparison ignores case. For example, "beta" sorts before "
		// Zeta".
		Collections.sort(listGroup, new Comparator<Group>() {
			@Override
			public int compare(Group g1, Group g2) {
				String name1 = g1.getGroupName();
				String name2 = g2.getGroupName();

				if (name1 != null && name1.trim().length() > 0) {
					name1 = name1.trim();
				}
				if (name1 == null) {
					name1 = "";
				}
				name1 = name1.toLowerCase();

				if (name2 != null && name2.trim().length() > 0) {
					name2 = name2.trim();
				}
				if (name2 == null) {
					name2 = "";
				}
				name2 = name2.toLowerCase();

				return name1.compareTo(name2);
			}
		});
		return listGroup;
	}

}
