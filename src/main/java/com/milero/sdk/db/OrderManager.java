/*
 * Keeps paid orders in a SQLite table so that a pending report survives app restarts, behind one
 * instance that is rebuilt whenever SdkCore's app context changes. addOrder queues an order as
 * pending, and getCurrent picks the next order to check. markPending counts a try as a check
 * begins, and markReported or markFailed ends the order's life. Because getCurrent sorts by
 * retry_count first, an order that keeps failing its check sinks behind fresher ones instead of
 * blocking the queue. Every read goes through queryOne, which maps a single row into a ReportInfo.
 */
package com.milero.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milero.sdk.cp.SdkCore;

/**
 * Durable queue of paid orders waiting for the server's pay_check, so that the payment can be
 * reported to the attribution SDK. An order is pending until markReported or markFailed; each
 * check started on it (markPending) counts one more try.
 */
public class OrderManager {
    /**
     * Values stored in the state column; getCurrent returns only STATE_PENDING rows.
     */
    private static final int STATE_PENDING = 0, STATE_REPORTED = 1, STATE_FAILED = 2;
    private static final String TABLE = "report_order";
    /**
     * This column order fixes the cursor indexes 0 to 9 that queryOne reads, so reordering the
     * array without changing those indexes would mix up fields.
     */
    private static final String[] COLUMNS = {"order_id", "user_id", "product_name", "product_id",
            "product_type", "pay_type", "money", "time", "retry_count", "state"};

    private static OrderManager instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    private OrderManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "zr_order.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (order_id TEXT PRIMARY KEY, user_id TEXT,"
                        + " product_name TEXT, product_id TEXT, product_type TEXT, pay_type TEXT,"
                        + " money REAL, time INTEGER, retry_count INTEGER, state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The store of the app context that SdkCore holds. */
    public static synchronized OrderManager get() {
        Context app = SdkCore.get().getApp();
        // The check is by identity: if SdkCore returns a different context object, a new
        // OrderManager with its own helper is built, and both helpers open the same zr_order.db
        // file.
        if (instance == null || instance.context != app) {
            instance = new OrderManager(app);
        }
        return instance;
    }

    /** Queues the order as pending, created now with no tries; an order with the same id is replaced. */
    public void addOrder(ReportInfo info) {
        ContentValues values = new ContentValues();
        values.put("order_id", info.orderId);
        values.put("user_id", info.userId);
        values.put("product_name", info.productName);
        values.put("product_id", info.productId);
        values.put("product_type", info.productType);
        values.put("pay_type", info.payType);
        values.put("money", info.money);
        // Seconds since the epoch, cast to int; this time, then rowid, breaks ties between orders
        // that have the same retry_count.
        values.put("time", (int) (System.currentTimeMillis() / 1000));
        values.put("retry_count", 0);
        values.put("state", STATE_PENDING);
        // Replacing on the order_id key resets a re-added order to 0 tries and the pending state.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The pending order with the fewest tries, the oldest among equals, or null. */
    public ReportInfo getCurrent() {
        return queryOne("state=?", new String[]{"" + STATE_PENDING});
    }

    public ReportInfo findByOrderId(String orderId) {
        return queryOne("order_id=?", new String[]{orderId});
    }

    /** A check of the order starts: it stays pending and counts one more try. */
    public void markPending(String orderId) {
        // The increment happens in SQL, so the count stays right without loading the row first; an
        // unknown orderId changes nothing.
        helper.getWritableDatabase().execSQL("UPDATE " + TABLE + " SET state=?, retry_count=retry_count+1 WHERE order_id=?",
                new Object[]{STATE_PENDING, orderId});
    }

    public void markReported(String orderId) {
        setState(orderId, STATE_REPORTED);
    }

    public void markFailed(String orderId) {
        setState(orderId, STATE_FAILED);
    }

    /**
     * If no row matches order_id, update changes nothing and raises no error.
     */
    private void setState(String orderId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        helper.getWritableDatabase().update(TABLE, values, "order_id=?", new String[]{orderId});
    }

    private ReportInfo queryOne(String where, String[] args) {
        // Rows are sorted by retry_count, then time, then rowid, and only one is returned. For
        // example, pending order A with 2 tries and order B with 0 tries, queued later, give B
        // first.
        Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "retry_count, time, rowid", "1");
        ReportInfo info = null;
        if (c.moveToFirst()) {
            info = new ReportInfo();
            info.orderId = c.getString(0);
            info.userId = c.getString(1);
            info.productName = c.getString(2);
            info.productId = c.getString(3);
            info.productType = c.getString(4);
            info.payType = c.getString(5);
            // money is stored as REAL and read back as a float.
            info.money = c.getFloat(6);
            info.time = c.getInt(7);
            info.retryCount = c.getInt(8);
            info.state = c.getInt(9);
        }
        c.close();
        return info;
    }

    /**
     * One order. Its id is the game's (cp) order id, set with setCpOrderId and read with
     * getOrderId; the server's pay_check knows it as game_order_id.
     */
    public static class ReportInfo {
        /**
         * The fields are private, but OrderManager reads and writes them directly, which Java
         * allows for a nested class. time, retryCount and state have no setters and are filled
         * only by queryOne.
         */
        private String orderId;
        private String userId;
        private String productName;
        private String productId;
        private String productType;
        private String payType;
        private float money;
        private int time; // epoch seconds when queued
        private int retryCount;
        private int state;

        /**
         * Writes orderId: the setter and getter have different names but share one field.
         */
        public void setCpOrderId(String cpOrderId) {
            this.orderId = cpOrderId;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getProductType() {
            return productType;
        }

        public void setProductType(String productType) {
            this.productType = productType;
        }

        public String getPayType() {
            return payType;
        }

        public void setPayType(String payType) {
            this.payType = payType;
        }

        public float getMoney() {
            return money;
        }

        public void setMoney(float money) {
            this.money = money;
        }

        public int getTime() {
            return time;
        }

        public int getRetryCount() {
            return retryCount;
        }

        @Override
        public String toString() {
            // Lists every field, for logging a queued order.
            return "ReportInfo{orderId=" + orderId + ", userId=" + userId + ", productName=" + productName
                    + ", productId=" + productId + ", productType=" + productType + ", payType=" + payType
                    + ", money=" + money + ", time=" + time + ", retryCount=" + retryCount + ", state=" + state + "}";
        }
    }
}
