package com.milero.sdk.floatwindow2;

import static com.valvoza.duobaan.aligames.TestSupport.id;
import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.type;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatview.MyFloatView;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.manager.CouponManager;
import com.milero.sdk.manager.MarqueeViewManager;
import com.milero.sdk.message.MessageStore;
import com.valvoza.duobaan.aligames.TestSupport;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.server.SdkServer;

/** The float ball and window as a player meets them: the game started, an own-account login. */
public final class FloatTestSupport {

    public static final String PASSWORD = "pass1234";
    private static int next;

    private FloatTestSupport() {
    }

    /**
     * The game after initSDK, with the server's switches back to their defaults and the SDK's
     * singletons and the float window's statics made new (they outlive a test in one JVM).
     */
    public static Activity startGame() {
        SdkServer server = TestSupport.server();
        server.setConfig("show_float", 1);
        server.setConfig("show_float_customer", 1);
        server.setConfig("qq_customer", "");
        server.setConfig("wx_gzh_name", "");
        server.setConfig("sdk_type", 0);
        TestSupport.resetSdk();
        CouponManager.instance = null;
        MarqueeViewManager.instance = null;
        FloatWindowManager.popupWindow = null;
        FloatWindowManager.tabItems = null;
        FloatWindowManager.currentTab = 0;
        FloatWindowManager.currentContent = null;
        FloatWindowManager.isShowing = false;
        // Robolectric runs animators on the wall clock inside idle(): the ball's 3 s slides and
        // the marquee's scroll end at their first frame instead.
        ValueAnimator.setDurationScale(0);
        return TestSupport.startGame();
    }

    /** A new account name on the server stand-in. */
    public static String newAccount() {
        String name = "floatuser" + next++;
        TestSupport.server().addUser(name, PASSWORD);
        return name;
    }

    /** The account's guid, which keys its messages. */
    public static long guid(String name) {
        return TestSupport.server().user(name).getLongValue("guid");
    }

    public static UserInfo login(String name) {
        return TestSupport.login(name, PASSWORD);
    }

    /**
     * A player's tap on the float ball. A ball half hidden at the edge is first put back in view,
     * where a player's first tap brings it (under Robolectric its animators end at their first
     * frame, so the slide back to the edge follows at once).
     */
    public static void tapBall() {
        MyFloatView ball = SdkCore.get().mMyFloatView;
        if (ball.isOffScreen()) {
            ((WindowManager.LayoutParams) ball.getLayoutParams()).x = 0;
        }
        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    public static MenuTab menu() {
        return (MenuTab) FloatWindowManager.tabItems[0].content;
    }

    /** The menu's items by icon name, in display order. */
    public static List<String> menuItems() {
        return Arrays.asList(menu().menuAdapter.itemIcons);
    }

    public static void tapMenu(String icon) {
        int position = menuItems().indexOf(icon);
        assertTrue(icon + " in " + menuItems(), position >= 0);
        GridView grid = menu().view.findViewById(id("grid"));
        grid.performItemClick(null, position, position);
        idle();
    }

    /** The content of the popup window opened last (the menu's windows, the WeChat popup). */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static void tap(View root, String id) {
        view(root, id).performClick();
        idle();
    }

    /**
     * Taps the window's code button and waits for the stand-in's answer (the button counts down);
     * returns the code the stand-in made for the phone.
     */
    public static String requestCode(View root, String buttonId, String phone, String type) {
        Button button = view(root, buttonId);
        button.performClick();
        idleUntil(() -> !button.isEnabled());
        return TestSupport.server().codeFor(phone, type);
    }

    /**
     * Opens the float menu's phone window of the icon (bind or unbind), fills in the phone and the
     * code the stand-in sent for codeType, and taps OK.
     */
    public static void submitPhoneWindow(String icon, String phone, String codeType) {
        tapMenu(icon);
        View window = popup();
        type(window, "et_phone", phone);
        type(window, "et_verifyvode", requestCode(window, "codebutton", phone, codeType));
        tap(window, "btn_enter");
    }

    /** Binds the phone through the float menu's bind window with the code the stand-in sent. */
    public static void bindPhone(String phone) {
        submitPhoneWindow("ppa_floatview_icon_bind", phone, "bind_phone");
        idleUntil(() -> AccountManager.get().getUser().getIs_bindphone() == 1);
    }

    /** The last click event of the type the stand-in got, or null. */
    public static JSONObject lastClick(int clickType) {
        return TestSupport.lastRequestWith("click_type", "" + clickType, 0);
    }

    /**
     * Puts a message for the user into the device's message store, as the SDK keeps them
     * (state 0 unread, 1 read).
     */
    public static void addMessage(long guid, String id, String title, String body, long createTime, int state) {
        MessageStore.get().hasUnreadMessage(guid);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("zr_message.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("guid", guid);
        values.put("title", title);
        values.put("message", body);
        values.put("msg_type", 1);
        values.put("create_time", createTime);
        values.put("state", state);
        db.insert("message", null, values);
        db.close();
    }
}
