package com.garbevia.timetracker;

import com.acs.smartcard.Reader;
import com.garbevia.stubs.QuickBaseServer;
import com.garbevia.timetracker.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under its host against the QuickBase stand-in and plays the events of
 * -Devents="…", separated by commas: "rfid HEX" (a card on the ACS reader), "rfid" (a bad read),
 * "nfc HEX" (an NFC tag), "in", "out" (a button) and "ok" (the dialog's button). The screen is
 * printed after each. Run with: mvn -q test -Dtest=Start -Devents="rfid 0A1B2C3D, in, ok"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        QuickBaseServer server = QuickBaseServer.start();
        ActivityController<MainActivity> controller = AppRun.launch();
        MainActivity activity = controller.get();
        System.out.println("start: " + AppRun.screen(activity));
        for (String event : System.getProperty("events", "").split(",")) {
            String[] words = event.trim().split("\\s+");
            if (words[0].equals("rfid")) {
                Reader.layCard(words.length > 1 ? AppRun.bytes(words[1]) : null);
            } else if (words[0].equals("nfc")) {
                AppRun.tapNfcTag(controller, words[1]);
            } else if (words[0].equals("in")) {
                AppRun.click(activity, R.id.btn_clock_in);
            } else if (words[0].equals("out")) {
                AppRun.click(activity, R.id.btn_clock_out);
            } else if (words[0].equals("ok")) {
                AppRun.pressOk();
            } else if (!words[0].isEmpty()) {
                System.out.println("unknown event: " + event.trim());
                continue;
            }
            AppRun.settle(activity);
            System.out.println(event.trim() + ": " + AppRun.screen(activity));
        }
        AppRun.finish(controller);
        server.stop();
    }
}
