/*
 * Schema strings for backup_con, which repeats the conversations table columns and adds login_id
 * as the final column. No index is defined, so lookups by user, group or login scan the whole
 * table.
 */
package com.zalbetia.database.constant;

public class BackupConversationConstant {
	public static final String TABLE_NAME = "backup_con";
	public static final String ID = "id";
    public static final String USER_ID = "user_id";
    public static final String GROUP_ID = "group_id";
    public static final String ROOM_ID = "room_id";
    public static final String TEXT = "content";
    public static final String DATETIME = "date_time";
    public static final String TYPE = "type";
    public static final String CHAT_TYPE = "chat_type";
    public static final String MSG_TYPE = "msg_type";
    public static final String SHORT_DATE = "short_date";
    public static final String TOTAL_UNREAD = "total_unread";
    public static final String CONVERSATION_NAME = "conversation_name";
    public static final String AVATAR = "avatar";
    public static final String STATE = "state";
    public static final String LOGIN_ID = "login_id";
    

	/**
	 * date_time and short_date are TEXT, so ordering or comparing them compares strings rather
	 * than numbers. IF NOT EXISTS makes this a no-op on an existing table, so new columns need a
	 * separate ALTER TABLE step.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + USER_ID + " INTEGER,"
            + GROUP_ID + " INTEGER,"
            + ROOM_ID + " INTEGER,"
            + TEXT + " TEXT, "
            + DATETIME + " TEXT, "
            + TYPE + " INTEGER,"
            + CHAT_TYPE + " INTEGER,"
            + MSG_TYPE + " INTEGER,"
            + SHORT_DATE + " TEXT,"
            + TOTAL_UNREAD + " INTEGER,"
            + CONVERSATION_NAME + " TEXT,"
            + AVATAR + " TEXT,"
            + STATE + " INTEGER,"
            + LOGIN_ID + " INTEGER" + ");";

    

    /**
     * Has no WHERE clause, so it clears the backup conversation rows for every login id, not only
     * the current one.
     */
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
}
