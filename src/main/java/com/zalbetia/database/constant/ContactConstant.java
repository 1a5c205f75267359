/*
 * Schema for the contacts table plus the statements that rebuild it with a new column layout. A
 * rebuild runs RENAME_TO_OLD_TABLE, then CREATE_TABLE, then INSERT_TO_NEW_TABLE_V2, then
 * DROP_OLD_TABLE. The copy reads from old_contacts into a newly created contacts table, so both
 * must exist at that point, and dropping the old table any earlier would lose its rows.
 */
package com.zalbetia.database.constant;

public class ContactConstant {
	public static final String TABLE_NAME = "contacts";
	public static final String ID = "id";
    public static final String USER_ID = "user_id";
    public static final String ALIAS_NAME = "alias_name";
    public static final String ALIAS_NAME_ASCII = "alias_name_ascii";
    public static final String FULL_NAME = "fullname";
    public static final String FULLNAME_ASCII = "fullname_ascii";
    public static final String MODIFIED = "modified";
    public static final String AVATAR_SMALL = "avatar_small";
    public static final String AVATAR = "avatar";
    public static final String SEX = "sex";
    public static final String STATUS_MESSAGE = "status_message";
    public static final String REL_TYPE = "rel_type";
    public static final String BIRTHDAY = "birthday";
    public static final String IS_NEW_FRIEND = "is_new_friend";
    public static final String USER_TYPE = "user_type";
    public static final String PHONE_NUMBER = "phone_number";
	/**
	 * phone_number is the last column and the only one missing from the copy statement below.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " 
            + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + USER_ID + " INTEGER, "
            + ALIAS_NAME + " TEXT,"//aliasname
            + ALIAS_NAME_ASCII + " TEXT,"//aliasname ascii 
            + FULL_NAME + " TEXT,"//fullname
            + FULLNAME_ASCII + " TEXT, " //fullname ascii
            + MODIFIED + " INTEGER,"
            + AVATAR_SMALL + " TEXT, "
            + AVATAR + " TEXT,"
            + SEX + " INTEGER,"
            + STATUS_MESSAGE + " TEXT,"
            + REL_TYPE + " INTEGER,"
            + BIRTHDAY + " INTEGER,"
            + IS_NEW_FRIEND + " INTEGER,"
            + USER_TYPE + " INTEGER,"
            + PHONE_NUMBER + " TEXT"
            + ")";
    
    /**
     * Indexes user_id; it has no IF NOT EXISTS, so it must run only once per database.
     */
    public static final String CREATE_CONTACT_INDEX = "CREATE INDEX contact_index ON " + TABLE_NAME + "(user_id)";
    
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
    
    public static final String OLD_TABLE = "old_contacts";
    /**
     * Must run before CREATE_TABLE, because otherwise IF NOT EXISTS would see the old table and
     * keep its layout.
     */
    public static final String RENAME_TO_OLD_TABLE = "ALTER TABLE " + TABLE_NAME + " RENAME TO " + OLD_TABLE;
    /**
     * A plain DROP TABLE fails if old_contacts is absent, so run it only after the rename and the
     * copy.
     */
    public static final String DROP_OLD_TABLE = "DROP TABLE " + OLD_TABLE;
    /**
     * Copies the fifteen shared columns by name, and phone_number is left out, so every copied row
     * gets NULL there. For example, an old row with user_id 42 arrives with the same id, user_id
     * 42 and a NULL phone_number. old_contacts must contain all fifteen listed columns or the
     * statement fails.
     */
    public static final String INSERT_TO_NEW_TABLE_V2 = "INSERT INTO " 
    + TABLE_NAME 
    + " (" 
    + ID + "," 
    + USER_ID + "," 
    + ALIAS_NAME + ","
    + ALIAS_NAME_ASCII + ","
    + FULL_NAME + ","
    + FULLNAME_ASCII + ","
    + MODIFIED + ","
    + AVATAR_SMALL + ","
    + AVATAR + ","
    + SEX + ","
    + STATUS_MESSAGE + ","
    + REL_TYPE + ","
    + BIRTHDAY + ","
    + IS_NEW_FRIEND + ","
    + USER_TYPE + ") SELECT "
    + ID + "," 
    + USER_ID + "," 
    + ALIAS_NAME + ","
    + ALIAS_NAME_ASCII + ","
    + FULL_NAME + ","
    + FULLNAME_ASCII + ","
    + MODIFIED + ","
    + AVATAR_SMALL + ","
    + AVATAR + ","
    + SEX + ","
    + STATUS_MESSAGE + ","
    + REL_TYPE + ","
    + BIRTHDAY + ","
    + IS_NEW_FRIEND + ","
    + USER_TYPE + " FROM " + OLD_TABLE;

}
