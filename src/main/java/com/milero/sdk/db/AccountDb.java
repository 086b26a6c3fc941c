package com.milero.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts that logged in on this device, one row per account name, newest first.
 */
public class AccountDb extends SQLiteOpenHelper {
    private static final String TABLE = "account";

    public AccountDb(Context context) {
        super(context, "zr_account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (account TEXT PRIMARY KEY, pid TEXT, company_id TEXT,"
                + " password TEXT, user_icon TEXT, type INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the account, or replaces its row; time is in epoch seconds. */
    public void saveAccount(String pID, String company_id, String account, String newPass, String userIcon, int type, int time) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("pid", pID);
        values.put("company_id", company_id);
        values.put("password", newPass);
        values.put("user_icon", userIcon);
        values.put("type", type);
        values.put("time", time);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void setPassword(String where, String[] args) {
        ContentValues values = new ContentValues();
        values.put("password", "");
        getWritableDatabase().update(TABLE, values, where, args);
    }

    public void clearPassword(String account) {
        setPassword("account=?", new String[]{account});
    }

    public void clearPassword(String pID, String company_id) {
        setPassword("pid=? AND company_id=?", new String[]{pID, company_id});
    }

    /** Renames the account of user pID under server_id (the company id it was saved with). */
    public void resetAccountByUid(String server_id, String pID, String name) {
        ContentValues values = new ContentValues();
        values.put("account", name);
        getWritableDatabase().updateWithOnConflict(TABLE, values, "pid=? AND company_id=?",
                new String[]{pID, server_id}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private Cursor queryNewestFirst(String[] columns, String where, String[] args) {
        // rowid breaks ties within a second: a replaced row gets a new, larger rowid.
        return getReadableDatabase().query(TABLE, columns, where, args, null, null, "time DESC, rowid DESC");
    }

    public List<String> getAccounts() {
        List<String> accounts = new ArrayList<>();
        Cursor c = queryNewestFirst(new String[]{"account"}, null, null);
        while (c.moveToNext()) {
            accounts.add(c.getString(0));
        }
        c.close();
        return accounts;
    }

    /** Each map holds "account" and "time" (epoch seconds). */
    public List<Map<String, String>> getAccountsWithTime() {
        List<Map<String, String>> accounts = new ArrayList<>();
        Cursor c = queryNewestFirst(new String[]{"account", "time"}, null, null);
        while (c.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            row.put("account", c.getString(0));
            row.put("time", c.getString(1));
            accounts.add(row);
        }
        c.close();
        return accounts;
    }

    /** The saved password of account, "" when none. */
    public String getPassword(String account) {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"password"}, "account=?", new String[]{account}, null, null, null);
        String password = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        c.close();
        return password;
    }

    /**
     * The newest account that still has a password, for logging in without typing: "account"
     * and "password"; empty when there is none.
     */
    public Map<String, String> getQuickLoginAccount() {
        Map<String, String> result = new HashMap<>();
        Cursor c = queryNewestFirst(new String[]{"account", "password"}, "password<>''", null);
        if (c.moveToFirst()) {
            result.put("account", c.getString(0));
            result.put("password", c.getString(1));
        }
        c.close();
        return result;
    }
}
