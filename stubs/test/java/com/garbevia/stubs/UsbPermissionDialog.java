package com.garbevia.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog (a Robolectric shadow of UsbManager): a request
 * is answered and its PendingIntent sent at once, granted as when the user presses OK, or denied
 * while sUserDenies is set. sRequests counts the requests.
 */
@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    public static boolean sUserDenies;
    public static int sRequests;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        sRequests++;
        if (!sUserDenies) {
            grantPermission(device);
        }
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, !sUserDenies));
    }
}
