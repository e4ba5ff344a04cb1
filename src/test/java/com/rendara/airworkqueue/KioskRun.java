/*
 * Drives one kiosk session by hand rather than asserting anything: it stores a device id and
 * server address, builds the activity, then carries out the keypad and settings steps that the
 * system properties ask for and prints a snapshot of the screen after each one. Replies arrive
 * from background work posted to the main looper, so every step is followed by waitMillis, which
 * sleeps and runs the looper in turns. Steps whose property is missing are skipped.
 */
package com.rendara.airworkqueue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import device.InputInjectionShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the kiosk as the host (Robolectric) would and feeds it a user's input from system
 * properties: server (the address to store, default 127.0.0.1), digits (pressed on the keypad,
 * then Submit), and password, serverIp, deviceCode (entered in the settings dialog, then OK).
 * Left out of the test run; start it with mvn -q test -Dtest=KioskRun -Ddigits=3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputInjectionShadow.class)
public class KioskRun {

    @Test
    public void run() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, as KioskTest does, so the screen is created with
        // this id and address already present.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        SharedPreferences prefs = app.getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the address is stored before buildActivity runs.
        prefs.edit().putString("strServerIP", System.getProperty("server", "127.0.0.1")).commit();
        AirWorkQueueActivity activity = Robolectric.buildActivity(AirWorkQueueActivity.class).setup().get();
        // A little over one polling round, so that the status line and the board have arrived.
        waitMillis(3500);
        show("kiosk opened", activity);

        String digits = System.getProperty("digits", "");
        if (!digits.isEmpty()) {
            // Indexed by digit: keyButton7 types 0 and keyButton16 types 9, so digit '3' presses
            // keys[3], keyButton10.
            Button[] keys = {activity.keyButton7, activity.keyButton8, activity.keyButton9,
                    activity.keyButton10, activity.keyButton11, activity.keyButton12,
                    activity.keyButton13, activity.keyButton14, activity.keyButton15,
                    activity.keyButton16};
            for (char digit : digits.toCharArray()) {
                int typed = activity.guestNumberInput.length();
                // Only the characters 0-9 are allowed; any other character gives an index outside
                // 0..9 and throws.
                keys[digit - '0'].performClick();
                // The pressed digit appears in the field only after the main looper runs, so this
                // waits for the length to change, at most 100 rounds of 50 ms, about 5 s, before
                // the next key is pressed.
                for (int i = 0; i < 100 && activity.guestNumberInput.length() == typed; i++) {
                    waitMillis(50);
                }
            }
            show("typed " + digits, activity);
            activity.submitButton.performClick();
            waitMillis(3500);
            show("pressed Submit", activity);
        }

        String password = System.getProperty("password");
        if (password != null) {
            activity.logoImage.performLongClick();
            // The long press has just opened the settings dialog, so it is the latest one the
            // shadow recorded.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            show("long press on the logo", activity);
            ((EditText) dialog.findViewById(R.id.editPass)).setText(password);
            EditText serverIp = dialog.findViewById(R.id.textServerIP);
            // With no serverIp property the field's current text is written back unchanged, so OK
            // confirms the stored value.
            serverIp.setText(System.getProperty("serverIp", serverIp.getText().toString()));
            EditText deviceCode = dialog.findViewById(R.id.textDeviceCode);
            deviceCode.setText(System.getProperty("deviceCode", deviceCode.getText().toString()));
            show("settings entered", activity);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitMillis(3500);
            show("pressed OK", activity);
            // Prints both the stored preferences and the activity's serverIp field, to show
            // whether the confirmed address reached the running screen without a restart.
            System.out.println("stored settings: " + prefs.getAll() + ", server in use: " + activity.serverIp);
        }
    }

    /**
     * Each round sleeps 50 ms and then runs everything queued on the main looper; the time is
     * rounded up to whole rounds, so 3500 gives 70 rounds and 120 gives 3.
     */
    private static void waitMillis(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(String step, AirWorkQueueActivity activity) {
        System.out.println("== " + step);
        System.out.println("number field:  " + activity.guestNumberInput.getText());
        System.out.println("status line:   " + activity.statusView.getText());
        System.out.println("group buttons: " + activity.groupButtonA.label + " | " + activity.groupButtonB.label
                + " | " + activity.groupButtonC.label + " | " + activity.groupButtonD.label);
        // Null when no toast has been shown.
        System.out.println("latest toast:  " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The fields are printed only while the settings dialog is open; once OK closes it, they
        // are skipped.
        if (dialog != null && dialog.isShowing()) {
            for (int id : new int[] {R.id.editPass, R.id.textServerIP, R.id.textDeviceCode, R.id.textMac}) {
                EditText field = dialog.findViewById(id);
                // Each field is labelled by its hint.
                System.out.println("dialog " + field.getHint() + ": " + field.getText());
            }
        }
    }
}
