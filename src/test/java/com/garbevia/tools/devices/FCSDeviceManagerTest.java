/*
 * Checks how FCSDeviceManager opens each kind of USB reader and broadcasts what it reads. A test
 * attaches a shadowed device, calls refresh, starts a read where the reader needs one, feeds a
 * card or tag through the stub libraries and then checks the broadcast the manager sends. A
 * receiver registered before each test collects every broadcast of the three read actions into
 * broadcasts, and the tests wait on that list through AppRun.waitFor.
 */
package com.garbevia.tools.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.bbpos.bb03z.l;
import com.garbevia.stubs.UsbPermissionDialog;
import com.garbevia.stubs.UsbReaderDevices;
import com.garbevia.timetracker.AppRun;
import com.garbevia.tools.devices.impl.CardReaderPeripheral;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FCSDeviceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the receiver can add to the list while a waitFor condition or a get on the
     * test thread is reading it.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ);
        filter.addAction(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ);
        filter.addAction(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Clears earlier broadcasts so that the first one after laying the card belongs to this card.
     * layCard must find an open reader, and a null uid (a bad read) is expected to come back as an
     * empty UID.
     */
    private String readCard(byte[] uid) {
        broadcasts.clear();
        assertTrue(Reader.layCard(uid));
        AppRun.waitFor(() -> !broadcasts.isEmpty());
        return broadcasts.get(0).getStringExtra(FCSDeviceManager.EXTRA_TAG_UID);
    }

    @Test
    public void asksPermissionOnceAScanThenOpensTheRfidReader() {
        UsbDevice device = UsbReaderDevices.attach("/dev/bus/usb/001/004", 0x072F, 0x2200, false);
        // The stub's counters are static, so they are reset here before this test's requests are
        // counted.
        UsbPermissionDialog.sRequests = 0;
        UsbPermissionDialog.sUserDenies = true;
        FCSDeviceManager.refresh(false);
        // Runs a few queued main-looper tasks, enough for the denied request to be delivered, then
        // checks that this scan made only one request.
        for (int i = 0; i < 5; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertEquals(1, UsbPermissionDialog.sRequests);
        UsbPermissionDialog.sUserDenies = false;
        // A second scan asks again even though the first was denied. This time the stub grants
        // permission, so the reader opens and reads a card.
        FCSDeviceManager.refresh(false);
        AppRun.waitFor(AppRun::backgroundIdle);
        assertEquals(2, UsbPermissionDialog.sRequests);
        assertTrue(((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(device));
        assertEquals("0A1B2C3D", readCard(AppRun.bytes("0A1B2C3D")));
        FCSDeviceManager.disconnectDevice(device);
        AppRun.waitFor(AppRun::backgroundIdle);
    }

    @Test
    public void rfidReaderBroadcastsUidsAndBadReadsUntilDisconnected() {
        UsbDevice device = UsbReaderDevices.attach("/dev/bus/usb/001/005", 0x072F, 0x2200, true);
        FCSDeviceManager.refresh(true);
        AppRun.waitFor(AppRun::backgroundIdle);
        assertEquals("04A1B2C3D4E580", readCard(AppRun.bytes("04A1B2C3D4E580")));
        // A null card makes the stub reader answer status 63 00 with no UID bytes, which is
        // broadcast as an empty UID.
        assertEquals("", readCard(null));
        FCSDeviceManager.disconnectDevice(device);
        AppRun.waitFor(AppRun::backgroundIdle);
        // Once disconnected, the reader is closed, so no open reader is left to take the card.
        assertFalse(Reader.layCard(AppRun.bytes("0A1B2C3D")));
    }

    @Test
    public void uhfReaderBroadcastsTheEndOfEachTagIdUntilStopped() {
        UsbReaderDevices.attach("/dev/bus/usb/001/006", 4901, 49193, true);
        FCSDeviceManager.refresh(true);
        FCSDeviceManager.startUHFReader();
        // The tag is laid in the field after the reader starts. The broadcast carries only the
        // last six hex digits of its id, 345678 here.
        UsbReaderDevices.sUhfTagsInField.add("E2003412B802011512345678");
        AppRun.waitFor(() -> !broadcasts.isEmpty());
        FCSDeviceManager.stopUHFReader();
        UsbReaderDevices.sUhfTagsInField.clear();
        AppRun.waitFor(AppRun::backgroundIdle);
        assertTrue(AppRun.backgroundIdle());
        assertEquals("345678", broadcasts.get(0).getStringExtra(FCSDeviceManager.EXTRA_TAG_UID));
    }

    @Test
    public void cardReaderBroadcastsTheTracksOfASwipeUntilStopped() {
        UsbReaderDevices.attach("/dev/bus/usb/001/007", CardReaderPeripheral.VENDOR_ID, CardReaderPeripheral.PRODUCT_ID, true);
        FCSDeviceManager.refresh(true);
        FCSDeviceManager.startCardReader();
        // The swipe holds two tracks, each ending at ?, followed by a carriage return. The
        // broadcast splits them into two strings and drops the return.
        UsbReaderDevices.swipeCard("%B4111111111111111^DOE/JANE^2812101?;4111111111111111=2812101?\r");
        AppRun.waitFor(() -> !broadcasts.isEmpty());
        FCSDeviceManager.stopCardReader();
        AppRun.waitFor(AppRun::backgroundIdle);
        assertTrue(AppRun.backgroundIdle());
        assertArrayEquals(new String[]{"%B4111111111111111^DOE/JANE^2812101?", ";4111111111111111=2812101?"},
                broadcasts.get(0).getStringArrayExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS));
    }

    @Test
    public void emvReaderBroadcastsCardsReadInTheEnabledModes() {
        UsbReaderDevices.attach("/dev/bus/usb/001/008", EmvSwipeReader.VENDOR_ID, EmvSwipeReader.PRODUCT_ID, true);
        FCSDeviceManager.refresh(true);
        Hashtable<String, String> data = new Hashtable<>();
        data.put("maskedPAN", "411111XXXXXX1111");
        FCSDeviceManager.startEmvReader();
        assertTrue(l.presentCard(l.SWIPE, data));
        AppRun.waitFor(() -> !broadcasts.isEmpty());
        assertEquals(data, broadcasts.get(0).getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA));
        assertEquals(l.SWIPE, broadcasts.get(0).getStringExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT));
        // With the tap reader started, an inserted chip card is refused and a contactless one is
        // read, which gives the second broadcast.
        FCSDeviceManager.startEmvTapReader();
        assertFalse(l.presentCard(l.CHIP, data));
        assertTrue(l.presentCard(l.CONTACTLESS, data));
        // After the reader is disconnected, a tap is expected to be refused, so no third broadcast
        // follows.
        FCSDeviceManager.disconnectEMVReader();
        assertFalse(l.presentCard(l.CONTACTLESS, data));
        AppRun.waitFor(() -> broadcasts.size() > 1);
        assertEquals(2, broadcasts.size());
    }
}
