/*
 * Schema for contact_devices, which pairs a phone number with a display name, both stored as TEXT.
 */
package com.zalbetia.database.constant;

public class ContactDeviceConstant {
	public static final String TABLE_NAME = "contact_devices";
	public static final String ID = "id";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String DISPLAY_NAME = "display_name";
    
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY,"
            + PHONE_NUMBER + " TEXT,"
            + DISPLAY_NAME + " TEXT);";

    /**
     * Removes all rows but keeps the table for reuse.
     */
    public static final String DELETE_TABLE = "DELETE FROM " + TABLE_NAME;
}
