/*
 * Adapts the EMV reader's controller to the FCSPeripheral contract. init creates mController
 * through r.aaa000 with mListener, open calls startRead with the three entry-mode flags set
 * beforehand, close calls stopRead, and disconnect calls ccc060 and drops the controller.
 * onCardRead broadcasts the data table and the mode, while the listener's other callbacks are only
 * logged.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.bbpos.bb03z.r;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.logger.Logger;

import java.util.Hashtable;

/**
 * Drives the EMV reader through its controller r and broadcasts each card read as
 * BROADCAST_EMV_SWIPE_CREDIT_CARD_READ.
 */
public class EmvSwipeReader extends FCSPeripheral {
    public static final int VENDOR_ID = 0x2B2D;
    public static final int PRODUCT_ID = 0x0003;

    private Context mContext;
    private r mController;
    /**
     * The three flags default to false and are read only when open runs, so they must be set
     * before open to take effect.
     */
    private boolean mIsSwipeEnabled;
    private boolean mIsChipEnabled;
    private boolean mIsContactlessEnabled;

    public EmvSwipeReader(Context context) {
        mContext = context;
    }

    /**
     * Must run first: open, close and disconnect are each no-ops while mController is null.
     */
    public void init() {
        mController = r.aaa000(mContext, mListener);
    }

    public void setIsSwipeEnabled(boolean enabled) {
        mIsSwipeEnabled = enabled;
    }

    public void setIsChipEnabled(boolean enabled) {
        mIsChipEnabled = enabled;
    }

    public void setIsContactlessEnabled(boolean enabled) {
        mIsContactlessEnabled = enabled;
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    /**
     * Starts a read with the enabled entry modes; nothing happens before init.
     */
    @Override
    public void open(UsbManager usbManager) {
        if (mController != null) {
            mController.startRead(mIsSwipeEnabled, mIsChipEnabled, mIsContactlessEnabled);
        }
    }

    @Override
    public void close() {
        if (mController != null) {
            mController.stopRead();
        }
    }

    public void disconnect() {
        if (mController != null) {
            mController.ccc060();
            // Clearing the field makes later open and close calls no-ops until init runs again.
            mController = null;
        }
    }

    private final r.a mListener = new r.a() {
        @Override
        public void onCardRead(String mode, Hashtable<String, String> data) {
            Logger.debug("Sending broadcast with EMV card data");
            final Intent intent = new Intent(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);
            // Receivers read the table under EXTRA_EMV_SWIPE_CREDIT_CARD_DATA and the mode under
            // EXTRA_EMV_SWIPE_RESULT; the Hashtable travels as a Serializable extra.
            intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA, data);
            intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT, mode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void aaa000(boolean isSupported, Hashtable<String, String> tags) {
            Logger.debug("EMV aaa000 supported: " + isSupported + " tags: " + tags);
        }

        @Override
        public void aaa001(boolean hasSelection, Hashtable<String, String> selectionList) {
            Logger.debug("EMV aaa001 selection: " + hasSelection + " list: " + selectionList);
        }

        @Override
        public void aaa002(boolean isSuccess) {
            Logger.debug("EMV aaa002 success: " + isSuccess);
        }
    };
}
