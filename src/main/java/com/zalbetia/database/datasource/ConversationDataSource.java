/*
 * Persists chat conversation summaries in the conversations table, and per-login copies in
 * backup_con, turning rows into Conversation objects and back. getInstance returns one shared
 * instance built from the first Context and database handles passed to it. Live rows are updated
 * by id, while lookup, read-reset and one delete work by user_id; backup rows are keyed by id
 * together with login_id. Every read goes through writeDatabase and takes fields by position, in
 * the order id, user_id, group_id, room_id, content, date_time, type, chat_type, msg_type,
 * short_date, total_unread, conversation_name, avatar, state. One method writes to the messages
 * table instead.
 */
package com.zalbetia.database.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationDataSource {
    private Context context;
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;

    private static ConversationDataSource conversationDataSource;

    /**
     * Private, so instances come only from getInstance.
     */
    private ConversationDataSource(Context context, SQLiteDatabase writeDatabase, SQLiteDatabase readDatabase){
        this.context = context;
        this.writeDatabase = writeDatabase;
        this.readDatabase = readDatabase;
    }

    /**
     * Double-checked locking on the class object. Once the instance exists, the arguments of later
     * calls are ignored.
     */
    public static ConversationDataSource getInstance(Context context, SQLiteDatabase writeDatabase, SQLiteDatabase readDatabase){
        if(conversationDataSource == null){
            synchronized (ConversationDataSource.class){
                if(conversationDataSource == null){
                    conversationDataSource = new ConversationDataSource(context, writeDatabase, readDatabase);
                }
            }
        }

        return conversationDataSource;
    }

    /**
     * Inserts a new live row and returns its row id narrowed to int, or -1 when
     * SQLiteDatabase.insert fails. The Conversation's own id is not written, so the table assigns
     * one.
     */
    public int saveConversation(Conversation conversation){
        ContentValues cv = new ContentValues();
        cv.put("user_id", conversation.getUserId());
        cv.put("room_id", conversation.getRoomId());
        cv.put("group_id", conversation.getGroupId());
        cv.put("content", conversation.getText());
        cv.put("date_time", conversation.getDatetime());
        cv.put("type", conversation.getType());
        cv.put("chat_type", conversation.getChatType());
        cv.put("msg_type", conversation.getMsgType());
        cv.put("short_date", conversation.getShortDate());
        cv.put("total_unread", conversation.getTotalUnread());
        cv.put("conversation_name", conversation.getName());
        cv.put("avatar", conversation.getAvatar());
        cv.put("state", conversation.getState());

        return (int)writeDatabase.insert("conversations", null, cv);
    }

    /**
     * Rewrites the name, avatar, last-message and unread fields of the row matching the
     * conversation's id. user_id, group_id, room_id and chat_type keep their stored values.
     */
    public void updateConversation(Conversation conversation){
        ContentValues cv = new ContentValues();
        cv.put("conversation_name", conversation.getName());
        cv.put("avatar", conversation.getAvatar());
        cv.put("content", conversation.getText());
        cv.put("date_time", conversation.getDatetime());
        cv.put("short_date", conversation.getShortDate());
        cv.put("type", conversation.getType());
        cv.put("msg_type", conversation.getMsgType());
        cv.put("total_unread", conversation.getTotalUnread());
        cv.put("state", conversation.getState());

        String selection = "id = ?";
        String[] selectionArgs = {String.valueOf(conversation.getId())};

        writeDatabase.update("conversations", cv, selection, selectionArgs);
    }

    /**
     * Changes only state and short_date, and returns the number of rows updated, which is 0 when
     * the id no longer exists.
     */
    public int updateConversationState(Conversation conversation){
        ContentValues cv = new ContentValues();
        cv.put("state", conversation.getState());
        cv.put("short_date", conversation.getShortDate());

        return writeDatabase.update("conversations", cv, "id = ?", new String[]{String.valueOf(conversation.getId())});
    }

    /**
     * Resets the unread count to 0 on every conversation row with that user_id. execSQL returns
     * nothing, so no count of changed rows is available.
     */
    public void updateConversationRead(int userId) {
        String sql = "UPDATE conversations SET total_unread = 0 WHERE user_id = ?";
        writeDatabase.execSQL(sql, new String[]{String.valueOf(userId)});
    }

    /**
     * Sets the row with this id to state -2 and replaces its content with the localized
     * deleted-message string from Common.context, not from the context field. Returns the number
     * of rows updated.
     */
    public int updateConversationCancel(Conversation conversation){
        ContentValues cv = new ContentValues();
        cv.put("state", -2);
        cv.put("content", Common.context.getString(R.string.msg_deleted_text));

        return writeDatabase.update("conversations", cv, "id = ?", new String[]{String.valueOf(conversation.getId())});
    }

    /**
     * Selects a constant 1 because only the presence of a row matters. Returns true when at least
     * one row has that id.
     */
    public boolean isConversationExist(int conversationId){
        boolean isExist = false;

        String query = "SELECT 1 FROM conversations WHERE id = ? ";
        String[] selectionArgs = {String.valueOf(conversationId)};

        Cursor cursor = writeDatabase.rawQuery(query, selectionArgs);
        if((cursor != null) && (cursor.moveToFirst())){
            isExist = true;
        }

        if(cursor != null){
            cursor.close();
        }

        return isExist;
    }

    /**
     * Returns all live conversations, newest first, or an empty list. date_time is read as a
     * string, so the order comes from text comparison and matches time order only if the stored
     * format sorts that way.
     */
    public List<Conversation> getAllConversation(){
        List<Conversation> lstConversations = new ArrayList<>();
        String query = "SELECT * FROM conversations ORDER BY date_time DESC";

        Cursor cursor = writeDatabase.rawQuery(query, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Conversation c = new Conversation();
                    c.setId(cursor.getInt(0));
                    c.setUserId(cursor.getInt(1));
                    c.setGroupId(cursor.getInt(2));
                    c.setRoomId(cursor.getInt(3));
                    c.setText(cursor.getString(4));
                    c.setDatetime(cursor.getString(5));
                    c.setType(cursor.getInt(6));
                    c.setChatType(cursor.getInt(7));
                    c.setMsgType(cursor.getInt(8));
                    c.setShortDate(cursor.getString(9));
                    c.setTotalUnread(cursor.getInt(10));
                    c.setName(cursor.getString(11));
                    c.setAvatar(cursor.getString(12));
                    c.setState(cursor.getInt(13));

                    lstConversations.add(c);
                }
                while (cursor.moveToNext());
            }

            if((cursor != null) && (!cursor.isClosed())){
                cursor.close();
            }
        }

        return lstConversations;
    }

    /**
     * Returns one row with that user_id, or null. The query has no ORDER BY, so if several rows
     * match, the first one the cursor yields wins.
     */
    public Conversation getConversationByUserId(int userId){
        Conversation c = null;

        String selection = "user_id = ?";
        String[] selectionArgs = {String.valueOf(userId)};

        Cursor cursor = writeDatabase.query("conversations", null, selection, selectionArgs, null, null, null);

        if((cursor != null) && (cursor.moveToFirst())){
            c = new Conversation();
            c.setId(cursor.getInt(0));
            c.setUserId(cursor.getInt(1));
            c.setGroupId(cursor.getInt(2));
            c.setRoomId(cursor.getInt(3));
            c.setText(cursor.getString(4));
            c.setDatetime(cursor.getString(5));
            c.setType(cursor.getInt(6));
            c.setChatType(cursor.getInt(7));
            c.setMsgType(cursor.getInt(8));
            c.setShortDate(cursor.getString(9));
            c.setTotalUnread(cursor.getInt(10));
            c.setName(cursor.getString(11));
            c.setAvatar(cursor.getString(12));
            c.setState(cursor.getInt(13));
        }

        if(cursor != null){
            cursor.close();
        }

        return c;
    }

    /**
     * Removes the row with that id and raises no error when it is absent.
     */
    public void deleteConversation(int conversationId){
        String sql = "DELETE FROM conversations WHERE id = ?";
        writeDatabase.execSQL(sql, new String[]{String.valueOf(conversationId)});
    }

    /**
     * Works on messages, not conversations: rows from userId in state 4 are moved to state 3, and
     * rows in any other state are left alone.
     */
    public void updateMessageNotShow(int userId){
        String sql = "UPDATE messages SET state = ? WHERE from_user_id = ?  AND state = ? ";

        String[] selectionArgs = {String.valueOf(3), String.valueOf(userId), String.valueOf(4)};

        writeDatabase.execSQL(sql, selectionArgs);
    }

    /**
     * Deletes every conversation row with that user_id.
     */
    public void deleteConversationByUserId(int id){
        String sql = "DELETE FROM conversations WHERE user_id = ?";
        writeDatabase.execSQL(sql, new String[]{String.valueOf(id)});
    }

    //backup conversations

    public int insertBackupConversation(Conversation conversation, int loginId){
        // Copies every field of the conversation, plus loginId, into backup_con as a new row and
        // returns its row id as an int, or -1 on failure. The Conversation's id is not written, so
        // the backup row gets its own id.
        ContentValues cv = new ContentValues();
        cv.put("user_id", conversation.getUserId());
        cv.put("room_id", conversation.getRoomId());
        cv.put("group_id", conversation.getGroupId());
        cv.put("content", conversation.getText());
        cv.put("date_time", conversation.getDatetime());
        cv.put("type", conversation.getType());
        cv.put("chat_type", conversation.getChatType());
        cv.put("msg_type", conversation.getMsgType());
        cv.put("short_date", conversation.getShortDate());
        cv.put("total_unread", conversation.getTotalUnread());
        cv.put("conversation_name", conversation.getName());
        cv.put("avatar", conversation.getAvatar());
        cv.put("state", conversation.getState());
        cv.put("login_id", loginId);

        return (int)writeDatabase.insert("backup_con", null, cv);
    }

    /**
     * Overwrites every column of the backup row matching both id and login_id, and returns the
     * rows changed. A row stored under a different login is never touched, and 0 means no match.
     */
    public int updateBackupConversation(Conversation conversation, int loginId){
        ContentValues cv = new ContentValues();
        cv.put("user_id", conversation.getUserId());
        cv.put("room_id", conversation.getRoomId());
        cv.put("group_id", conversation.getGroupId());
        cv.put("content", conversation.getText());
        cv.put("date_time", conversation.getDatetime());
        cv.put("type", conversation.getType());
        cv.put("chat_type", conversation.getChatType());
        cv.put("msg_type", conversation.getMsgType());
        cv.put("short_date", conversation.getShortDate());
        cv.put("total_unread", conversation.getTotalUnread());
        cv.put("conversation_name", conversation.getName());
        cv.put("avatar", conversation.getAvatar());
        cv.put("state", conversation.getState());
        cv.put("login_id", loginId);

        return writeDatabase.update("backup_con", cv, "id = ? AND login_id= ?", new String[]{String.valueOf(conversation.getId()), String.valueOf(loginId)});
    }

    /**
     * Reads one backup row by id and login, or returns null. The fields are read at the same
     * positions as for live rows, and login_id is not copied into the result.
     */
    public Conversation getBackupConversation(int conversationId, int loginId){
        Conversation c = null;
        String query = "SELECT * FROM backup_con WHERE id = ? AND login_id = ?";

        Cursor cursor = writeDatabase.rawQuery(query, new String[]{String.valueOf(conversationId), String.valueOf(loginId)});
        if((cursor != null) && (cursor.moveToFirst())){
            c = new Conversation();
            c.setId(cursor.getInt(0));
            c.setUserId(cursor.getInt(1));
            c.setGroupId(cursor.getInt(2));
            c.setRoomId(cursor.getInt(3));
            c.setText(cursor.getString(4));
            c.setDatetime(cursor.getString(5));
            c.setType(cursor.getInt(6));
            c.setChatType(cursor.getInt(7));
            c.setMsgType(cursor.getInt(8));
            c.setShortDate(cursor.getString(9));
            c.setTotalUnread(cursor.getInt(10));
            c.setName(cursor.getString(11));
            c.setAvatar(cursor.getString(12));
            c.setState(cursor.getInt(13));
        }

        if((cursor != null) && (!cursor.isClosed())){
            cursor.close();
        }

        return c;
    }

    /**
     * Returns backup rows for all logins, newest date_time first, because the query does not
     * filter on login_id.
     */
    public List<Conversation> getAllBackupConversation(){
        List<Conversation> lstConversations = new ArrayList<>();

        String query = "SELECT * FROM backup_con ORDER BY date_time DESC";
        Cursor cursor = writeDatabase.rawQuery(query, null);

        if(cursor != null){
            if(cursor.moveToFirst()){
                do {
                    Conversation c = new Conversation();
                    c.setId(cursor.getInt(0));
                    c.setUserId(cursor.getInt(1));
                    c.setGroupId(cursor.getInt(2));
                    c.setRoomId(cursor.getInt(3));
                    c.setText(cursor.getString(4));
                    c.setDatetime(cursor.getString(5));
                    c.setType(cursor.getInt(6));
                    c.setChatType(cursor.getInt(7));
                    c.setMsgType(cursor.getInt(8));
                    c.setShortDate(cursor.getString(9));
                    c.setTotalUnread(cursor.getInt(10));
                    c.setName(cursor.getString(11));
                    c.setAvatar(cursor.getString(12));
                    c.setState(cursor.getInt(13));

                    lstConversations.add(c);
                } while (cursor.moveToNext());
            }

            if((cursor != null) && (!cursor.isClosed())){
                cursor.close();
            }
        }

        return lstConversations;
    }
}
