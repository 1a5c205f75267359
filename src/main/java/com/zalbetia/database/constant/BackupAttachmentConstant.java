/*
 * Schema strings for backup_att, which has the same column set as the attachment table plus
 * login_id, with its own index on msg_id.
 */
package com.zalbetia.database.constant;

public class BackupAttachmentConstant {
	public static final String TABLE_NAME = "backup_att";
	public static final String ID = "id";
    public static final String RANGE = "range";
    public static final String FILE_SIZE = "file_size";
    public static final String MESSAGE_ID = "msg_id";
    public static final String NAME = "name";
    public static final String DURATION = "duration";
    public static final String TYPE = "type";
    /**
     * Tags each backed-up row with a login id; it is the only column the live attachment table
     * does not have.
     */
    public static final String LOGIN_ID = "login_id";
	
    
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + RANGE + " INTEGER,"
            + FILE_SIZE + " INTEGER,"
            + MESSAGE_ID + " INTEGER,"
            + DURATION + " INTEGER, "
            + TYPE + " INTEGER, "
            + NAME + " TEXT,"
            + LOGIN_ID + " INTEGER" + ");";

	/**
	 * Its name differs from the live table's index because index names must be unique within a
	 * database. It runs once only, since it has no IF NOT EXISTS.
	 */
	public static final String CREATE_ATTACH_INDEX = "CREATE INDEX backup_att_msg_index ON " + TABLE_NAME + "(msg_id)";
	
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;

}
