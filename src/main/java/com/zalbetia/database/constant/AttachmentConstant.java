/*
 * Table name, column names and SQL statements for the attachment table, plus an index on the
 * owning message id.
 */
package com.zalbetia.database.constant;

public class AttachmentConstant {
	public static final String TABLE_NAME = "attachment";
	public static final String ID = "id";
    public static final String RANGE = "range";
    public static final String FILE_SIZE = "file_size";
    public static final String MESSAGE_ID = "msg_id";
    public static final String NAME = "name";
    public static final String DURATION = "duration";
    public static final String TYPE = "type";
	
    
	/**
	 * IF NOT EXISTS leaves an existing table untouched, so changing the columns here does not
	 * alter databases that were already created.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + RANGE + " INTEGER,"
            + FILE_SIZE + " INTEGER,"
            + MESSAGE_ID + " INTEGER,"
            + DURATION + " INTEGER, "
            + TYPE + " INTEGER, "
            + NAME + " TEXT);";

	/**
	 * Has no IF NOT EXISTS, so it must run only once, after the table exists; a second run fails.
	 */
	public static final String CREATE_ATTACH_INDEX = "CREATE INDEX att_msg_index ON " + TABLE_NAME + "(msg_id)";
	
    /**
     * Removes every row but keeps the table and its index.
     */
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;

}
