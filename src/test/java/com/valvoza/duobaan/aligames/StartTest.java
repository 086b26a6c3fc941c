package com.valvoza.duobaan.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.ProtocolDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id)).performClick();
    }

    @Test
    public void launcherGoesThroughTheProtocolAndSplashToTheGame() {
        JiuYouSplashActivity splash = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol instanceof ProtocolDialog);

        click(protocol, "btn_agree");
        assertTrue(SharePrefUtil.getBoolean("agree_protocol", false));
        assertFalse(protocol.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(JiuYouUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Agreed once, the next start goes straight on without the dialog.
        JiuYouSplashActivity again = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        assertEquals(protocol, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusingTheProtocolAsksToConfirmAndDoesNotGoOn() {
        JiuYouSplashActivity splash = Robolectric.buildActivity(JiuYouSplashActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog(), "btn_refuse");

        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertFalse(SharePrefUtil.getBoolean("agree_protocol", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
