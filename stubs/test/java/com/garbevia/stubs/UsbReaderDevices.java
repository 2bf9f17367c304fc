/*
 * An OUT bulk transfer on a connection stores one reply, and the next IN transfer on the same
 * connection returns it in place of a device's own reply. With no stored reply, an IN transfer
 * waits up to its timeout for a swiped card and returns -1 if none comes.
 */
package com.garbevia.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import com.garbevia.tools.devices.minime.CMD_AntPortOp;
import com.garbevia.tools.devices.minime.CMD_Iso18k6cTagAccess;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB readers themselves (a Robolectric shadow of UsbDeviceConnection). The UHF
 * reader answers each command report (MtiCmd's framing) with one report, an inventory from the
 * tags laid in its field (sUhfTagsInField), taking a few milliseconds; the magnetic-stripe reader
 * hands a card swiped with swipeCard to the next IN transfer, and times out while none is swiped.
 * attach plugs a reader in.
 */
@Implements(UsbDeviceConnection.class)
public class UsbReaderDevices extends ShadowUsbDeviceConnection {
    public static final List<String> sUhfTagsInField = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<String> sSwipes = new LinkedBlockingQueue<>();
    private byte[] mAnswer;

    public static UsbDevice attach(String name, int vendorId, int productId, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Every device attached here reports the serial 0001, whatever its path,
                        // unlike real devices, which carry their own serial.
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void swipeCard(String tracks) {
        sSwipes.add(tracks);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            mAnswer = answer(buffer);
            return length;
        }
        byte[] data = mAnswer;
        mAnswer = null;
        try {
            String swipe = data == null ? sSwipes.poll(timeout, TimeUnit.MILLISECONDS) : null;
            if (swipe != null) {
                data = swipe.getBytes("US-ASCII");
            }
        } catch (Exception e) {
            return -1;
        }
        if (data == null) {
            return -1;
        }
        System.arraycopy(data, 0, buffer, 0, Math.min(length, data.length));
        return Math.min(length, data.length);
    }

    /**
     * 'R', the command code, the status (0 success, 1 failure), the data count, the data.
     */
    private static byte[] answer(byte[] command) {
        byte[] answer = new byte[64];
        answer[0] = 'R';
        answer[1] = command[1];
        answer[2] = 1;
        if (command[0] == 'C' && command[1] == CMD_AntPortOp.RFID_AntennaPortSetPowerLevel.CMD_CODE && command[2] == 1) {
            answer[2] = 0;
        } else if (command[0] == 'C' && command[1] == CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory.CMD_CODE) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return answer;
            }
            answer[2] = 0;
            answer[3] = 1;
            answer[4] = (byte) sUhfTagsInField.size();
            if (!sUhfTagsInField.isEmpty()) {
                String id = sUhfTagsInField.get(0);
                answer[3] = (byte) (2 + id.length() / 2);
                answer[5] = (byte) (id.length() / 2);
                for (int i = 0; i < id.length() / 2; i++) {
                    answer[6 + i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
                }
            }
        }
        return answer;
    }
}
