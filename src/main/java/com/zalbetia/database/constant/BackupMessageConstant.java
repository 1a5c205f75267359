/*
 * Schema strings for the backup_msg table. Rows are keyed by an integer id, and a separate msg_id
 * column holds the message id. The columns cover text, state, attachment path and size, location,
 * sticker, schedule, group delivery and forwarding fields, and each row records the login_id it
 * belongs to. CREATE_TABLE is assembled from the column-name constants, and a separate statement
 * adds an index on msg_id for lookups by message.
 */
package com.zalbetia.database.constant;

public class BackupMessageConstant {
	public static final String TABLE_NAME = "backup_msg";
	public static final String ID = "id";
    public static final String MESSAGE_ID = "msg_id";
    public static final String TEXT = "content";
    public static final String STATE_DATE = "state_date";
    public static final String STATE = "state";
    public static final String TYPE = "type";
    public static final String IS_READ = "is_read";
    public static final String PATH = "attach_path";
    public static final String SHORT_DATE = "short_date";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";
    public static final String DURATION = "duration";
    public static final String STICKER_CATEGORY = "sticker_category";
    public static final String STICKER_NAME = "sticker_name";
    public static final String SCHEDULE_TIME = "schedule_time";
    public static final String SCHEDULE_TIME_TEXT = "schedule_time_text";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String FROM_USER_ID = "from_user_id";
    public static final String TO_USER_ID = "to_user_id";
    public static final String ATTACHMENT = "attachment";
    public static final String DATETIME = "date_time";
    public static final String GROUP_SEND_ID = "group_send_id";
    public static final String GROUP_DILIVERY_USERS = "group_dilivery_users";
    public static final String GROUP_FROM_ID = "group_from_id";
    public static final String CHAT_TYPE = "chat_type";
    public static final String GROUP_NUM_DILIVERY = "group_num_dilivery";
    public static final String IS_DOWNLOAD_FILE = "is_download_file";
    public static final String FILE_SIZE = "file_size";
    public static final String TEXT_ASCII = "text_ascii";
    public static final String FORWARD_FROM_ID = "forward_from_id";
    public static final String FORWARD_FROM_NAME = "forward_from_name";
    public static final String FILE_URL = "file_url";
    /**
     * Appended as the last column of CREATE_TABLE; rows from different logins share one table and
     * are told apart only by this value.
     */
    public static final String LOGIN_ID = "login_id";
    
	/**
	 * Built once from the constants above, so changing a constant's value renames the column only
	 * in databases created afterwards; IF NOT EXISTS skips a table that already exists. Latitude
	 * and longitude are stored as TEXT, so numeric comparisons on them need a cast. The attachment
	 * column is INTEGER, while the attachment path lives separately in attach_path.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + MESSAGE_ID + " INTEGER, "
            + CONVERSATION_ID + " INTEGER,"
            + FROM_USER_ID + " INTEGER,"
            + TO_USER_ID + " INTEGER,"
            + ATTACHMENT + " INTEGER, "
            + DATETIME + " TEXT, "
            + STATE_DATE + " TEXT, "
            + TEXT + " TEXT, "
            + STATE + " INTEGER,"
            + TYPE + " INTEGER,"
            + IS_READ + " INTEGER,"
            + PATH + " TEXT, "
            + SHORT_DATE + " TEXT, "
            + LATITUDE + " TEXT,"
            + LONGITUDE + " TEXT,"
            + ADDRESS + " TEXT,"
            + DURATION + " INTEGER,"
            + STICKER_CATEGORY + " INTEGER,"
            + STICKER_NAME + " NAME,"
            + SCHEDULE_TIME + " INTEGER, "
            + SCHEDULE_TIME_TEXT + " TEXT, "
            + GROUP_SEND_ID + " TEXT,"
            + GROUP_DILIVERY_USERS + " TEXT,"
            + GROUP_FROM_ID + " INTEGER,"
            + CHAT_TYPE + " INTEGER,"
            + GROUP_NUM_DILIVERY + " INTEGER,"
            + IS_DOWNLOAD_FILE + " INTEGER,"
            + FILE_SIZE + " INTEGER,"
            + TEXT_ASCII + " TEXT,"
            + FORWARD_FROM_ID + " INTEGER,"
            + FORWARD_FROM_NAME + " TEXT, "
            + FILE_URL + " TEXT,"
            + LOGIN_ID + " INTEGER" + ");";
	
    /**
     * Has no IF NOT EXISTS, so running it again on the same database raises an error; it belongs
     * with the one-time table creation.
     */
    public static final String CREATE_MSG_ID_INDEX = "CREATE INDEX msg_id_index ON " + TABLE_NAME + "(msg_id)";

    /**
     * Deletes every row for all logins and leaves the schema and the msg_id index in place.
     */
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
}
