/*
 * Stores each user's messages in a local SQLite table and reads them back, through one instance
 * that is rebuilt when SdkCore's app context changes. getMessages filters by user and read state,
 * updateState sets the state of one message by its id, and hasUnreadMessage tells whether any
 * unread row exists for a user.
 */
package com.milero.sdk.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.param.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of each user (by guid) kept on this device, with their read state (0 unread,
 * 1 read).
 */
public class MessageStore {
    private static final String TABLE = "message";

    private static MessageStore instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    private MessageStore(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "zr_message.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, guid INTEGER, title TEXT,"
                        + " message TEXT, msg_type INTEGER, create_time INTEGER, state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The store of the app context that SdkCore holds. */
    public static synchronized MessageStore get() {
        Context app = SdkCore.get().getApp();
        // The check is by identity, so a different app context gets a fresh helper on the same
        // zr_message.db file.
        if (instance == null || instance.context != app) {
            instance = new MessageStore(app);
        }
        return instance;
    }

    /** The user's messages in any of states, newest first; empty, never null, when there are none. */
    public List<MessageInfo> getMessages(long guid, int[] states) {
        // Adds one placeholder per state: for states {0, 1} the clause becomes guid=? AND state IN
        // (?,?) with args {guid, "0", "1"}.
        StringBuilder where = new StringBuilder("guid=? AND state IN (");
        // Slot 0 holds the guid and slots 1 onward hold the states, all passed as strings.
        String[] args = new String[states.length + 1];
        args[0] = "" + guid;
        for (int i = 0; i < states.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i + 1] = "" + states[i];
        }
        where.append(")");
        List<MessageInfo> messages = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(TABLE,
                new String[]{"id", "title", "message", "msg_type", "create_time", "state"},
                where.toString(), args, null, null, "create_time DESC");
        while (c.moveToNext()) {
            MessageInfo info = new MessageInfo();
            info.setId(c.getString(0));
            info.setTitle(c.getString(1));
            info.setMessage(c.getString(2));
            info.setMsgType(c.getInt(3));
            info.setCreateTime(c.getLong(4));
            info.setState(c.getInt(5));
            messages.add(info);
        }
        c.close();
        return messages;
    }

    public void updateState(String msgId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // An id that is not in the table updates nothing and raises no error.
        helper.getWritableDatabase().update(TABLE, values, "id=?", new String[]{msgId});
    }

    public boolean hasUnreadMessage(long guid) {
        // Only existence matters, so it fetches at most one unread row instead of counting them.
        Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{"id"}, "guid=? AND state=0",
                new String[]{"" + guid}, null, null, null, "1");
        boolean unread = c.moveToFirst();
        c.close();
        return unread;
    }
}
