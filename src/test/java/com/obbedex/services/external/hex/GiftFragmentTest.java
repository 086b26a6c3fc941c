/*
 * Runs GiftFragment in Robolectric against a local SdkServer that each test starts and stops. Each
 * test queues gifts on the server, adds a fresh fragment to a plain Activity, and waits until the
 * loading view stops being visible. It then checks the list, placeholder and reload views, and
 * reads each row's state from its Gift model. The state is held in getMore(): 1 means the
 * instructions fit and the row has no toggle, 2 means collapsed to one line, and 3 means expanded.
 * The failure test stops the server before the first request and starts a new one before tapping
 * reload.
 */
package com.obbedex.services.external.hex;

import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.text;
import static com.valvoza.duobaan.aligames.TestSupport.toast;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.server.SdkServer;

/** The library needs no SDK application, so the tests run it under a plain one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GiftFragmentTest {

    /**
     * Each of the 300 NUL chars becomes a two-character string, giving 600 characters. That is too
     * long for one line, so a row with this text starts collapsed (more == 2).
     */
    private static final String LONG_TEXT = new String(new char[300]).replace("\0", "说明");

    /**
     * Reassigned in the failure test after stop(), so the field always holds the instance tearDown
     * must stop.
     */
    private SdkServer server;
    private Activity activity;
    private GiftFragment fragment;

    @Before
    public void setUp() {
        server = SdkServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one gift in the map shape the server hands back. Only name, sn, instructions and
     * expired vary between tests; the times and content stay fixed.
     */
    private static Map<String, Object> gift(String name, String sn, String instructions, boolean expired) {
        Map<String, Object> gift = new HashMap<>();
        gift.put("name", name);
        gift.put("beginUseTime", 1700000000L);
        gift.put("expiredTime", 1800000000L);
        gift.put("content", "100 gold");
        gift.put("sn", sn);
        gift.put("instructions", instructions);
        gift.put("expired", expired);
        return gift;
    }

    private void show() {
        // show() must run before fragmentView(), which reads this field.
        fragment = GiftFragment.newInstance();
        // commitNow attaches the fragment synchronously, so getView() is non-null as soon as
        // show() returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * Looks the view up by its resource name under the fragment's root, not the activity's.
     */
    private View fragmentView(String id) {
        return view(fragment.getView(), id);
    }

    /** Waits for the server's answer, then lets the list lay out its rows. */
    private void awaitAnswer() {
        // The loading view hides after a list, an empty answer or a failure, so this single wait
        // covers every outcome.
        idleUntil(() -> fragmentView("mumu_sdk_gift_loading").getVisibility() != View.VISIBLE);
        // Lets the ListView run its layout pass. Without it getChildAt() returns null because no
        // rows exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Job 29: loading, the gifts from the server, copying a code and expanding a long row. */
    @Test
    public void showsGiftsCopiesACodeAndExpandsALongRow() throws Exception {
        server.addGift(gift("Starter pack", "SN-1", "Redeem in the shop", false));
        server.addGift(gift("Spring pack", "SN-2", LONG_TEXT, false));
        show();
        // Checked right after show(), before idling: the request is still in flight, so the
        // spinner must be up.
        assertEquals(View.VISIBLE, fragmentView("mumu_sdk_gift_loading").getVisibility());
        awaitAnswer();

        ListView list = (ListView) fragmentView("mumu_sdk_gift_list");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, fragmentView("mumu_sdk_gift_place_holder").getVisibility());
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals("Starter pack", text(row, "mumu_sdk_gift_item_title"));
        // The code label carries a prefix before the sn, but the copy button (next) copies only
        // the bare sn.
        assertEquals("兑换码：SN-1", text(row, "mumu_sdk_gift_item_code"));

        view(row, "mumu_sdk_gift_item_copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SN-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("兑换码已复制", toast());

        // The adapter hands back the Gift model itself, so the row's toggle state can be read off
        // it directly.
        GiftListResponse.Gift longGift = (GiftListResponse.Gift) list.getAdapter().getItem(1);
        assertEquals(2, longGift.getMore());
        // One tap moves 2 to 3 and lifts the line limit to Integer.MAX_VALUE, meaning unbounded.
        list.getChildAt(1).performClick();
        assertEquals(3, longGift.getMore());
        assertEquals(Integer.MAX_VALUE, ((TextView) view(list.getChildAt(1), "mumu_sdk_gift_item_instructions")).getMaxLines());
    }

    @Test
    public void showsReloadOnFailureAndEmptyTextAfterReload() throws Exception {
        // With no server running, the first request fails and the reload layout replaces the list.
        server.stop();
        show();
        awaitAnswer();
        assertEquals(View.VISIBLE, fragmentView("mumu_sdk_gift_reload_layout").getVisibility());
        assertEquals(View.GONE, fragmentView("mumu_sdk_gift_list").getVisibility());

        // The new server has no gifts queued, so the reloaded answer is an empty list and the
        // placeholder shows.
        server = SdkServer.start();
        fragmentView("mumu_sdk_gift_reload_btn").performClick();
        // Tapping reload must show the spinner again before the answer arrives.
        assertEquals(View.VISIBLE, fragmentView("mumu_sdk_gift_loading").getVisibility());
        awaitAnswer();
        assertEquals(View.VISIBLE, fragmentView("mumu_sdk_gift_place_holder").getVisibility());
        assertEquals(View.GONE, fragmentView("mumu_sdk_gift_reload_layout").getVisibility());
        assertEquals(View.GONE, fragmentView("mumu_sdk_gift_list").getVisibility());
    }

    @Test
    public void rowStatesFollowTheInstructionsAndExpiry() throws Exception {
        server.addGift(gift("Short", "SN-1", "Redeem", true));
        server.addGift(gift("Long", "SN-2", LONG_TEXT, false));
        show();
        awaitAnswer();
        ListView list = (ListView) fragmentView("mumu_sdk_gift_list");
        ViewGroup shortRow = (ViewGroup) list.getChildAt(0);
        ViewGroup longRow = (ViewGroup) list.getChildAt(1);

        // Fits on one line: state 1, no toggle. Expired: no copy button, the outdated mark, 50% colours.
        assertEquals(1, ((GiftListResponse.Gift) list.getAdapter().getItem(0)).getMore());
        assertEquals(View.INVISIBLE, view(shortRow, "mumu_sdk_gift_item_more").getVisibility());
        assertEquals(View.GONE, view(shortRow, "mumu_sdk_gift_item_copy").getVisibility());
        assertEquals(View.VISIBLE, view(shortRow, "mumu_sdk_gift_item_outdated").getVisibility());
        assertEquals(0x80222222, ((TextView) view(shortRow, "mumu_sdk_gift_item_code")).getCurrentTextColor());
        // performClick() returns false when no click listener ran, so an unexpandable row has no
        // tap handler.
        assertFalse(shortRow.performClick());

        // Too long: collapsed (2) to one line; each tap toggles 2 -> 3 -> 2.
        GiftListResponse.Gift longGift = (GiftListResponse.Gift) list.getAdapter().getItem(1);
        TextView instructions = (TextView) view(longRow, "mumu_sdk_gift_item_instructions");
        assertEquals(2, longGift.getMore());
        assertEquals(1, instructions.getMaxLines());
        assertEquals(View.VISIBLE, view(longRow, "mumu_sdk_gift_item_more").getVisibility());
        assertEquals(View.GONE, view(longRow, "mumu_sdk_gift_item_outdated").getVisibility());
        longRow.performClick();
        longRow.performClick();
        assertEquals(2, longGift.getMore());
        assertEquals(1, instructions.getMaxLines());
    }
}
