/*
 * Static entry point for four USB peripherals: a card reader, an EMV reader, an RFID reader and a
 * UHF reader. init must run first, since most methods dereference its fields without checks. init
 * stores the context, creates each peripheral and calls refresh. refresh matches attached devices
 * to peripherals and asks for USB permission one device at a time, and the permission receiver
 * resumes the scan after each grant. The start and stop methods then delegate to the peripherals,
 * and the RFID and UHF peripherals report reads back through the BROADCAST_TAG_READ action defined
 * here.
 */
package com.garbevia.tools.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garbevia.tools.devices.impl.CardReaderPeripheral;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.garbevia.tools.devices.impl.UHFPeripheral;
import com.garbevia.tools.logger.Logger;

public class FCSDeviceManager {

    /**
     * Action of the PendingIntent built for every permission request; registerBroadcastReceiver
     * filters on it so the reply reaches mPermissionBroadcastReceiver.
     */
    protected static final String ACTION_USB_PERMISSION = "com.garbevia.internalrfid.USB_PERMISSION";
    public static final String BROADCAST_CREDIT_CARD_READ = "com.garbevia.tools.device.CREDIT_CARD_READ";
    public static final String EXTRA_CREDIT_CARD_TRACKS = "com.garbevia.tools.device.EXTRA_TRACKS";
    /**
     * The RFID and UHF peripherals send this action with the tag UID string under EXTRA_TAG_UID,
     * so receivers filter on these constants.
     */
    public static final String BROADCAST_TAG_READ = "com.garbevia.tools.device.RFID_TAG_READ";
    public static final String EXTRA_TAG_UID = "com.garbevia.tools.device.EXTRA_UID";
    public static final String BROADCAST_EMV_SWIPE_CREDIT_CARD_READ = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ";
    public static final String EXTRA_EMV_SWIPE_CREDIT_CARD_DATA = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA";
    public static final String EXTRA_EMV_SWIPE_RESULT = "com.garbevia.tools.device.EMV_SWIPE_RESULT";

    /**
     * Set by init and used both to register the permission receiver and to build the permission
     * PendingIntent.
     */
    protected static Context mContext;

    private static UsbManager mUsbManager;
    protected static CardReaderPeripheral mCardReader;
    protected static EmvSwipeReader mEmvSwipeReader;
    protected static RFIDPeripheral mRFIDReader;
    protected static UHFPeripheral mUHFReader;
    /**
     * Only stored and returned here; RFIDPeripheral.open reads it into a log message.
     */
    private static boolean keepACSLightsOn;

    /**
     * Fires once per request. It unregisters itself on any reply and, when permission was granted,
     * rescans so the next device still lacking permission gets asked.
     */
    private final static BroadcastReceiver mPermissionBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.debug("ACTION RECEIVED: " + intent.getAction());
            // It unregisters before calling refresh, because refresh can register this same
            // receiver object again for the next device still lacking permission.
            mContext.unregisterReceiver(this);
            // A denial, or a missing extra that defaults to false, stops the scan until something
            // calls refresh again.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                FCSDeviceManager.refresh(true);
            }
        }
    };

    /**
     * The peripherals are created here, and calling init again replaces all four instances and
     * rescans the bus.
     */
    public static void init(Context context) {
        FCSDeviceManager.mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mCardReader = new CardReaderPeripheral(FCSDeviceManager.mContext);
        mRFIDReader = new RFIDPeripheral(FCSDeviceManager.mContext, mUsbManager);
        mUHFReader = new UHFPeripheral(FCSDeviceManager.mContext, mUsbManager);
        mEmvSwipeReader = new EmvSwipeReader(FCSDeviceManager.mContext);

        // Passing true means a permitted UHF reader gets init, which attaches its interface and
        // sets power, but reading does not start until startUHFReader.
        refresh(true);
    }

    public static EmvSwipeReader getEmvSwipeReader() {
        return mEmvSwipeReader;
    }

    /**
     *
     * @return status of the keep lights on flag
     */
    public static boolean isKeepACSLightsOn() {
        return keepACSLightsOn;
    }

    /**
     *
     * @param lightsOn flag to enable or disable lights on
     */
    public static void setKeepACSLightsOn(boolean lightsOn) {
        keepACSLightsOn = lightsOn;
    }

    /*
        Card Reader
     */
    public static void startCardReader() {
        // The card reader got its device in refresh and receives the UsbManager only when opened.
        mCardReader.open(mUsbManager);
    }

    public static void stopCardReader() {
        mCardReader.close();
    }

    public static CardReaderPeripheral getCardReader() {
        return mCardReader;
    }


    /*
        RFID Reader
     */
    public static void openRfidReader() {
        // This guard lets the method run harmlessly before init has created the peripheral.
        if (mRFIDReader != null) {
            mRFIDReader.open();
        }
    }

    public static void closeRfidReader() {
        mRFIDReader.close();
    }


    /*
        UHF Reader
     */
    public static void startUHFReader() {
        mUHFReader.open(mUsbManager);
    }

    public static void stopUHFReader() {
        mUHFReader.close();
    }

    /*
        EMV Reader
     */


    public static void startEmvReader() {
        // Every start variant sets all three entry-mode flags before open, so the most recent call
        // decides the modes: all on here, swipe only, chip plus contactless, chip only, or
        // contactless only.
        mEmvSwipeReader.setIsSwipeEnabled(true);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager);
    }

    /**
     * Start swipe only reader
     */
    public static void startEmvSwipeReader() {
        mEmvSwipeReader.setIsSwipeEnabled(true);
        mEmvSwipeReader.setIsChipEnabled(false);
        mEmvSwipeReader.setIsContactlessEnabled(false);
        mEmvSwipeReader.open(mUsbManager);
    }


    /**
     * Start insert and tap reader
     */
    public static void startEmvDipTapReader() {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager);
    }

    /**
     * Start insert only reader
     */
    public static void startEmvInsertReader() {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(true);
        mEmvSwipeReader.setIsContactlessEnabled(false);
        mEmvSwipeReader.open(mUsbManager);
    }

    /**
     * Start tap only reader.
     */
    public static void startEmvTapReader() {
        mEmvSwipeReader.setIsSwipeEnabled(false);
        mEmvSwipeReader.setIsChipEnabled(false);
        mEmvSwipeReader.setIsContactlessEnabled(true);
        mEmvSwipeReader.open(mUsbManager);
    }

    public static void stopEMVReader() {
        mEmvSwipeReader.close();
    }

    public static void disconnectEMVReader() {
        mEmvSwipeReader.disconnect();
    }


    /**
     * Checks the detached device against the card, UHF and RFID readers in that order. A match on
     * none, including the EMV reader, is ignored. UHF uses disconnect, which also clears its USB
     * interface.
     */
    public static void disconnectDevice(UsbDevice device) {
        if (mCardReader.isUsbDevice(device)) {
            mCardReader.close();
        } else if (mUHFReader.isUsbDevice(device)) {
            mUHFReader.disconnect();
        } else if (mRFIDReader.isUsbDevice(device)) {
            closeRfidReader();
        }
    }

    /**
     * The loop stops at the first reader lacking permission, so only one request is outstanding.
     * The receiver's refresh(true) resumes the scan once the user grants it. The EMV reader is
     * initialised without a permission check.
     */
    public static void refresh(boolean startUhf) {
        Logger.debug("Refresh called");
        // Example: with a card reader and an RFID reader both unpermitted, the first pass asks for
        // the card reader and stops. Its grant reruns the scan, which now asks for the RFID
        // reader. A second grant opens it. The map's iteration order decides which device is asked
        // about first.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            Logger.debug("connected device: " + device.getDeviceName());
            if (mCardReader.isUsbDevice(device)) {
                // The device is stored even without permission, so startCardReader can use it once
                // permission is granted.
                mCardReader.setUsbDevice(device);
                if (!checkDeviceForPermission(device)) {
                    break;
                }
            } else if (mUHFReader.isUsbDevice(device)) {
                Logger.debug("Found the UHF device");
                if (checkDeviceForPermission(device)) {
                    // Passing false lets a caller rescan without re-initialising the UHF reader;
                    // init and the permission receiver both pass true.
                    if (startUhf) {
                        mUHFReader.init(device);
                    }
                } else {
                    break;
                }
            } else if (mEmvSwipeReader.isUsbDevice(device)) {
                Logger.debug("Found the EMV reader device");
                // Unlike the other peripherals, this one is given no device argument.
                mEmvSwipeReader.init();
            } else if (mRFIDReader.isUsbDevice(device)) {
                Logger.debug(String.format("vendor: %d product: %d", device.getVendorId(), device.getProductId()));
                mRFIDReader.setUsbDevice(device);
                if (checkDeviceForPermission(device)) {
                    // Unlike the card and UHF readers, the RFID reader is opened as soon as
                    // permission exists.
                    openRfidReader();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns false after asking. The answer arrives later through ACTION_USB_PERMISSION, which
     * triggers another refresh when granted.
     */
    private static boolean checkDeviceForPermission(UsbDevice device) {
        if (!mUsbManager.hasPermission(device)) {
            Logger.debug("requesting permission for device: " + device.getDeviceName());
            registerBroadcastReceiver();
            // The system answers by broadcasting this intent with
            // UsbManager.EXTRA_PERMISSION_GRANTED added, which the receiver reads.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
            return false;
        } else {
            Logger.debug("device permission already granted: " + device.getDeviceName());
        }
        return true;
    }

    /**
     * Each registration pairs with the receiver's self-unregistration when the reply arrives.
     */
    private static void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction("permission");

        mContext.registerReceiver(mPermissionBroadcastReceiver, filter);
    }


}
