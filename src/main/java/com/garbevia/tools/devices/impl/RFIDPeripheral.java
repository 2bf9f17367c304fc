/*
 * Wraps a smart-card Reader for an RFID reader on USB. FCSDeviceManager hands over the device
 * through setUsbDevice and calls open once permission exists. open and close run on AsyncTask's
 * shared thread pool, where open starts the reader and sends a control command. Tag reads arrive
 * through the state listener: on CARD_PRESENT it resets the card, requests its UID and broadcasts
 * the hex string as BROADCAST_TAG_READ. slotNumber is shared between the listener and open.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RFIDPeripheral {

    private static final byte[] COMMAND_START_AUTO_PICC ={(byte) 0xff, 0x00, 0x51, (byte) 0xff, 0x00};
    private static final byte[] COMMAND_GET_UID = {(byte) 0xff, (byte) 0xca, 0x00, 0x00, 0x00};

    /**
     * The listener overwrites this with the slot of each state change, so open uses slot 0 until
     * the first change arrives.
     */
    private int slotNumber = 0;

    private Context mContext;
    private UsbDevice mDevice;
    private Reader mReader;

    public RFIDPeripheral(Context context, UsbManager usbManager) {
        mContext = context;

        mReader = new Reader(usbManager);
        // Registered once here, so it serves whichever device is opened later.
        mReader.setOnStateChangeListener(mStateChangeListener);
    }

    public void setUsbDevice(UsbDevice device) {
        mDevice = device;
    }

    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    public boolean isUsbDevice(UsbDevice device) {
        // Whether a device matches is decided by the Reader library rather than by ids checked in
        // this class.
        return mReader != null && mReader.isSupported(device);
    }

    public void open() {
        Logger.debug("RFIDPeripheral.open() called");
        // Without a device from setUsbDevice, open does nothing.
        if(mDevice!=null){
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    // An exception from open reaches the error action below and is logged, while
                    // control failures are caught just below.
                    mReader.open(mDevice);
                    Logger.debug("FLAG FOR LIGHTS IS " + FCSDeviceManager.isKeepACSLightsOn());

                    byte buffer[] = new byte[14];

                    try {
                        mReader.control(slotNumber, 0x0DAC, COMMAND_START_AUTO_PICC, COMMAND_START_AUTO_PICC.length, buffer, buffer.length);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Logger.error(throwable);
                }
            });
        }
    }

    public void close() {
        Logger.debug("RFIDPeripheral.close() called");
        // Runs on the same parallel pool as open, so a close followed quickly by an open are not
        // ordered relative to each other.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                mReader.close();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.error(throwable);
            }
        });
    }


    protected final Reader.OnStateChangeListener mStateChangeListener = new Reader.OnStateChangeListener() {

        public void onStateChange(int slotNum, int prevState, int currState) {
            // The slot is recorded on every change, including card removal, not only on
            // CARD_PRESENT.
            slotNumber = slotNum;
            if (currState == Reader.CARD_PRESENT) {
                Logger.debug("RFID reader expected state: " + Reader.CARD_PRESENT + " (card present)");
                // When the reply is 2 bytes or shorter this empty string is still broadcast as the
                // UID.
                String tag = "";

                try {
                    mReader.power(slotNum, Reader.CARD_WARM_RESET);

                    mReader.setProtocol(slotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);

                    byte[] receiveBuffer = new byte[300];
                    // rl is the number of reply bytes written into the 300-byte buffer.
                    int rl = mReader.transmit(slotNum, COMMAND_GET_UID, COMMAND_GET_UID.length, receiveBuffer, receiveBuffer.length);
                    // last 2 bytes (4 hex chars) are status, ignore
                    if(rl > 2) {
                        tag = toHexString(receiveBuffer, rl);
                        // Example: a 6-byte reply gives 12 hex characters, and removing 4 leaves
                        // 8, the first four bytes.
                        tag = tag.substring(0, tag.length() - 4);
                        Logger.debug("Sending broadcast with uid : " + tag);
                    }
                    else {
                        Logger.debug("Bad read, sending empty uid");
                    }

                    final Intent intent = new Intent(FCSDeviceManager.BROADCAST_TAG_READ);
                    intent.putExtra(FCSDeviceManager.EXTRA_TAG_UID, tag);

                    mContext.sendBroadcast(intent);
                } catch (ReaderException e) {
                    // A reader error ends the callback with no broadcast at all.
                    Logger.error(e);
                    return;
                }
            }
        }
    };

    /**
     * Encodes the first bufferLength bytes as two uppercase hex digits each, so the bytes 0x0A and
     * 0xFF give "0AFF".
     */
    private String toHexString(byte[] buffer, int bufferLength) {
        String bufferString = "";

        for (int i = 0; i < bufferLength; i++) {

            final String hexChar = String.format("%02X", buffer[i]);
            bufferString += hexChar;

        }

        return bufferString;
    }


}
