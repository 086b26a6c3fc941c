/*
 * Robolectric tests that drive the work order screen, the float web page and the screenshot flow
 * as a player would. They use FloatTestSupport to start the game and log in a fresh account, and
 * TestSupport to type, tap, wait and read what the test server received. Every test except the
 * last starts with startGame, so statics left by earlier tests are reset. Each test then checks
 * both the UI (visibility, toasts, whether the activity is finishing) and the JSON payload that
 * was sent. The call helper reaches JavaScript bridge methods by name through reflection, and
 * whiteScreenImage gives SaveTask a hand-built Image whose rows are padded.
 */
package com.milero.sdk.floatviewv2;

import static com.milero.sdk.floatwindow2.FloatTestSupport.bindPhone;
import static com.milero.sdk.floatwindow2.FloatTestSupport.login;
import static com.milero.sdk.floatwindow2.FloatTestSupport.newAccount;
import static com.milero.sdk.floatwindow2.FloatTestSupport.popup;
import static com.milero.sdk.floatwindow2.FloatTestSupport.requestCode;
import static com.milero.sdk.floatwindow2.FloatTestSupport.startGame;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tap;
import static com.milero.sdk.floatwindow2.FloatTestSupport.tapBall;
import static com.valvoza.duobaan.aligames.TestSupport.idle;
import static com.valvoza.duobaan.aligames.TestSupport.idleUntil;
import static com.valvoza.duobaan.aligames.TestSupport.lastSent;
import static com.valvoza.duobaan.aligames.TestSupport.server;
import static com.valvoza.duobaan.aligames.TestSupport.showing;
import static com.valvoza.duobaan.aligames.TestSupport.string;
import static com.valvoza.duobaan.aligames.TestSupport.text;
import static com.valvoza.duobaan.aligames.TestSupport.toast;
import static com.valvoza.duobaan.aligames.TestSupport.type;
import static com.valvoza.duobaan.aligames.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Image;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.floatview.FloatWebViewActivity;
import com.milero.sdk.pay.PayTest;
import com.milero.sdk.user.AccountTestSupport;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.view.RegisterQuickView;
import com.milero.sdk.util.screenshot.SaveTask;
import com.milero.sdk.util.screenshot.ScreenShotUtil;
import com.milero.sdk.view.dialog.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/** Jobs 24, 26 and 27: the work order screen, the float web page, the account screenshot. */
@RunWith(RobolectricTestRunner.class)
public class FloatScreensTest {

    /**
     * setup() runs create, start and resume, so the form already reflects the account that was
     * logged in before this call.
     */
    private static WorkOrderActivity openWorkOrder() {
        return Robolectric.buildActivity(WorkOrderActivity.class).setup().get();
    }

    /** A 2 x 2 screen image as an image reader gives it: white pixels, rows padded by a pixel. */
    private static Image whiteScreenImage() {
        // Two rows of 3 pixels at 4 bytes each make 2 × 3 × 4 = 24 bytes; the third pixel of each
        // row is padding, as declared by the row stride.
        ByteBuffer pixels = ByteBuffer.allocateDirect(2 * 3 * 4);
        while (pixels.hasRemaining()) {
            // Filling every byte with 0xFF makes each RGBA pixel opaque white, which is the value
            // the last test reads back.
            pixels.put((byte) 0xFF);
        }
        // After the fill loop the position sits at the end, so rewind puts it back to 0 for the
        // reader.
        pixels.rewind();
        Image.Plane plane = new Image.Plane() {
            // A row stride of 12 against a width of 2 × pixel stride 4 = 8 leaves 4 padding bytes
            // per row, which must not appear in the saved bitmap.
            @Override public int getRowStride() { return 3 * 4; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return 2; }
            @Override public int getHeight() { return 2; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        };
    }

    /**
     * Walks the bridge's public methods, inherited ones included, and invokes the first one with a
     * matching name. An overloaded name takes whichever match getMethods lists first, and a name
     * that is not found fails the test with the name as the message.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // A public method declared on a non-public class throws IllegalAccessException
                // when invoked from another package unless accessibility is switched on first.
                method.setAccessible(true);
                // The result comes back as a boxed Object, which is why callers compare it with
                // assertEquals(false, ...) rather than with assertFalse.
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void workOrderWithAnImageIsSentAndAcknowledged() throws Exception {
        startGame();
        UserInfo user = login(newAccount());
        // The screen is built after login, with no phone bound yet, which is why the phone and
        // code fields are shown.
        WorkOrderActivity screen = openWorkOrder();
        View root = screen.getWindow().getDecorView();
        // No phone on the account: the phone and its SMS code are asked for.
        assertEquals(View.VISIBLE, view(root, "phone_view").getVisibility());

        ((RadioButton) view(root, "r3")).setChecked(true);
        // Checking r3 just before this is what yields order_type 2 in the sent order, asserted
        // further down.
        type(root, "wo_title", "充值未到账");
        type(root, "wo_content", "充值六元后一直没有到账");
        type(root, "user_phone", "13912345678");
        // requestCode taps the code button, waits until the button disables for its countdown,
        // then reads the code the test server made for this phone and the workorder type, so the
        // test never has to guess it.
        String code = requestCode(root, "verifycode", "13912345678", "workorder");
        type(root, "verifycode_edt", code);

        // A real 220 × 110 PNG in the cache directory gives the picker result a file URI the
        // activity can open.
        File picked = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(220, 110, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(root, "add_image");
        // Robolectric records startActivityForResult instead of launching a picker; receiveResult
        // then hands RESULT_OK and the file URI back to the same activity, as a gallery answer
        // would.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(screen.imageSelected);

        tap(root, "ok");
        // Sending is asynchronous, so the test waits for the success toast before the sent request
        // can be inspected.
        idleUntil(() -> string("ppa_workorder_create_success").equals(toast()));
        JSONObject order = lastSent("add_work_order");
        assertEquals("充值未到账", order.getString("order_title"));
        assertEquals(2, order.getIntValue("order_type"));
        assertEquals("13912345678", order.getString("user_phone"));
        assertEquals(code, order.getString("code"));
        assertEquals(user.getUser_id(), order.getString("user_id"));
        String image = order.getString("images");
        // The image entry must point under the test server's /files/ path and end in .jpg even
        // though a PNG was picked, and it is sent as a one-element JSON array inside a string.
        assertTrue(image, image.startsWith("[\"" + server().url() + "/files/") && image.endsWith(".jpg\"]"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void workOrderOfAnAccountWithAPhoneNeedsNoCodeButATitleAndContent() {
        startGame();
        login(newAccount());
        // bindPhone works through the float menu, so the ball is tapped first to open it; the work
        // order screen opened afterwards fills in the bound phone and hides the phone section.
        tapBall();
        bindPhone("13700000000");
        WorkOrderActivity screen = openWorkOrder();
        View root = screen.getWindow().getDecorView();
        assertEquals(View.GONE, view(root, "phone_view").getVisibility());
        assertEquals("13700000000", text(root, "user_phone"));

        // Content without a title is refused with the missing-title toast, and a two-character
        // title with the too-short toast, while the screen stays open; the four-character title
        // further down passes.
        type(root, "wo_content", "闪退很多次了");
        tap(root, "ok");
        assertEquals(string("ppa_workorder_toast_warn_input_title"), toast());
        type(root, "wo_title", "闪退");
        tap(root, "ok");
        assertEquals(string("ppa_workorder_toast_warn_title_short"), toast());
        assertFalse(screen.isFinishing());

        type(root, "wo_title", "游戏闪退");
        tap(root, "ok");
        idleUntil(() -> string("ppa_workorder_create_success").equals(toast()));
        // With a bound phone the code is sent as an empty string, and with no image picked the
        // images field still holds a one-element array whose only element is empty.
        assertEquals("", lastSent("add_work_order").getString("code"));
        assertEquals("[\"\"]", lastSent("add_work_order").getString("images"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void floatWebPageLoadsWithItsTitleAndItsBridgeAnswers() throws Exception {
        startGame();
        UserInfo user = login(newAccount());
        // The page is a static file on the test server, and the title extra becomes the heading
        // checked below.
        String url = server().url() + "/files/rewards.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FloatWebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Rewards");
        FloatWebViewActivity page = Robolectric.buildActivity(FloatWebViewActivity.class, intent).setup().get();
        View root = page.getWindow().getDecorView();
        // The WebView is reached as child 0 of webviewLayout rather than by an id.
        WebView web = (WebView) ((ViewGroup) view(root, "webviewLayout")).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The load carries a fixed Referer header, read back from Robolectric's record of the
        // extra headers sent with the last load.
        assertEquals("http://web.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("Rewards", text(root, "title"));
        // YpUtil is the name under which the Java object is exposed to the page's script; the test
        // calls its methods directly instead of running script.
        Object bridge = shadowOf(web).getJavascriptInterface("YpUtil");

        // No phone: the page may not go on and offers to bind one.
        assertEquals(false, call(bridge, "canExtract"));
        // canExtract returns false at once and the bind prompt appears afterwards, so the test
        // waits for the dialog before reading it.
        idleUntil(() -> showing(CommonDialog.class) != null);
        CommonDialog ask = showing(CommonDialog.class);
        assertEquals("未绑定手机", ask.titleView.getText().toString());
        // The prompt's left button opens the bind popup, which the test recognises by its et_phone
        // field.
        ask.leftButton.performClick();
        assertNotNull(view(popup(), "et_phone"));

        // A phone but no real name: it offers the real-name window.
        user.setIs_bindphone(1);
        // Only the flag on the in-memory UserInfo changed, and the server was not updated, yet the
        // answer now follows that flag: the bridge reads the live account object.
        assertEquals(false, call(bridge, "canExtract"));
        idleUntil(() -> showing(CommonDialog.class) != null);
        showing(CommonDialog.class).leftButton.performClick();
        assertNotNull(view(popup(), "et_realname"));

        user.setIs_idauth(1);
        // This is the only case shown where canExtract returns true: both the phone flag and the
        // real-name flag are set to 1.
        assertEquals(true, call(bridge, "canExtract"));

        // The page's alert is answered at once, so its script goes on.
        boolean[] answered = {false};
        // The JsResult callback sets answered[0] when the result is confirmed, so the assertion
        // proves the client confirms the alert by itself. Returning true tells the WebView that
        // the alert has been handled.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, url, "Saved", new JsResult(result -> answered[0] = true)));
        assertTrue(answered[0]);

        // jumpwx puts its argument on the clipboard asynchronously, so the test waits for a
        // primary clip before reading it.
        call(bridge, "jumpwx", "GameNews");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        idleUntil(() -> clipboard.hasPrimaryClip());
        assertEquals("GameNews", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(root, "close");
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(shadows = PayTest.ShadowMissingWebView.class)
    public void withoutAWebViewTheFloatPageSaysSoAndStillCloses() {
        startGame();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FloatWebViewActivity.class)
                .putExtra("url", server().url() + "/files/rewards.html").putExtra("title", "Rewards");
        // Under the shadow, WebView creation fails, yet setup still completes: the activity
        // reports the failure with a toast and can still be left with back.
        ActivityController<FloatWebViewActivity> page = Robolectric.buildActivity(FloatWebViewActivity.class, intent).setup();
        assertEquals("webview init fail", toast());
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        // destroy takes the activity through the rest of its lifecycle, so it does not outlive the
        // test.
        page.destroy();
    }

    @Test
    public void accountScreenIsSavedToTheAlbumAfterQuickRegister() {
        Activity game = startGame();
        UserActivity user = AccountTestSupport.openLogin(game);
        RegisterQuickView page = AccountTestSupport.page(user);
        page.agreeCheckBox.setChecked(true);
        // With the agreement checked, quick register goes on to a CommonDialog that offers to save
        // the account screen; its left button accepts.
        AccountTestSupport.tap(page, "btn_enter");
        idleUntil(() -> showing(CommonDialog.class) != null);

        showing(CommonDialog.class).leftButton.performClick();
        idle();

        // The screen, at 80 %, goes into the album as "yyyyMMddHHmmss.JPEG".
        assertEquals(string("ppa_util_screenshot_dialog_tips"), toast());
        // ScreenShotUtil.bmp keeps the last capture, scaled to 80 % of the decor view's width and
        // rounded; a window 480 pixels wide gives Math.round(384.0) = 384.
        assertEquals(Math.round(user.getWindow().getDecorView().getWidth() * 0.8f), ScreenShotUtil.bmp.getWidth());
        // Robolectric records inserts into the content resolver, so the first recorded insert is
        // the album row and no real storage is touched.
        ShadowContentResolver.InsertStatement saved = shadowOf(user.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        String name = saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        assertTrue(name, name.matches("\\d{14}\\.JPEG"));
        // Saving the screenshot also finishes the account activity, which ends the register flow.
        assertTrue(user.isFinishing());
    }

    @Test
    public void screenshotDialogSavesTheScreenAsItOpenedAndEndsTheFlowEitherWay() {
        Activity game = startGame();
        UserActivity user = AccountTestSupport.openLogin(game);
        ScreenShotUtil.bmp = null; // no capture left from another test
        // The anonymous listener may only capture effectively final locals, so the count lives in
        // a one-element array.
        int[] finished = {0};
        ScreenShotUtil.CutScreenListener listener = new ScreenShotUtil.CutScreenListener() {
            @Override public void onfinish() { finished[0]++; }
            @Override public void onDismiss() { }
        };

        // The player refuses the permission: the flow ends with the toast.
        ScreenShotUtil.cutScreen(user, listener);
        // Without the write-storage permission, cutScreen asks for it with
        // WRITE_EXTERNAL_STORAGE_REQUEST_CODE2; the test answers the way the system would, by
        // calling onRequestPermissionsResult on the same activity.
        assertEquals(ScreenShotUtil.WRITE_EXTERNAL_STORAGE_REQUEST_CODE2, shadowOf(user).getLastRequestedPermission().requestCode);
        user.onRequestPermissionsResult(ScreenShotUtil.WRITE_EXTERNAL_STORAGE_REQUEST_CODE2,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(string("ppa_util_screenshot_toast_1"), toast());
        assertEquals(1, finished[0]);

        // With the permission, the dialog's save button puts the screen into the album.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, cutScreen skips the request and shows the dialog
        // straight away, so it can be read with no wait in between.
        ScreenShotUtil.cutScreen(user, listener);
        // In this dialog the right button saves, while in the dialog reached after quick register
        // the left button led to the save.
        showing(CommonDialog.class).rightButton.performClick();
        idle();
        assertEquals(string("ppa_util_screenshot_dialog_tips"), toast());
        // A single insert shows that the denied attempt wrote nothing, and finished now counts one
        // onfinish per cutScreen call.
        assertEquals(1, shadowOf(user.getContentResolver()).getInsertStatements().size());
        assertEquals(2, finished[0]);
    }

    @Test
    public void aCapturedScreenImageIsCroppedToItsWidthAndSaved() {
        // doInBackground is called directly on the test thread, so no AsyncTask scheduling is
        // involved.
        Bitmap saved = new SaveTask().doInBackground(whiteScreenImage());
        // A width of 2, not the 3 pixels each row's stride holds, shows that the padding column
        // was dropped; pixel (1,1) reading as opaque white shows the RGBA bytes came through as
        // written.
        assertEquals(2, saved.getWidth());
        assertEquals(2, saved.getHeight());
        assertEquals(Color.WHITE, saved.getPixel(1, 1));
    }
}
