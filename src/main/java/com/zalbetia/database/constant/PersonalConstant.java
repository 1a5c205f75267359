/*
 * Schema for per-user settings in personals: a theme and four sound values, keyed by user_id.
 */
package com.zalbetia.database.constant;

public class PersonalConstant {
	public static final String TABLE_NAME = "personals";
	public static final String USER_ID = "user_id";
    public static final String THEME = "theme";
    public static final String MESSAGE_SOUND = "message_sound";
    public static final String CALL_SOUND = "call_sound";
    public static final String RINGTONE_SOUND = "ringtone_sound";
    public static final String NOTIFY_SOUND = "notify_sound";

	/**
	 * user_id is the primary key, so each user id has at most one row; inserting a second row with
	 * the same id fails unless the insert replaces it.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ USER_ID + " INTERGER PRIMARY KEY,"
            + THEME + " TEXT,"
            + MESSAGE_SOUND + " TEXT,"
            + CALL_SOUND + " TEXT,"
            + RINGTONE_SOUND + " TEXT,"
            + NOTIFY_SOUND + " TEXT" + ");";

    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;

}
