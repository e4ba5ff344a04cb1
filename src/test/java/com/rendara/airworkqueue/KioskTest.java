package com.rendara.airworkqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import app.queue.handler.HandlerRegistry;
import device.InputInjectionShadow;
import server.QueueServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputInjectionShadow.class)
public class KioskTest {
    /**
     * The toast text expected when the guest count is empty or zero.
     */
    private static final String PROMPT = "請輸入人數(Please type the Guest number)";
    private QueueServer server;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device's id, and a server address on this machine, before any activity is built.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        prefs().edit().putString("strServerIP", "127.0.0.1").commit();
        // Binds port 9999, the address the activity polls; the name passed here reappears in the
        // status line.
        server = QueueServer.start("Rendara");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_config", Context.MODE_PRIVATE);
    }

    private static AirWorkQueueActivity launch() {
        return Robolectric.buildActivity(AirWorkQueueActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, for at most 10 seconds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 200 rounds of 50 ms, so a condition that never holds is reported
        // by the caller's assert rather than by this loop.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String submit(AirWorkQueueActivity activity, String number) throws InterruptedException {
        // Cleared first so that only this submit's toast ends the wait; a toast left from an
        // earlier call would stop it at once.
        ShadowToast.reset();
        // Sets the text directly, without the keypad, so no looper wait is needed before pressing
        // Submit.
        activity.guestNumberInput.setText(number);
        activity.submitButton.performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithGroupButtonsAndRegistersItsHandler() throws InterruptedException {
        ActivityController<AirWorkQueueActivity> controller =
                Robolectric.buildActivity(AirWorkQueueActivity.class).setup();
        AirWorkQueueActivity activity = controller.get();
        // Before any ticket is issued, the labels are the bare group letters and the sub-labels
        // are the party ranges.
        assertEquals("A", activity.groupButtonA.label);
        assertEquals("3-4人", activity.groupButtonB.subLabel);
        assertEquals("C", activity.groupButtonC.label);
        assertEquals("9-12人", activity.groupButtonD.subLabel);
        assertNotNull(activity.logoImage.getDrawable());
        assertTrue(HandlerRegistry.instance.handlers.contains(activity.handler));
        // Closing the screen releases its handler and ends both pollers.
        controller.destroy();
        assertFalse(HandlerRegistry.instance.handlers.contains(activity.handler));
        // Joined with a timeout so a poller that keeps running fails the assert below instead of
        // hanging the test.
        activity.queuePoller.join(5000);
        activity.nameFetcher.join(5000);
        assertFalse(activity.queuePoller.isAlive());
        assertFalse(activity.nameFetcher.isAlive());
    }

    @Test
    public void permissionAnswerChecksStorageWithoutError() {
        AirWorkQueueActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Passes if no exception is thrown; the permission is granted first so the storage check
        // sees it.
        activity.onRequestPermissionsResult(1024, new String[0], new int[0]);
    }

    @Test
    public void keypadTypesDigitsAndClearEmptiesTheField() throws InterruptedException {
        AirWorkQueueActivity activity = launch();
        activity.keyButton8.performClick();
        // keyButton8 types "1" and keyButton7 types "0"; each digit arrives through the looper,
        // hence the waits.
        idleUntil(() -> activity.guestNumberInput.getText().toString().equals("1"));
        activity.keyButton7.performClick();
        idleUntil(() -> activity.guestNumberInput.getText().toString().equals("10"));
        assertEquals("10", activity.guestNumberInput.getText().toString());
        activity.clearButton.performClick();
        // Clear takes effect at once, with no looper run.
        assertEquals("", activity.guestNumberInput.getText().toString());
    }

    @Test
    public void submitShowsTheServersTicket() throws InterruptedException {
        AirWorkQueueActivity activity = launch();
        // 3 guests fall in group B (3-4), and a fresh server's first B ticket is number 1.
        assertEquals("Ticket B1", submit(activity, "3"));
        assertEquals("", activity.guestNumberInput.getText().toString());
    }

    @Test
    public void emptyOrZeroCountPromptsAndSendsNothing() throws InterruptedException {
        AirWorkQueueActivity activity = launch();
        assertEquals(PROMPT, submit(activity, ""));
        assertEquals(PROMPT, submit(activity, "0"));
        // "[]" shows that the server issued no ticket, so neither count was sent as a queue
        // request.
        assertEquals("[]", server.board());
    }

    @Test
    public void refusedTicketShowsFailureWithTheServersReason() throws InterruptedException {
        AirWorkQueueActivity activity = launch();
        assertEquals("取號失敗，請聯繫服務員(Failed,Please contact the waiter):"
                + "party size must be 1 to 12, not 13", submit(activity, "13"));
        // More digits than an int holds still reach the server, which refuses them.
        assertEquals("取號失敗，請聯繫服務員(Failed,Please contact the waiter):"
                + "party size must be 1 to 12, not 12345678901", submit(activity, "12345678901"));
    }

    @Test
    public void boardShowsEachGroupsLatestNumber() throws InterruptedException {
        AirWorkQueueActivity activity = launch();
        // 3 gives B1 and then 1 gives A1; group C issued nothing, so it keeps the bare letter.
        submit(activity, "3");
        submit(activity, "1");
        // The board reaches the buttons only on a later poll, so this waits for A1 to show.
        idleUntil(() -> activity.groupButtonA.label.equals("A1"));
        assertEquals("A1", activity.groupButtonA.label);
        assertEquals("B1", activity.groupButtonB.label);
        assertEquals("C", activity.groupButtonC.label);
    }

    @Test
    public void boardUpdatesAgainAfterARefusedPoll() throws Exception {
        server.stop();
        AtomicBoolean failing = new AtomicBoolean(true);
        // Takes over the same port with a server whose status depends on failing, so the poller's
        // first answers are 500.
        HttpServer board = HttpServer.create(new InetSocketAddress("127.0.0.1", 9999), 0);
        board.createContext("/queue", exchange -> {
            byte[] body = "[{\"sFlag\":\"B\",\"iDaySN\":12}]".getBytes();
            exchange.sendResponseHeaders(failing.get() ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        board.start();
        try {
            AirWorkQueueActivity activity = launch();
            // Sleeps without running the looper, so any 500 reply is handled only after the switch
            // to 200.
            Thread.sleep(1000); // its first poll has been answered 500
            failing.set(false);
            // Passes only if polling carries on after an error status.
            idleUntil(() -> activity.groupButtonB.label.equals("B12"));
            assertEquals("B12", activity.groupButtonB.label);
        } finally {
            board.stop(0);
            // Restarted so that tearDown can stop it.
            server = QueueServer.start("Rendara");
        }
    }

    @Test
    public void statusLineShowsServerNameAndDeviceCode() throws InterruptedException {
        AirWorkQueueActivity activity = launch();
        idleUntil(() -> activity.statusView.getText().length() > 0);
        // The name given in setUp followed by "028", the device code used when none is stored.
        assertEquals("Rendara 028", activity.statusView.getText().toString());
    }

    @Test
    public void statusLineShowsConnectErrorWhenServerIsDown() throws Exception {
        server.stop();
        AirWorkQueueActivity activity = launch();
        idleUntil(() -> activity.statusView.getText().length() > 0);
        // Nothing listens on port 9999 at this point, so the name request fails.
        assertEquals("Connect to server error", activity.statusView.getText().toString());
        server = QueueServer.start("Rendara");
    }

    private static AlertDialog openSettings(AirWorkQueueActivity activity) {
        activity.logoImage.performLongClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String field(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** Fills the dialog's fields and presses OK, then returns the toast it shows, if any. */
    private static String confirm(AirWorkQueueActivity activity, String password, String serverIp,
                                  String deviceCode) {
        ShadowToast.reset();
        AlertDialog dialog = openSettings(activity);
        ((EditText) dialog.findViewById(R.id.editPass)).setText(password);
        ((EditText) dialog.findViewById(R.id.textServerIP)).setText(serverIp);
        ((EditText) dialog.findViewById(R.id.textDeviceCode)).setText(deviceCode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so any toast posted on OK is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Every confirm expects the dialog to close on OK, whether the input was accepted or
        // refused.
        assertFalse(dialog.isShowing());
        // Null when OK showed no toast.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsDialogShowsStoredValuesAndDeviceId() {
        AlertDialog dialog = openSettings(launch());
        assertTrue(dialog.isShowing());
        assertEquals("127.0.0.1", field(dialog, R.id.textServerIP));
        assertEquals("028", field(dialog, R.id.textDeviceCode));
        // "G" followed by the ANDROID_ID in upper case: 0123456789abcdef becomes
        // G0123456789ABCDEF.
        assertEquals("G0123456789ABCDEF", field(dialog, R.id.textMac));
    }

    @Test
    public void settingsStoreAndReachThePollersWithTheRightPassword() {
        prefs().edit().putString("strServerIP", "localhost").commit();
        AirWorkQueueActivity activity = launch();
        // Accepted settings show no toast, hence null.
        assertEquals(null, confirm(activity, "YOUR_SETTINGS_PASSWORD", "127.0.0.1", "077"));
        assertEquals("127.0.0.1", prefs().getString("strServerIP", null));
        assertEquals("077", prefs().getString("strDeviceCode", null));
        // The new address reaches the running activity without a relaunch.
        assertEquals("127.0.0.1", activity.serverIp);
    }

    @Test
    public void settingsRefuseBadInputAndStoreNothing() {
        AirWorkQueueActivity activity = launch();
        // Checked in this order: empty password, wrong password, empty device code, empty server
        // IP; each one is refused with its own toast.
        assertEquals("請輸入密碼(Please type the password)", confirm(activity, "", "localhost", "077"));
        assertEquals("密碼錯誤(The password error)", confirm(activity, "secret", "localhost", "077"));
        assertEquals("請輸入設備編號(Please type the device code)",
                confirm(activity, "YOUR_SETTINGS_PASSWORD", "localhost", ""));
        assertEquals("請輸入服務器IP(Please type the server IP)",
                confirm(activity, "YOUR_SETTINGS_PASSWORD", "", "077"));
        // Still the value from setUp after four refusals, and no device code was stored.
        assertEquals("127.0.0.1", prefs().getString("strServerIP", null));
        assertFalse(prefs().contains("strDeviceCode"));
        assertEquals("127.0.0.1", activity.serverIp);
    }

    @Test
    public void cancelClosesSettingsAndStoresNothing() {
        AlertDialog dialog = openSettings(launch());
        ((EditText) dialog.findViewById(R.id.textServerIP)).setText("localhost");
        // Cancel closes the dialog without storing the edited address.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.1", prefs().getString("strServerIP", null));
    }
}
