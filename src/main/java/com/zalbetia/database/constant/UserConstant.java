/*
 * Schema for the users table: id, user_id, full name and its ASCII form, a small avatar and sex.
 */
package com.zalbetia.database.constant;

public class UserConstant {
	public static final String TABLE_NAME = "users";
	public static final String ID = "id";
    public static final String USER_ID = "user_id";
    public static final String FULL_NAME = "full_name";
    public static final String FULL_NAME_ASCII = "full_name_ascii";
    public static final String AVATAR_SMALL = "avatar_small";
    public static final String SEX = "sex";
    
	/**
	 * user_id has no unique constraint or index here, so the schema allows several rows with the
	 * same user_id, and lookups by it scan the table.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + USER_ID + " INTEGER, "
            + FULL_NAME + " TEXT,"//fullname
            + FULL_NAME_ASCII + " TEXT," //fullname ascii
            + AVATAR_SMALL + " TEXT,"
            + SEX + " INTEGER);";

    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
}
