/*
 * Column names and schema for the blocks table, which lists users with a name, a small avatar and
 * a block flag.
 */
package com.zalbetia.database.constant;

public class BlockConstant {
	public static final String TABLE_NAME = "blocks";
	public static final String ID = "id";
	public static final String USER_ID = "user_id";
	public static final String NAME = "name";
	public static final String AVATAR_SMALL = "avatar_small";
	/**
	 * The constant's Java name differs from its column name, is_block; build SQL from the constant
	 * so the two stay matched.
	 */
	public static final String BLOCK_TYPE = "is_block";
	
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + USER_ID + " INTEGER," + NAME + " TEXT,"
            + AVATAR_SMALL + " TEXT,"
            + BLOCK_TYPE + " INTEGER" + ");";

    /**
     * Empties the table without dropping it.
     */
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
}
