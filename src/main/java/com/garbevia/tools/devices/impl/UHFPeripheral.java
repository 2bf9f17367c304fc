/*
 * Drives a UHF reader over USB, matched by fixed vendor and product ids, through UsbCommunication
 * and MtiCmd commands. After permission, FCSDeviceManager calls init, which attaches the interface
 * and sets power. open then starts a loop on AsyncTask's pool that runs inventory commands for as
 * long as mIsOpen holds. The loop emits the last six characters of each tag id, and these are
 * delivered on the target scheduler and broadcast as BROADCAST_TAG_READ. close clears mIsOpen so
 * the loop ends after its current pass, and disconnect also detaches the interface.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.devices.minime.CMD_AntPortOp;
import com.garbevia.tools.devices.minime.CMD_Iso18k6cTagAccess;
import com.garbevia.tools.devices.minime.MtiCmd;
import com.garbevia.tools.devices.minime.UsbCommunication;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UHFPeripheral extends FCSPeripheral {
    /**
     * Passed as a byte to the antenna power command in setPowerLevel.
     */
    private static final int POWER_LEVEL = 14;

    private static final String TAG = UHFPeripheral.class.getCanonicalName();
    private static final int VENDOR_ID = 4901;
    private static final int PRODUCT_ID = 49193;

    private static UsbDeviceConnection mConnection;
    private UsbManager mUsbManager;
    private Context mContext;
    private UsbCommunication mUsbCommunication;

    /**
     * This is volatile because open and close change it on the caller's thread while the inventory
     * loop reads it on a pool thread.
     */
    private volatile boolean mIsOpen;
    /**
     * Holds the most recent inventory command the loop built.
     */
    private MtiCmd mMtiCmd;

    public UHFPeripheral(Context context, UsbManager usbManager) {
        mContext = context;
        mUsbManager = usbManager;

        mUsbCommunication = UsbCommunication.newInstance();
    }

    public void init(UsbDevice device) {
        setUsbDevice(device);

        mUsbCommunication.setUsbInterface(mUsbManager, device);

        // Power is set when the device is attached, before any open starts inventory.
        setPowerLevel();
    }

    public void disconnect() {
        close();

        // close has already cleared the loop flag by the time the interface is detached here.
        mUsbCommunication.setUsbInterface(null, null);
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        // Null-safe, and both ids must match.
        return (device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID);
    }

    @Override
    public void open(UsbManager usbManager) {
        // Reads are delivered on the Android main thread.
        open(AndroidSchedulers.mainThread());
    }

    protected void open(Scheduler target) {
        final UsbDevice device = getUsbDevice();
        // The mIsOpen check turns a second open into a no-op while the loop is running.
        if (device != null && !mIsOpen) {
            // The flag is set before subscribing so the loop sees true when it starts.
            mIsOpen = true;

            getTagRead()
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(target)
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            if (!TextUtils.isEmpty(s)) {
                                Logger.debug("Sending broadcast with uid");
                                final Intent intent = new Intent(FCSDeviceManager.BROADCAST_TAG_READ);
                                intent.putExtra(FCSDeviceManager.EXTRA_TAG_UID, s);

                                mContext.sendBroadcast(intent);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.error(throwable);
                        }
                    });
        }
    }

    private Observable<String> getTagRead() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Logger.debug("wait for uid info");
                // The loop holds a pool thread until close clears mIsOpen, starting a new
                // inventory on every pass with no pause.
                while(mIsOpen){
                    CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory tagInventory = new CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory(mUsbCommunication);
                    mMtiCmd = tagInventory;

                    if(tagInventory.setCmd(CMD_Iso18k6cTagAccess.Action.StartInventory)) {
                        String uid = tagInventory.getTagId();
                        // Example: a uid of "E2003412ABCD" (12 characters) emits "12ABCD", while
                        // ids of 5 characters or fewer emit nothing.
                        if(tagInventory.getTagNumber() > 0 && uid.length() > 5) {
                            String subUid = uid.substring(uid.length() - 6, uid.length());
                            subscriber.onNext(subUid);
                        }
                    }
                    else {
                        // A failed start is only logged, and the next pass tries again.
                        Log.d(TAG, "UHF could not start inventory");
                    }
                }

                Logger.debug("stop waiting for uid info");

                // Completion is signalled only after close has ended the loop.
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void close() {
        mIsOpen = false;
        if (mConnection != null) {
            // Only interface 0 of the current device is released.
            UsbInterface usbInterface = getUsbDevice().getInterface(0);
            if (usbInterface.getEndpointCount() > 0) {
                mConnection.releaseInterface(usbInterface);
            }
            mConnection.close();
            mConnection = null;
        }
    }

    public void setPowerLevel() {
        CMD_AntPortOp.RFID_AntennaPortSetPowerLevel setPowerCommand = new CMD_AntPortOp.RFID_AntennaPortSetPowerLevel(
                mUsbCommunication);
        setPowerCommand.setCmd((byte) POWER_LEVEL);
    }
}
