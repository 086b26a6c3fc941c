/*
 * Tests that the launcher JiuYouSplashActivity shows the protocol dialog first. Agreeing stores
 * agree_protocol, and two seconds of looper time later the splash starts JiuYouUnityPlayerActivity
 * and finishes. Refusing opens a confirm dialog and starts nothing. Because the agreement is kept
 * in shared preferences, a second launch in the same test skips the dialog.
 */
package com.valvoza.duobaan.aligames;

import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.ProtocolDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherGoesThroughTheProtocolAndSplashToTheGame() {
        JiuYouSplashActivity splash = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol instanceof ProtocolDialog);

        tap(protocol, "btn_agree");
        assertTrue(SharePrefUtil.getBoolean("agree_protocol", false));
        assertFalse(protocol.isShowing());
        // Nothing starts at the moment of the tap; the start waits for the splash delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Two seconds of looper time are enough for the game activity to start.
        idle(2);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(JiuYouUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Agreed once, the next start goes straight on without the dialog.
        JiuYouSplashActivity again = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        // The latest dialog is still the first one, so the second launch showed no protocol
        // dialog.
        assertEquals(protocol, ShadowDialog.getLatestDialog());
        idle(2);
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusingTheProtocolAsksToConfirmAndDoesNotGoOn() {
        JiuYouSplashActivity splash = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        tap(ShadowDialog.getLatestDialog(), "btn_refuse");

        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertFalse(SharePrefUtil.getBoolean("agree_protocol", false));
        // Even after the splash delay has passed, a refusal starts no activity.
        idle(2);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
