package com.garbevia.tools.devices.minime;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garbevia.tools.logger.Logger;

/**
 * The UHF reader's USB link: a command goes out as one report on the OUT endpoint and its
 * answer comes back as one report on the IN endpoint.
 */
public class UsbCommunication {
    public static final int REPORT_SIZE = 64;
    private static final int TIMEOUT_MS = 1000;

    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    public static UsbCommunication newInstance() {
        return new UsbCommunication();
    }

    /**
     * Opens the device, claims its interface and keeps its endpoints; (null, null) releases them.
     */
    public synchronized void setUsbInterface(UsbManager usbManager, UsbDevice device) {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        if (usbManager == null || device == null) {
            return;
        }
        mInterface = device.getInterface(0);
        mEndpointIn = null;
        mEndpointOut = null;
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                mEndpointIn = endpoint;
            } else {
                mEndpointOut = endpoint;
            }
        }
        mConnection = usbManager.openDevice(device);
        if (mConnection != null && !mConnection.claimInterface(mInterface, true)) {
            Logger.debug("UHF reader interface could not be claimed");
        }
    }

    /**
     * Sends one report and returns the answer's report, or null when either transfer fails.
     */
    public synchronized byte[] transfer(byte[] report) {
        if (mConnection == null || mEndpointIn == null || mEndpointOut == null
                || mConnection.bulkTransfer(mEndpointOut, report, report.length, TIMEOUT_MS) < 0) {
            return null;
        }
        byte[] answer = new byte[REPORT_SIZE];
        return mConnection.bulkTransfer(mEndpointIn, answer, answer.length, TIMEOUT_MS) < 0 ? null : answer;
    }
}
