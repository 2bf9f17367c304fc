/*
 * Robolectric tests of MainActivity against a stub QuickBase server. Each test starts the server
 * and the app, lays cards on the stub ACS reader or taps NFC tags, and checks the screen string
 * once things settle. Card and tag bytes show reversed, so 0A1B2C3D appears as uid 3D2C1B0A and
 * 11223344 as 44332211.
 */
package com.garbevia.timetracker;

import android.nfc.NfcAdapter;

import com.acs.smartcard.Reader;
import com.garbevia.stubs.QuickBaseServer;
import com.garbevia.timetracker.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A tag the stub server resolves to a bartender, unlike 01020304.
     */
    private static final String REGISTERED = "0A1B2C3D";
    private QuickBaseServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = QuickBaseServer.start();
        controller = AppRun.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The app is finished first, closing the reader and waiting for pool work, before the
        // server goes away.
        AppRun.finish(controller);
        server.stop();
    }

    private String layCard(String uid) {
        // A null uid lays a card whose id cannot be read, which yields the Bad tag read dialog.
        assertTrue(Reader.layCard(uid == null ? null : AppRun.bytes(uid)));
        AppRun.settle(activity);
        return AppRun.screen(activity);
    }

    private String press(int button) {
        AppRun.click(activity, button);
        AppRun.settle(activity);
        String screen = AppRun.screen(activity);
        // The screen is captured before OK is pressed, so it still shows the result dialog;
        // dismissing the dialog readies the next step.
        AppRun.pressOk();
        return screen;
    }

    @Test
    public void clocksInThenOut() {
        // Each lay of the same card reloads its time card, so the enabled button flips after every
        // clock action.
        assertEquals("uid \"3D2C1B0A\", Clock In enabled, Clock Out disabled", layCard(REGISTERED));
        assertTrue(press(R.id.btn_clock_in).endsWith("Clock Out disabled, dialog \"Success\": \"Your time card has been saved.\""));
        assertEquals("uid \"3D2C1B0A\", Clock In disabled, Clock Out enabled", layCard(REGISTERED));
        assertTrue(press(R.id.btn_clock_out).endsWith("dialog \"Success\": \"Your time card has been saved.\""));
        assertEquals("uid \"3D2C1B0A\", Clock In enabled, Clock Out disabled", layCard(REGISTERED));
    }

    @Test
    public void keepsTheProgressUpUntilTheTimeCardIsRead() throws InterruptedException {
        String start = AppRun.screen(activity);
        List<String> screens = new ArrayList<>(Collections.singletonList(start));
        assertTrue(Reader.layCard(AppRun.bytes(REGISTERED)));
        long deadline = System.currentTimeMillis() + 10000;
        while (!screens.get(screens.size() - 1).startsWith("uid \"3D2C1B0A\"") && System.currentTimeMillis() < deadline) {
            // Running one task at a time lets no intermediate screen slip by. The expected list
            // shows that the progress dialog stays up until the same step that shows the uid and
            // the buttons.
            shadowOf(getMainLooper()).runOneTask();
            String now = AppRun.screen(activity);
            if (!now.equals(screens.get(screens.size() - 1))) {
                screens.add(now);
            }
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(start, start + ", progress showing", "uid \"3D2C1B0A\", Clock In enabled, Clock Out disabled"), screens);
    }

    @Test
    public void showsErrorsAndLooksUpTheNextTag() {
        assertTrue(layCard(null).endsWith("dialog \"Bad tag read\": \"The tag could not be read. Please lay it on the reader again.\""));
        AppRun.pressOk();
        assertTrue(layCard("01020304").endsWith("dialog \"Error\": \"This tag is not registered to a bartender.\""));
        AppRun.pressOk();
        // A changed server password makes the lookup fail, and QuickBase's own error text is shown
        // after "QuickBase error: ".
        server.setPassword("changed");
        assertTrue(layCard(REGISTERED).endsWith("dialog \"Error\": \"QuickBase error: Unknown username/password\""));
        AppRun.pressOk();
        server.setPassword("YOUR_PASSWORD");
        assertEquals("uid \"3D2C1B0A\", Clock In enabled, Clock Out disabled", layCard(REGISTERED));
        // With the server down, the Volley error's toString is shown, so the check uses contains.
        server.stop();
        assertTrue(layCard(REGISTERED).contains("dialog \"Error\": \"com.android.volley.NoConnectionError"));
    }

    @Test
    public void readsNfcTagsWhileResumed() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Resuming must enable foreground dispatch for this activity, and pausing must disable it
        // again.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        AppRun.tapNfcTag(controller, "11223344");
        AppRun.settle(activity);
        assertEquals("uid \"44332211\", Clock In enabled, Clock Out disabled", AppRun.screen(activity));
        controller.pause();
        assertEquals(activity, shadowOf(adapter).getDisabledActivity());
        // The activity is resumed again so that tearDown's pause starts from the resumed state.
        controller.resume();
    }
}
