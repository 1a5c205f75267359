/*
 * Keeps the app's messaging data in one SQLite file: it creates every table and index on first
 * open or upgrade, hands contact and conversation work to data sources built on this helper's
 * connections, and reads and writes message and attachment rows itself. Message lookups go through
 * two private query helpers that both order by row id descending, one limited to a single row and
 * one to a page, and both map rows through readMessage. Most single-message updates go through
 * updateMessage, keyed on the row id, while the read-all, cancel-by-msg-id and bulk delete methods
 * match on msg_id and user id columns instead. An attachment is saved first, and updateMessageId
 * later writes the id of the message it belongs to.
 */
package com.zalbetia.database.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.database.constant.AttachmentConstant;
import com.zalbetia.database.constant.BackupAttachmentConstant;
import com.zalbetia.database.constant.BackupConversationConstant;
import com.zalbetia.database.constant.BackupMessageConstant;
import com.zalbetia.database.constant.ContactConstant;
import com.zalbetia.database.constant.ContactDeviceConstant;
import com.zalbetia.database.constant.ConversationConstant;
import com.zalbetia.database.datasource.ContactDataSource;
import com.zalbetia.database.datasource.ConversationDataSource;
import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages, attachments, conversations and contacts. The contact and conversation tables are
 * handled by ContactDataSource and ConversationDataSource; the messages and attachment tables
 * here.
 */
public class MessageHandler extends SQLiteOpenHelper {
	/**
	 * File name handed to SQLiteOpenHelper; changing it opens a different, empty database instead
	 * of the existing one.
	 */
	private static final String DATABASE_NAME = "messageDatabase.db";
	// Version 2 added phone_number to contacts (ContactConstant).
	private static final int DATABASE_VERSION = 2;

	/**
	 * Rows per page of a chat screen.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * The messages table: the columns of backup_msg without login_id.
	 */
	private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS messages("
			+ "id INTEGER PRIMARY KEY,"
			+ "msg_id INTEGER, "
			+ "conversation_id INTEGER,"
			+ "from_user_id INTEGER,"
			+ "to_user_id INTEGER,"
			+ "attachment INTEGER, "
			+ "date_time TEXT, "
			+ "state_date TEXT, "
			+ "content TEXT, "
			+ "state INTEGER,"
			+ "type INTEGER,"
			+ "is_read INTEGER,"
			+ "attach_path TEXT, "
			+ "short_date TEXT, "
			+ "latitude TEXT,"
			+ "longitude TEXT,"
			+ "address TEXT,"
			+ "duration INTEGER,"
			+ "sticker_category INTEGER,"
			+ "sticker_name TEXT,"
			+ "schedule_time INTEGER, "
			+ "schedule_time_text TEXT, "
			+ "group_send_id TEXT,"
			+ "group_dilivery_users TEXT,"
			+ "group_from_id INTEGER,"
			+ "chat_type INTEGER,"
			+ "group_num_dilivery INTEGER,"
			+ "is_download_file INTEGER,"
			+ "file_size INTEGER,"
			+ "text_ascii TEXT,"
			+ "forward_from_id INTEGER,"
			+ "forward_from_name TEXT, "
			+ "file_url TEXT);";

	/**
	 * Has no IF NOT EXISTS, so it only succeeds when the index is absent. It serves the msg_id
	 * lookups such as isMessageExist and getMessageByMsgId.
	 */
	private static final String CREATE_MESSAGE_INDEX = "CREATE INDEX message_msg_id_index ON messages(msg_id)";

	/**
	 * Needed later by the data source getInstance calls and by updateMessageCancel to load the
	 * deleted-message string resource.
	 */
	private Context context;

	public MessageHandler(Context context) {
		// The helper opens nothing here; the file is created or upgraded on the first
		// getWritableDatabase or getReadableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh file runs the same statement list that onUpgrade runs after its migration, so
		// both paths end with the same set of tables.
		createAllTable(db);
	}

	/**
	 * Each statement runs in its own try block, so one failure (an index that already exists) is
	 * only printed and the rest still run.
	 */
	public void createAllTable(SQLiteDatabase db) {
		// Each table comes before its own index, because an index on a missing table fails and
		// would only be printed. Each entry must be a single statement, since execSQL runs only
		// one.
		String[] statements = { ContactConstant.CREATE_TABLE, ContactConstant.CREATE_CONTACT_INDEX,
				ContactDeviceConstant.CREATE_TABLE,
				ConversationConstant.CREATE_TABLE, ConversationConstant.CREATE_CONVERSATION_INDEX,
				AttachmentConstant.CREATE_TABLE, AttachmentConstant.CREATE_ATTACH_INDEX,
				CREATE_MESSAGE_TABLE, CREATE_MESSAGE_INDEX,
				BackupConversationConstant.CREATE_TABLE,
				BackupMessageConstant.CREATE_TABLE, BackupMessageConstant.CREATE_MSG_ID_INDEX,
				BackupAttachmentConstant.CREATE_TABLE, BackupAttachmentConstant.CREATE_ATTACH_INDEX };
		for (String sql : statements) {
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only files older than version 2 rebuild contacts. The order matters: the rename frees
		// the table name, CREATE_TABLE builds the new layout, the insert copies the old rows and
		// the drop removes the copy. These calls have no try block, so an exception here leaves
		// onUpgrade, and the helper does not record the new version.
		if (oldVersion < 2) {
			// contacts gets the phone_number column; old rows keep everything else.
			db.execSQL(ContactConstant.RENAME_TO_OLD_TABLE);
			db.execSQL(ContactConstant.CREATE_TABLE);
			db.execSQL(ContactConstant.INSERT_TO_NEW_TABLE_V2);
			db.execSQL(ContactConstant.DROP_OLD_TABLE);
		}
		// Runs after the migration so that any table or index an older file lacks is created; a
		// statement that fails is caught and the rest still run.
		createAllTable(db);
	}

	private ContactDataSource contactDataSource() {
		// Both connections are fetched on each call and passed to getInstance, so every contact
		// method needs the database to open successfully.
		return ContactDataSource.getInstance(context, getWritableDatabase(), getReadableDatabase());
	}

	private ConversationDataSource conversationDataSource() {
		return ConversationDataSource.getInstance(context, getWritableDatabase(), getReadableDatabase());
	}

	// ============ TABLE CONTACTS ================

	public void saveContact(Contact contact) {
		// The contact methods below only forward to ContactDataSource, so their queries and return
		// values are defined there.
		contactDataSource().saveContact(contact);
	}

	public Contact getContactByUserId(int userId) {
		return contactDataSource().getContactByUserId(userId);
	}

	public void updateContact(Contact contact) {
		contactDataSource().updateContact(contact);
	}

	public int updateNewFriend(int userId, int isNewFriend) {
		return contactDataSource().updateNewFriend(userId, isNewFriend);
	}

	public List<Contact> getAllFriends(int myId) {
		return contactDataSource().getAllFriends(myId);
	}

	public List<Contact> getAllFriendsHavePhoneNumber(int myId) {
		return contactDataSource().getAllFriendsHavePhoneNumber(myId);
	}

	public void deleteContactByUserId(int userId) {
		contactDataSource().deleteContactByUserId(userId);
	}

	// ============ TABLE CONVERSATIONS ================

	public int saveConversation(Conversation conversation) {
		// Conversation methods forward to ConversationDataSource in the same way.
		return conversationDataSource().saveConversation(conversation);
	}

	public void updateConversation(Conversation conversation) {
		conversationDataSource().updateConversation(conversation);
	}

	public int updateConversationState(Conversation conversation) {
		return conversationDataSource().updateConversationState(conversation);
	}

	public void updateConversationRead(int userId) {
		conversationDataSource().updateConversationRead(userId);
	}

	public int updateConversationCancel(Conversation conversation) {
		return conversationDataSource().updateConversationCancel(conversation);
	}

	public Conversation getConversationByUserId(int userId) {
		return conversationDataSource().getConversationByUserId(userId);
	}

	public void deleteConversation(int id) {
		conversationDataSource().deleteConversation(id);
	}

	public void deleteConversationByUserId(int userId) {
		conversationDataSource().deleteConversationByUserId(userId);
	}

	/**
	 * All conversations, newest first.
	 */
	public List<Conversation> getListChat() {
		return conversationDataSource().getAllConversation();
	}

	// ============ TABLE MESSAGES ================

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public int insertMessage(IMMessage message) {
		// The id column is not put, so SQLite assigns it as the rowid; columns not listed are
		// stored with their defaults.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("msg_id", message.getMsgId());
		values.put("conversation_id", message.getConversationId());
		values.put("from_user_id", message.getFromUserId());
		values.put("to_user_id", message.getToUserId());
		values.put("attachment", message.getAttachment());
		values.put("date_time", message.getDatetime());
		values.put("content", message.getText());
		values.put("state", message.getState());
		values.put("type", message.getType());
		values.put("is_read", message.getIsRead());
		values.put("attach_path", message.getPath());
		values.put("short_date", message.getShortDate());
		values.put("latitude", message.getLatitude());
		values.put("longitude", message.getLongitude());
		values.put("address", message.getAddress());
		values.put("duration", message.getDuration());
		values.put("sticker_category", message.getStickerCategory());
		values.put("sticker_name", message.getStickerName());
		values.put("schedule_time", message.getScheduleTime());
		values.put("schedule_time_text", message.getStrScheduleTime());
		values.put("group_dilivery_users", message.getGroupDiliveryId());
		values.put("group_from_id", message.getGroupFromId());
		values.put("chat_type", message.getChatType());
		values.put("group_num_dilivery", message.getGroupNumDilivery());
		values.put("is_download_file", message.getIsDownloadFile());
		values.put("file_size", message.getFileSize());
		values.put("forward_from_id", message.getForwardFromId());
		values.put("forward_from_name", message.getForwardFromName());
		values.put("file_url", message.getFileUrl());
		long id = db.insert("messages", null, values);
		// insert returns a long rowid, or -1 on failure, which the cast keeps as -1. A rowid above
		// Integer.MAX_VALUE would wrap to a negative int.
		return (int) id;
	}

	/**
	 * Every column is looked up by name with getColumnIndexOrThrow, so the cursor must hold all of
	 * them. Both query helpers pass a null projection, which selects every column.
	 */
	private IMMessage readMessage(Cursor cursor) {
		IMMessage message = new IMMessage();
		message.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		message.setMsgId(cursor.getInt(cursor.getColumnIndexOrThrow("msg_id")));
		message.setConversationId(cursor.getInt(cursor.getColumnIndexOrThrow("conversation_id")));
		message.setFromUserId(cursor.getInt(cursor.getColumnIndexOrThrow("from_user_id")));
		message.setToUserId(cursor.getInt(cursor.getColumnIndexOrThrow("to_user_id")));
		message.setAttachment(cursor.getInt(cursor.getColumnIndexOrThrow("attachment")));
		message.setDatetime(cursor.getString(cursor.getColumnIndexOrThrow("date_time")));
		message.setText(cursor.getString(cursor.getColumnIndexOrThrow("content")));
		message.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
		message.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		message.setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow("is_read")));
		message.setPath(cursor.getString(cursor.getColumnIndexOrThrow("attach_path")));
		message.setShortDate(cursor.getString(cursor.getColumnIndexOrThrow("short_date")));
		message.setLatitude(cursor.getString(cursor.getColumnIndexOrThrow("latitude")));
		message.setLongitude(cursor.getString(cursor.getColumnIndexOrThrow("longitude")));
		message.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
		message.setDuration(cursor.getFloat(cursor.getColumnIndexOrThrow("duration")));
		message.setStickerCategory(cursor.getInt(cursor.getColumnIndexOrThrow("sticker_category")));
		message.setStickerName(cursor.getString(cursor.getColumnIndexOrThrow("sticker_name")));
		message.setScheduleTime(cursor.getLong(cursor.getColumnIndexOrThrow("schedule_time")));
		message.setStrScheduleTime(cursor.getString(cursor.getColumnIndexOrThrow("schedule_time_text")));
		message.setGroupDiliveryId(cursor.getString(cursor.getColumnIndexOrThrow("group_dilivery_users")));
		message.setGroupFromId(cursor.getInt(cursor.getColumnIndexOrThrow("group_from_id")));
		message.setChatType(cursor.getInt(cursor.getColumnIndexOrThrow("chat_type")));
		message.setGroupNumDilivery(cursor.getInt(cursor.getColumnIndexOrThrow("group_num_dilivery")));
		message.setIsDownloadFile(cursor.getInt(cursor.getColumnIndexOrThrow("is_download_file")));
		message.setFileSize(cursor.getInt(cursor.getColumnIndexOrThrow("file_size")));
		message.setForwardFromId(cursor.getInt(cursor.getColumnIndexOrThrow("forward_from_id")));
		message.setForwardFromName(cursor.getString(cursor.getColumnIndexOrThrow("forward_from_name")));
		message.setFileUrl(cursor.getString(cursor.getColumnIndexOrThrow("file_url")));
		return message;
	}

	/**
	 * The newest matching row, or null.
	 */
	private IMMessage getMessage(String selection, String[] params) {
		IMMessage message = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// Ordering by id DESC with a limit of "1" returns the most recent insert among the
		// matches. For example, two rows with msg_id 7 and ids 12 and 40 give the row with id 40.
		Cursor cursor = db.query("messages", null, selection, params, null, null, "id DESC", "1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				message = readMessage(cursor);
			}
			// The cursor is closed whether or not a row was found; an empty result leaves message
			// null.
			cursor.close();
		}
		return message;
	}

	private List<IMMessage> getMessageList(String selection, String[] params) {
		List<IMMessage> messages = new ArrayList<IMMessage>();
		SQLiteDatabase db = this.getWritableDatabase();
		// The limit caps each call at PAGE_SIZE rows. With 45 matching rows of ids 1 to 45, the
		// list holds ids 45 down to 26.
		Cursor cursor = db.query("messages", null, selection, params, null, null, "id DESC",
				String.valueOf(PAGE_SIZE));
		if (cursor != null) {
			// moveToFirst is false on an empty result, so the loop never calls readMessage on an
			// invalid position and the list stays empty.
			if (cursor.moveToFirst()) {
				do {
					messages.add(readMessage(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return messages;
	}

	/**
	 * True when a message with this msg id from this sender (a user, or the group for group
	 * messages) is already stored.
	 */
	public boolean isMessageExist(String msgId, String fromUserId) {
		// Both arguments are bound as text; SQLite compares them with the INTEGER columns after
		// numeric conversion, so "12" matches 12.
		return getMessage("msg_id = ? AND from_user_id = ?", new String[] { msgId, fromUserId }) != null;
	}

	public IMMessage getMessageById(String id) {
		return getMessage("id = ?", new String[] { id });
	}

	public IMMessage getMessageByMsgId(int msgId) {
		return getMessage("msg_id = ?", new String[] { String.valueOf(msgId) });
	}

	public IMMessage getMessageByMsgId(int msgId, int toUserId) {
		return getMessage("msg_id = ? AND to_user_id = ?",
				new String[] { String.valueOf(msgId), String.valueOf(toUserId) });
	}

	/**
	 * A message sent by fromUserId (the caller passes its own id).
	 */
	public IMMessage getSendMessageByMsgId(int msgId, int fromUserId) {
		return getMessage("msg_id = ? AND from_user_id = ?",
				new String[] { String.valueOf(msgId), String.valueOf(fromUserId) });
	}

	/**
	 * A message received from fromUserId (or from the group).
	 */
	public IMMessage getMessageFromByMsgId(int msgId, int fromUserId) {
		return getMessage("msg_id = ? AND from_user_id = ?",
				new String[] { String.valueOf(msgId), String.valueOf(fromUserId) });
	}

	/**
	 * The newest page of the chat with a user or a group, newest first.
	 */
	public List<IMMessage> getMessagesByUserId(int userId) {
		String id = String.valueOf(userId);
		// The OR takes both directions of the chat: rows the user sent and rows addressed to the
		// user.
		return getMessageList("from_user_id = ? OR to_user_id = ?", new String[] { id, id });
	}

	/**
	 * The page before the row beforeId in a conversation, newest first.
	 */
	public List<IMMessage> getMessages(int conversationId, int beforeId) {
		// id < beforeId makes pages follow on from each other. With ids 1 to 50 in the
		// conversation and beforeId 31, the page holds ids 30 down to 11; passing 11 next returns
		// 10 down to 1.
		return getMessageList("conversation_id = ? AND id < ?",
				new String[] { String.valueOf(conversationId), String.valueOf(beforeId) });
	}

	public int getTotalUnreadByUserId(int userId) {
		int total = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		// COUNT(*) always yields one row, so an empty match gives 0. Only rows received from
		// userId with is_read exactly 0 are counted; a NULL is_read is not.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM messages WHERE from_user_id = ? AND is_read = 0",
				new String[] { String.valueOf(userId) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				total = cursor.getInt(0);
			}
			cursor.close();
		}
		return total;
	}

	private void updateMessage(int id, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The number of updated rows is ignored, so an id with no row changes nothing and raises
		// nothing.
		db.update("messages", values, "id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Writes the state with the date and time (a scheduled message gets its send time) and the
	 * group delivery list.
	 */
	public void updateMessageState(IMMessage message) {
		ContentValues values = new ContentValues();
		// Only these five columns change; content, type and the other columns keep their stored
		// values.
		values.put("state", message.getState());
		values.put("short_date", message.getShortDate());
		values.put("date_time", message.getDatetime());
		values.put("group_dilivery_users", message.getGroupDiliveryId());
		values.put("group_num_dilivery", message.getGroupNumDilivery());
		updateMessage(message.getId(), values);
	}

	public void updateMessageRead(IMMessage message) {
		ContentValues values = new ContentValues();
		// Sets only the flag that getTotalUnreadByUserId tests, so the row stops being counted.
		values.put("is_read", 1);
		updateMessage(message.getId(), values);
	}

	public void updateAllMessagesRead(int userId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_read", 1);
		// Matches the same from_user_id set that getTotalUnreadByUserId counts, so afterwards that
		// count is 0 for this user.
		db.update("messages", values, "from_user_id = ?", new String[] { String.valueOf(userId) });
	}

	public void updateConversationId(IMMessage message) {
		ContentValues values = new ContentValues();
		// Lets a message stored before its conversation row existed be moved to that conversation,
		// which getMessages filters on.
		values.put("conversation_id", message.getConversationId());
		updateMessage(message.getId(), values);
	}

	public void updateCall(IMMessage message) {
		ContentValues values = new ContentValues();
		// Overwrites text, state and read flag together, so the caller must have all three set on
		// the message.
		values.put("content", message.getText());
		values.put("state", message.getState());
		values.put("is_read", message.getIsRead());
		updateMessage(message.getId(), values);
	}

	/**
	 * Cancels my sent message with this msg id: it becomes a deleted text, state -2.
	 */
	public void updateMessageCancel(int msgId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// All rows with this msg_id sent by Common.userId are changed, not only the newest.
		values.put("type", 1);
		values.put("state", -2);
		// The text comes from a string resource, so it is stored in the language active when the
		// cancel happens.
		values.put("content", context.getString(R.string.msg_deleted_text));
		db.update("messages", values, "msg_id = ? AND from_user_id = ?",
				new String[] { String.valueOf(msgId), String.valueOf(Common.userId) });
	}

	public void updateMessageCancel(IMMessage message) {
		ContentValues values = new ContentValues();
		// Unlike the msg id overload, this keeps the caller's type and text and forces only the
		// state to -2.
		values.put("type", message.getType());
		values.put("content", message.getText());
		values.put("state", -2);
		updateMessage(message.getId(), values);
	}

	public void updateMessageDownloadState(IMMessage message) {
		ContentValues values = new ContentValues();
		// Writes only the download flag; the path and file URL are left as stored.
		values.put("is_download_file", message.getIsDownloadFile());
		updateMessage(message.getId(), values);
	}

	public void updateMessageFileUrl(IMMessage message) {
		ContentValues values = new ContentValues();
		values.put("file_url", message.getFileUrl());
		updateMessage(message.getId(), values);
	}

	public void deleteMessage(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by row id only; attachment rows are left as they are.
		db.delete("messages", "id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteMessageByMsgId(int toUserId, int msgId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches the recipient and msg_id, so this removes rows addressed to toUserId, not rows
		// that user sent.
		db.delete("messages", "to_user_id = ? AND msg_id = ?",
				new String[] { String.valueOf(toUserId), String.valueOf(msgId) });
	}

	/**
	 * Deletes every message of the chat with a user or a group.
	 */
	public void clearMessagesByUserId(int userId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String id = String.valueOf(userId);
		// Uses the same OR condition as getMessagesByUserId, so afterwards that method returns an
		// empty list for this user.
		db.delete("messages", "from_user_id = ? OR to_user_id = ?", new String[] { id, id });
	}

	// ============ TABLE ATTACHMENT ================

	/**
	 * Returns the new row id and keeps it in the attachment, for updateMessageId.
	 */
	public int saveAttachment(Attachment attachment) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("file_size", attachment.getFileSize());
		values.put("msg_id", attachment.getMessageId());
		values.put("name", attachment.getName());
		values.put("type", attachment.getType());
		// A failed insert gives -1, which is also stored on the attachment; updateMessageId with
		// that id then matches no row.
		int id = (int) db.insert("attachment", null, values);
		attachment.setId(id);
		return id;
	}

	/**
	 * Links the attachment to its message (the message row id).
	 */
	public void updateMessageId(Attachment attachment) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("msg_id", attachment.getMessageId());
		// Matches on the attachment's own row id, so saveAttachment must have run first to set it;
		// msg_id is the only column written.
		db.update("attachment", values, "id = ?", new String[] { String.valueOf(attachment.getId()) });
	}

	public void deleteAttachment(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only the attachment row; any message that points to it keeps its attachment
		// value.
		db.delete("attachment", "id = ?", new String[] { String.valueOf(id) });
	}
}
