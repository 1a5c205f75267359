/*
 * Schema for the groups table: group id, name, admin, small avatar, a member string and two
 * integer flags.
 */
package com.zalbetia.database.constant;

public class GroupConstant {
	public static final String TABLE_NAME = "groups";
	public static final String ID = "id";
	public static final String GROUP_ID = "group_id";
	public static final String NAME = "name";
	public static final String ADMIN_ID = "admin_id";
	public static final String AVATAR_SMALL = "avatar_small";
	public static final String STR_USER = "str_users";
	public static final String MEMBER_OF_GROUP = "is_member_of_group";
	public static final String IS_GET_GROUP_INFO = "is_get_group_info";
	
	/**
	 * admin_id and str_users are TEXT while group_id is INTEGER, so any list of users is held as a
	 * single string.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + GROUP_ID + " INTEGER,"
            + NAME + " TEXT,"
            + ADMIN_ID + " TEXT,"
            + AVATAR_SMALL + " TEXT,"
            + STR_USER + " TEXT,"
            + MEMBER_OF_GROUP + " INTEGER,"
            + IS_GET_GROUP_INFO + " INTEGER"
            + ");";

    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
    /**
     * Removes the table itself, unlike DELETE_TABLE, so CREATE_TABLE must run again before the
     * table is used. Without IF EXISTS it fails when the table is missing.
     */
    public static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;
}
