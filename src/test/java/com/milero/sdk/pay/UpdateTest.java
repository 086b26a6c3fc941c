/*
 * Runs the SDK's in-game update flow end to end under Robolectric. A config entry points the
 * update URL at the local test server, and SdkCore.update() opens the UpdateDialog, whose OK
 * button downloads the package into the game's external files directory. An install-permission
 * prompt then sends the player through the unknown-sources setting and on to an ACTION_VIEW
 * installer intent. The one test reuses the same dialog for a second download, then removes the
 * URL and checks that nothing is offered. Every step shares the game activity, the downloaded file
 * and the singleton SdkCore, so the steps must run in this order.
 */
package com.milero.sdk.pay;

import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.string;
import static com.valvoza.duobaan.aligames.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.manager.InstallGameManager;
import com.milero.sdk.view.dialog.UpdateDialog;
import com.valvoza.duobaan.aligames.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void updateDialogDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        // The URL is put into the server's config before the game starts, so the config the game
        // loads already names the package.
        server().setConfig("update_url", server().url() + "/update/game.apk");
        Activity game = TestSupport.startGame();
        SdkCore.get().update();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.okButton.performClick();
        // The dialog closing is the sign that the download has ended, so the looper is driven
        // until that happens before the file is read.
        idleUntil(() -> !dialog.isShowing());
        // The file is expected under getExternalFilesDir(null) as update.apk; the content Uri
        // asserted below maps external_files/update.apk to this same file.
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        assertEquals("stand-in update package", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // The game may not install packages yet: the player is sent to the setting, and on the
        // way back the package goes to the installer.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the permission prompt is what starts the settings screen; without this click
        // there is no intent to answer.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Nothing else may be started yet, so the installer intent is only launched after the
        // settings result comes back.
        assertNull(shadowOf(game).peekNextStartedActivity());
        // Install permission is granted before the result is delivered, so the check made on
        // return sees it allowed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // The setting may answer RESULT_CANCELED though the player allowed installs there.
        shadowOf(game).receiveResult(settings, Activity.RESULT_CANCELED, null);

        // The installer is still expected after RESULT_CANCELED, so the code on return must look
        // at the install permission itself and not at the result code.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is shared through a FileProvider whose authority is the package name plus
        // ".fileprovider", not as a file path.
        assertEquals("content://" + game.getPackageName() + ".fileprovider/external_files/update.apk", install.getDataString());

        // From API 24 on a file:// Uri may not leave the app.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        // SDK_INT is forced to 24 only around this call and set back to 35 in finally, so later
        // steps and other tests never see the lowered level, even if the call throws.
        try {
            InstallGameManager.get().installApk(apk.getPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // At API 24 the installer gets the same content Uri as before.
        assertEquals(install.getDataString(), shadowOf(game).getNextStartedActivity().getDataString());

        // Asked again, the dialog offers a working download.
        SdkCore.get().update();
        // The dialog object shown by the second update() is the same instance, reset to an enabled
        // button and zero progress.
        assertTrue(dialog.isShowing());
        assertTrue(dialog.okButton.isEnabled());
        assertEquals(0, dialog.progressBar.getProgress());
        // Deleting the file first means its existence afterwards proves the second click
        // downloaded it again.
        apk.delete();
        dialog.okButton.performClick();
        idleUntil(() -> !dialog.isShowing());
        assertTrue(apk.exists());
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());

        // With no package named in the config there is nothing to offer.
        SdkCore.get().getAppInfoConfig().remove("update_url");
        SdkCore.get().update();
        assertEquals(string("ppa_update_no_url"), toast());
        assertFalse(dialog.isShowing());
    }
}
