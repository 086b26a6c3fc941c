/*
 * Checks how TrackHelper and TrackApiImpl hand events to the SensorTracker and FcountTracker
 * singletons. The trackers record each event as JSON, read back through received() in order and
 * last(name). setUp resets both trackers and clears the current user so each test starts empty.
 * The tests cover routing by TrackDestination and the keys each tracker gets: renamed aliases for
 * Sensor, original and FCount-only keys for FCount. They also cover how user ids are attached and
 * dropped on logout, amounts derived from cent fields, and logout timers. Those timers reach
 * Sensor as fractional seconds and FCount as whole seconds.
 */
package com.obbedex.services.external.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library needs no SDK application, so the tests run it under a plain one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackHelperTest {

    /**
     * Each is fetched once per test instance; the assertions read what these recorded.
     */
    private final SensorTracker sensor = SensorTracker.getInstance();
    private final FcountTracker fcount = FcountTracker.getInstance();
    private final TrackApiImpl api = TrackApiImpl.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        sensor.reset();
        fcount.reset();
        // Clears any user so no vip level or game user id leaks into events of a test that sets
        // none.
        UserManager.getInstance().setCurrentUser(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Wraps the checked JSONException so json() can be called inside the supplier lambdas passed
     * as dynamic property providers.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * missing "event" keys show up as empty strings rather than failing.
     */
    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("event"));
        }
        return names;
    }

    /**
     * The order always totals 19.99 (1999 cents) with order id o1. payMode picks the payment
     * branch; the tests use 0, 1 and 3.
     */
    private static GoodsOrder order(int payMode) {
        GoodsOrder order = new GoodsOrder();
        order.goodsDetail = new GoodsOrder.GoodsDetail();
        order.goodsDetail.orderId = "o1";
        order.goodsDetail.sumMoney = "19.99";
        order.goodsDetail.sumMoneyCent = 1999;
        order.payMode = payMode;
        return order;
    }

    /** Job 28: set-up, user id, a login, a pay and a session event reach the trackers. */
    @Test
    public void callerEventsReachBothTrackers() throws Exception {
        // Static properties come from the JSON; the lambda supplies per-event ones. Sensor's first
        // recorded event below is $AppViewScreen, which no track call here names.
        TrackHelper.initSensors(activity, json("{\"player_client_id\":\"c1\",\"app_name\":\"Game\"}"),
                () -> json("{\"mumu_user_id\":7}"));
        // Sensor gets 7 as the string login_id "7"; FCount gets the second id, obf7, as user_id.
        TrackHelper.setUserId(7, "obf7");
        WebView webView = new WebView(activity);
        TrackHelper.bindWebView(activity, webView, false);
        // The login result appears only in Sensor's list, not FCount's.
        TrackHelper.trackLoginResult(1, false, 500, "timeout", false);
        TrackHelper.trackInGamePayment(order(0), null, 1, "cash", "ok");
        // The user is set after the pay event, so only GameLaunch and GameLogout can carry vip
        // level 4 and game user id g7.
        UserManager.getInstance().setCurrentUser(new UserInfo2(7, new UserInfo2.VipInfo(4)),
                new UserManager.Account("g7"));
        TrackHelper.trackGameLaunch();
        TrackHelper.trackGameLogout();

        assertEquals(Arrays.asList("$AppViewScreen", "ReturnLoginResult", "InGamePaymentOrder", "GameLaunch",
                "GameLogout"), names(sensor.received()));
        assertEquals(Arrays.asList("InGamePaymentOrder", "GameLaunch", "GameLogout"), names(fcount.received()));
        assertSame(webView, sensor.webView());

        // Index 1 because $AppViewScreen sits at index 0.
        JSONObject login = sensor.received().get(1);
        assertEquals("7", login.getString("login_id"));
        assertEquals("timeout", login.getJSONObject("properties").getString("login_failure_reason"));
        assertEquals("c1", login.getJSONObject("properties").getString("player_uuid"));
        // FCount's index 0 is InGamePaymentOrder, since it never gets the screen or login events.
        assertEquals("obf7", fcount.received().get(0).getString("user_id"));

        JSONObject logout = fcount.last("GameLogout");
        assertEquals("Game", logout.getString("app_name"));
        assertEquals(4, logout.getInt("vip_level"));
        assertEquals("g7", logout.getString("game_user_id"));
        assertEquals(7, sensor.last("GameLogout").getInt("mumu_user_id"));
    }

    @Test
    public void destinationRouting() throws Exception {
        // init() alone readies both trackers, without TrackHelper.initSensors.
        api.init(activity);
        api.track("A", null, TrackDestination.V1_SENSOR_ONLY);
        api.track("B", null, TrackDestination.V2_FCOUNT_ONLY);
        api.track("C", null, TrackDestination.V3_BOTH);
        // A null destination reaches both trackers, as V3_BOTH does.
        api.track("D", null, null);
        api.setUserProperty(json("{\"level\":3}"));
        // With a null second id, Sensor still gets login_id "5" but FCount gets no user_id
        // (checked on E below).
        TrackHelper.setUserId(5, null);

        assertEquals(Arrays.asList("A", "C", "D"), names(sensor.received()));
        assertEquals(Arrays.asList("B", "C", "D"), names(fcount.received()));
        assertEquals("V2_FCOUNT_ONLY", fcount.received().get(0).getString("destination"));
        assertEquals(3, fcount.userProperties().getInt("level"));
        api.track("E", null, TrackDestination.V3_BOTH);
        // E is index 3 in both lists: Sensor holds A, C, D and FCount holds B, C, D before it.
        assertEquals("5", sensor.received().get(3).getString("login_id"));
        assertFalse(fcount.received().get(3).has("user_id"));

        // After a logout neither tracker puts the events on that user.
        TrackHelper.setUserId(5, "obf5");
        // Even though both ids were just set, logout() leaves F, at index 4, with no user key on
        // either side.
        api.logout();
        api.track("F", null, TrackDestination.V3_BOTH);
        assertFalse(sensor.received().get(4).has("login_id"));
        assertFalse(fcount.received().get(4).has("user_id"));
    }

    @Test
    public void v2EventsAreDroppedWhenFcountIsNotReady() {
        api.init(activity);
        // destroy() after init() leaves FCount not ready, while Sensor keeps receiving.
        api.destroy();
        TrackHelper.trackScreenTimeLogout();
        TrackHelper.trackHeartbeat(30);

        assertEquals(Arrays.asList("ScreenTimeLogout", "heartbeat"), names(sensor.received()));
        assertTrue(fcount.received().isEmpty());
    }

    @Test
    public void sensorGetsAliasesAndFcountOnlyKeysStayWithFcount() throws Exception {
        api.init(activity);
        // For Sensor, player_client_id becomes player_uuid, mumu_user_id becomes current_user_id
        // and app_name is dropped. FCount keeps the original keys.
        TrackHelper.reportProperties(json("{\"player_client_id\":\"c1\",\"app_name\":\"G\",\"vip_level\":3}"));
        TrackHelper.registerSuperProperties(() -> json("{\"mumu_user_id\":7,\"vip_level\":5}"));
        TrackHelper.trackHeartbeat(30);

        JSONObject toSensor = sensor.last("heartbeat");
        assertEquals("c1", toSensor.getString("player_uuid"));
        assertEquals(7, toSensor.getInt("current_user_id"));
        // Sensor takes vip_level 5 from the dynamic provider over the static 3.
        assertEquals(5, toSensor.getInt("vip_level"));
        assertFalse(toSensor.has("player_client_id") || toSensor.has("mumu_user_id") || toSensor.has("app_name"));

        JSONObject toFcount = fcount.last("heartbeat");
        assertEquals("c1", toFcount.getString("player_client_id"));
        assertEquals(7, toFcount.getInt("mumu_user_id"));
        assertEquals("G", toFcount.getString("app_name"));
        // The dynamic provider leaves vip_level out for FCount; the static one keeps it.
        assertEquals(3, toFcount.getInt("vip_level"));
    }

    /**
     * Amounts are stored in cents and sent in yuan: shouldPay 1499 gives pay_money 14.99 and
     * couponPar 500 gives par_value 5.0.
     */
    @Test
    public void payAmountsAreSentInYuan() throws Exception {
        api.init(activity);
        GoodsOrder coupon = order(0);
        coupon.selectedCoupon = new CouponData.CouponInfo2();
        coupon.selectedCoupon.couponId = "cp1";
        coupon.selectedCoupon.couponPar = 500;
        coupon.selectedCoupon.deductPrice = 500;
        coupon.selectedCoupon.shouldPay = 1499;
        TrackHelper.trackInGamePayment(coupon, null, 1, "coupon", "ok");
        JSONObject toSensor = sensor.last("InGamePaymentOrder");
        assertEquals(14.99, toSensor.getDouble("pay_money"), 0);
        assertEquals(5.0, toSensor.getDouble("par_value"), 0);
        assertTrue(toSensor.getBoolean("is_coupon"));
        JSONObject toFcount = fcount.last("InGamePaymentOrder");
        // FCount renames the coupon and order ids to user_coupon_id and game_order_id.
        assertEquals("cp1", toFcount.getString("user_coupon_id"));
        assertEquals("o1", toFcount.getString("game_order_id"));
        assertFalse(toFcount.has("coupon_id") || toFcount.has("order_id"));

        GoodsOrder giftCard = order(3);
        giftCard.giftCardRebatePrice = 300;
        TrackHelper.trackInGamePayment(giftCard, null, 1, "card", "ok");
        // Gift card: 1999 + 300 rebate cents = 2299, minus nothing else, would not fit; the shown
        // 16.99 is 1999 − 300 = 1699 cents.
        assertEquals(16.99, sensor.last("InGamePaymentOrder").getDouble("pay_money"), 0);
        assertEquals(3.0, sensor.last("InGamePaymentOrder").getDouble("gift_card_rebate_price"), 0);
        // With the pay page info registered, PayApiCall carries the same 3.0 rebate. The final
        // true marks it a retention page for FCount.
        PageManager.getInstance().setPayPageInfo(activity, new PayPageInfo(giftCard));
        TrackHelper.trackPayApiCall(activity, 1, null, true);
        assertEquals(3.0, sensor.last("PayApiCall").getDouble("gift_card_rebate_price"), 0);
        assertTrue(fcount.last("PayApiCall").getBoolean("is_retention_page"));

        GoodsOrder coin = order(1);
        coin.platformCoinBalance = 5000;
        TrackHelper.trackInGamePayment(coin, null, 1, "coin", "ok");
        // A coin balance of 5000 covers the 1999 total, so pay_money is 0 and all 19.99 is
        // pay_free_money.
        assertEquals(0.0, sensor.last("InGamePaymentOrder").getDouble("pay_money"), 0);
        assertEquals(19.99, sensor.last("InGamePaymentOrder").getDouble("pay_free_money"), 0);
        assertEquals(PaymentMethod.SDKCOINPAY.getName(), sensor.last("InGamePaymentOrder").getString("payment_method"));

        int before = sensor.received().size();
        // With 2 instead of 1 as the third argument, nothing is recorded, so the count is
        // unchanged.
        TrackHelper.trackInGamePayment(coin, null, 2, "coin", "ok");
        assertEquals(before, sensor.received().size());
    }

    @Test
    public void logoutTimersGiveDurations() throws Exception {
        api.init(activity);
        TrackHelper.startGameLogout();
        TrackHelper.startScreenTimeLogout();
        // After 2999 ms Sensor gets 2.999 seconds, while FCount gets 2, truncated rather than
        // rounded to 3.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2999));
        TrackHelper.trackGameLogout();
        TrackHelper.trackScreenTimeLogout();

        assertEquals(2.999, sensor.last("GameLogout").getDouble("event_duration"), 1e-9);
        assertEquals(2, fcount.last("GameLogout").getLong("event_duration"));
        assertEquals(2.999, sensor.last("ScreenTimeLogout").getDouble("event_duration"), 1e-9);
        assertEquals(2, fcount.last("ScreenTimeLogout").getLong("screen_time_duration"));

        // A second logout without a new start has no timer left.
        TrackHelper.trackGameLogout();
        assertFalse(sensor.last("GameLogout").has("event_duration"));
        assertEquals(0, fcount.last("GameLogout").getLong("event_duration"));
    }
}
