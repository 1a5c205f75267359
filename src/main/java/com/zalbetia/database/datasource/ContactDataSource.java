/*
 * Stores and reads contact rows in the SQLite contacts table, turning each row into a Contact and
 * back. getInstance hands out one shared instance built from the first Context and database
 * handles it receives, and later calls ignore their arguments. Writes build ContentValues keyed by
 * column name. Reads go through the writeDatabase handle and take fields by position, in the order
 * id, user_id, alias_name, alias_name_ascii, fullname, fullname_ascii, modified, avatar_small,
 * avatar, sex, status_message, rel_type, birthday, is_new_friend, user_type, phone_number, so
 * reordering the table's columns breaks every mapper. Contacts are matched by user_id, not by row
 * id.
 */
package com.zalbetia.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalbetia.database.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactDataSource {
    private Context context;
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;

    /**
     * Shared instance; volatile so that the unlocked null check in getInstance sees a fully built
     * object published by another thread.
     */
    private static volatile ContactDataSource contactDataSource;

    public ContactDataSource(Context context, SQLiteDatabase writeDatabase, SQLiteDatabase readDatabase){
        this.context = context;
        this.writeDatabase = writeDatabase;
        this.readDatabase = readDatabase;
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. The arguments are
     * used only on the call that creates the instance.
     */
    public static ContactDataSource getInstance(Context context, SQLiteDatabase writeDatabase, SQLiteDatabase readDatabase){
        if(contactDataSource == null){
            synchronized (ConversationDataSource.class){
                if(contactDataSource == null){
                    contactDataSource = new ContactDataSource(context, writeDatabase, readDatabase);
                }
            }
        }

        return contactDataSource;
    }

    /**
     * Inserts a new row without an id column, so the table assigns one. The row id returned by
     * insert is not passed back to the caller.
     */
    public void saveContact(Contact contact){
        ContentValues cv = new ContentValues();
        cv.put("user_id", contact.getUserId());
        cv.put("alias_name", contact.getAliasName());
        cv.put("alias_name_ascii", contact.getAliasNameAscii());
        cv.put("fullname", contact.getFullName());
        cv.put("fullname_ascii", contact.getFullnameAscii());
        cv.put("modified", contact.getModified());
        cv.put("avatar_small", contact.getAvatarSmall());
        cv.put("avatar", contact.getAvatar());
        cv.put("sex", contact.getSex());
        cv.put("status_message", contact.getStatusMessage());
        cv.put("rel_type", contact.getRel());
        cv.put("birthday", contact.getBirthday());
        cv.put("is_new_friend", contact.getIsNewFriend());
        cv.put("user_type", contact.getUserType());
        cv.put("phone_number", contact.getPhoneNumber());

        writeDatabase.insert("contacts", null, cv);
    }

    /**
     * Returns the first row whose user_id equals id. Returns null when no row matches or the
     * cursor is null. The cursor is closed on both paths before returning.
     */
    public Contact getContactByUserId(int id){
        Contact c = null;

        String selection = "user_id = ?";
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cursor = writeDatabase.query("contacts", null, selection, selectionArgs, null, null, null);

        if((cursor != null) && (cursor.moveToFirst())){
            c = new Contact();
            c.setId(cursor.getInt(0));
            c.setUserId(cursor.getInt(1));
            c.setAliasName(cursor.getString(2));
            c.setAliasNameAscii(cursor.getString(3));
            c.setFullName(cursor.getString(4));
            c.setFullnameAscii(cursor.getString(5));
            c.setModified(cursor.getInt(6));
            c.setAvatarSmall(cursor.getString(7));
            c.setAvatar(cursor.getString(8));
            c.setSex(cursor.getInt(9));
            c.setStatusMessage(cursor.getString(10));
            c.setRel(cursor.getInt(11));
            c.setBirthday(cursor.getInt(12));
            c.setIsNewFriend(cursor.getInt(13));
            c.setUserType(cursor.getInt(14));
            c.setPhoneNumber(cursor.getString(15));

        }

        if((cursor != null) && (!cursor.isClosed())){
            cursor.close();
        }

        return c;
    }

    /**
     * Overwrites every column except id and user_id on rows whose user_id matches the contact's.
     * If no row matches, nothing is written and no row is created.
     */
    public void updateContact(Contact contact){
        int id = contact.getUserId();

        String selection = "user_id = ?";
        String[] selectionArgs = {String.valueOf(id)};

        ContentValues cv = new ContentValues();
        cv.put("alias_name", contact.getAliasName());
        cv.put("alias_name_ascii", contact.getAliasNameAscii());
        cv.put("fullname", contact.getFullName());
        cv.put("fullname_ascii", contact.getFullnameAscii());
        cv.put("modified", contact.getModified());
        cv.put("avatar_small", contact.getAvatarSmall());
        cv.put("avatar", contact.getAvatar());
        cv.put("sex", contact.getSex());
        cv.put("status_message", contact.getStatusMessage());
        cv.put("rel_type", contact.getRel());
        cv.put("birthday", contact.getBirthday());
        cv.put("is_new_friend", contact.getIsNewFriend());
        cv.put("user_type", contact.getUserType());
        cv.put("phone_number", contact.getPhoneNumber());

        writeDatabase.update("contacts", cv, selection, selectionArgs);
    }

    /**
     * Sets only is_new_friend and returns the number of rows changed, which is 0 when no contact
     * has that user_id.
     */
    public int updateNewFriend(int userId, int isNewFriend){
        ContentValues cv = new ContentValues();
        cv.put("is_new_friend", isNewFriend);

        return writeDatabase.update("contacts", cv, "user_id = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * Loads every contact whose user_id differs from id and sorts them in memory by display name.
     * An empty table gives an empty list, never null.
     */
    public List<Contact> getAllFriends(int id){
        List<Contact> lstContacts = new ArrayList<>();

        String query = "SELECT * FROM contacts WHERE user_id <> ? ";
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cursor = writeDatabase.rawQuery(query, selectionArgs);
        if(cursor != null){
            if(cursor.moveToFirst()) {

                do {
                    Contact c = new Contact();
                    c.setId(cursor.getInt(0));
                    c.setUserId(cursor.getInt(1));
                    c.setAliasName(cursor.getString(2));
                    c.setAliasNameAscii(cursor.getString(3));
                    c.setFullName(cursor.getString(4));
                    c.setFullnameAscii(cursor.getString(5));
                    c.setModified(cursor.getInt(6));
                    c.setAvatarSmall(cursor.getString(7));
                    c.setAvatar(cursor.getString(8));
                    c.setSex(cursor.getInt(9));
                    c.setStatusMessage(cursor.getString(10));
                    c.setRel(cursor.getInt(11));
                    c.setBirthday(cursor.getInt(12));
                    c.setIsNewFriend(cursor.getInt(13));
                    c.setUserType(cursor.getInt(14));
                    c.setPhoneNumber(cursor.getString(15));

                    lstContacts.add(c);

                } while (cursor.moveToNext());
            }

            if((cursor != null) && (!cursor.isClosed())){
                cursor.close();
            }
        }

        //sort contacts by name
        Collections.sort(lstContacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        // Each side picks its key in this order: the trimmed alias if it is not
                        // blank, else the trimmed ASCII full name if it is not blank, else the raw
                        // full name. Null becomes empty, which compares lowest. Example: alias "
                        // Bob " gives "bob", and a contact with a blank alias and ASCII name
                        // "Alice" gives "alice", so Alice comes first.
                        String nameLhs = "", nameRhs = "";


                        if ((lhs.getAliasName() != null) && (lhs.getAliasName().trim().length() > 0)){
                            nameLhs = lhs.getAliasName().trim();
                        }
                        else if( (lhs.getFullnameAscii() != null) && (lhs.getFullnameAscii().trim().length() > 0) ){
                            nameLhs = lhs.getFullnameAscii().trim();
                        }
                        else{
                            nameLhs = lhs.getFullName();
                        }

                        if(nameLhs == null){
                            nameLhs = "";
                        }
                        // Lowercasing uses the default locale. compareTo then orders by UTF-16
                        // code units, so a key starting with "é" sorts after one starting with
                        // "z".
                        nameLhs = nameLhs.toLowerCase();


                        if ((rhs.getAliasName() != null) && (rhs.getAliasName().trim().length() > 0)){
                            nameRhs = rhs.getAliasName().trim();
                        }
                        else if( (rhs.getFullnameAscii() != null) && (rhs.getFullnameAscii().trim().length() > 0) ){
                            nameRhs = rhs.getFullnameAscii().trim();
                        }
                        else{
                            nameRhs = rhs.getFullName();
                        }

                        if(nameRhs == null){
                            nameRhs = "";
                        }
                        nameRhs = nameRhs.toLowerCase();

                        return nameLhs.compareTo(nameRhs);
                    }
        });

        return lstContacts;
    }

    /**
     * Runs the same query as getAllFriends but fills in only the phone number of each Contact.
     * Every row other than id yields one entry, including rows whose phone_number is null. The
     * list stays in query order, unsorted.
     */
    public List<Contact> getAllFriendsHavePhoneNumber(int id){
        List<Contact> lstContacts = new ArrayList<>();

        String query = "SELECT * FROM contacts WHERE user_id <> ? ";
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cursor = writeDatabase.rawQuery(query, selectionArgs);
        if(cursor != null){
            if(cursor.moveToFirst()) {

                do {
                    Contact c = new Contact();
                    c.setPhoneNumber(cursor.getString(15));

                    lstContacts.add(c);

                } while (cursor.moveToNext());
            }

            if((cursor != null) && (!cursor.isClosed())){
                cursor.close();
            }
        }


        return lstContacts;
    }

    /**
     * Returns contacts other than id whose is_new_friend is 1, sorted in SQL rather than in Java.
     * The keys are the lowercased, trimmed alias, then the ASCII alias, the full name and the
     * ASCII full name, each under the UNICODE collation. Unlike getAllFriends, the keys are
     * compared one after another instead of falling back, so contacts with no alias group together
     * and only the later keys break ties among them.
     */
    public List<Contact> getNewFriends(int id){
        List<Contact> lstContacts = new ArrayList<>();

        String query = "SELECT * FROM contacts WHERE user_id <> ? AND is_new_friend = ? ORDER BY LOWER(trim(alias_name)) COLLATE UNICODE, alias_name_ascii COLLATE UNICODE, fullname COLLATE UNICODE, fullname_ascii COLLATE UNICODE";
        String[] selectionArgs = {String.valueOf(id), "1"};

        Cursor cursor = writeDatabase.rawQuery(query, selectionArgs);
        if(cursor != null){
            if(cursor.moveToFirst()) {

                do {
                    Contact c = new Contact();
                    c.setId(cursor.getInt(0));
                    c.setUserId(cursor.getInt(1));
                    c.setAliasName(cursor.getString(2));
                    c.setAliasNameAscii(cursor.getString(3));
                    c.setFullName(cursor.getString(4));
                    c.setFullnameAscii(cursor.getString(5));
                    c.setModified(cursor.getInt(6));
                    c.setAvatarSmall(cursor.getString(7));
                    c.setAvatar(cursor.getString(8));
                    c.setSex(cursor.getInt(9));
                    c.setStatusMessage(cursor.getString(10));
                    c.setRel(cursor.getInt(11));
                    c.setBirthday(cursor.getInt(12));
                    c.setIsNewFriend(cursor.getInt(13));
                    c.setUserType(cursor.getInt(14));
                    c.setPhoneNumber(cursor.getString(15));

                    lstContacts.add(c);

                } while (cursor.moveToNext());
            }

            if((cursor != null) && (!cursor.isClosed())){
                cursor.close();
            }
        }


        return lstContacts;
    }

    /**
     * Removes every row with that user_id and does nothing if there is none.
     */
    public void deleteContactByUserId(int userId){
        String selection = "user_id = ?";
        String[] selectionArgs = {String.valueOf(userId)};

        writeDatabase.delete("contacts", selection, selectionArgs);
    }
}
