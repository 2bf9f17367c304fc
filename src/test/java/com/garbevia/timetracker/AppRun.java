/*
 * Test helpers that start MainActivity under Robolectric with a stub ACS reader attached and NFC
 * reported present. They then drive the app by rendering its screen as a string, clicking buttons,
 * dismissing dialogs and delivering NFC intents. Waiting idles the main looper while polling the
 * AsyncTask pool, so work that pool threads post back to the main thread also gets run.
 */
package com.garbevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.garbevia.stubs.UsbReaderDevices;
import com.garbevia.timetracker.activities.MainActivity;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with an ACS reader attached and NFC on, and reads and works its
 * screen.
 */
public class AppRun {

    public static ActivityController<MainActivity> launch() {
        // The reader and the NFC feature are set up before the activity is built, so both are
        // present by the time it is created and resumed.
        UsbReaderDevices.attach("/dev/bus/usb/001/002", 0x072F, 0x2200, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        settle(controller.get());
        return controller;
    }

    public static boolean backgroundIdle() {
        // True when no AsyncTask pool thread is running a task; the cast holds because that
        // executor is a ThreadPoolExecutor.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    /** Closes the ACS reader that the app leaves open, so the next run's reader is the only one. */
    public static void finish(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        FCSDeviceManager.closeRfidReader();
        waitFor(AppRun::backgroundIdle);
    }

    /** Runs the main looper until done, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline bounds a wait whose condition never comes true, so a stuck run returns and
        // fails on its assertions instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            // Each pass runs every due main-looper task and then sleeps 20 ms so pool threads can
            // post more. The body runs at least once, even when done is already true.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    /** Waits until no background work runs and the screen stays the same for half a second. */
    public static void settle(Activity activity) {
        final String[] last = {""};
        final int[] same = {0};
        waitFor(() -> {
            String now = screen(activity);
            // Twenty-five unchanged 20 ms polls make about half a second; any change resets the
            // count to zero.
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] >= 25 && backgroundIdle();
        });
    }

    public static String screen(Activity activity) {
        // Builds a string such as uid "3D2C1B0A", Clock In enabled, Clock Out disabled, which the
        // tests compare whole or by prefix and suffix.
        String screen = "uid \"" + ((TextView) activity.findViewById(R.id.uid)).getText() + "\", Clock In "
                + state(activity, R.id.btn_clock_in) + ", Clock Out " + state(activity, R.id.btn_clock_out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog subclass, so it is checked first; any other showing
        // alert adds its title and message.
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            return screen + ", progress showing";
        } else if (dialog != null && dialog.isShowing()) {
            return screen + ", dialog \"" + shadowOf(dialog).getTitle() + "\": \"" + shadowOf(dialog).getMessage() + "\"";
        }
        return screen;
    }

    private static String state(Activity activity, int id) {
        return activity.findViewById(id).isEnabled() ? "enabled" : "disabled";
    }

    public static void pressOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Does nothing when no alert is showing, so it can be called after a screen without a
        // dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    public static void click(Activity activity, int id) {
        // Only enabled buttons are clicked, as a user could, so pressing a disabled button leaves
        // the screen unchanged.
        if (activity.findViewById(id).isEnabled()) {
            activity.findViewById(id).performClick();
        }
    }

    public static void tapNfcTag(ActivityController<MainActivity> controller, String hex) {
        Tag tag = Tag.createMockTag(bytes(hex), new int[0], new Bundle[0], 0L);
        // The intent arrives through newIntent, as the single-top foreground-dispatch intent
        // would, carrying a mock tag with no tech lists.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    public static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte takes two hex digits, so "0A1B" gives 0x0A and 0x1B; an odd final digit is
            // ignored.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
