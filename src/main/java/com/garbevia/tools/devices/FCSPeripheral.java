package com.garbevia.tools.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * A USB reader that FCSDeviceManager finds by its ids, then opens and closes.
 */
public abstract class FCSPeripheral {
    private UsbDevice mDevice;

    public void setUsbDevice(UsbDevice device) {
        mDevice = device;
    }

    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    public abstract boolean isUsbDevice(UsbDevice device);

    public abstract void open(UsbManager usbManager);

    public abstract void close();
}
