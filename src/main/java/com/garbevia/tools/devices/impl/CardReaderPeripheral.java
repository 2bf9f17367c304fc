/*
 * Opens a USB magnetic-stripe reader matched by vendor and product id, claims its first interface
 * and reads that interface's first endpoint on a pool thread for as long as mIsOpen holds. Each
 * bulk read is split into tracks, handed to the main thread and broadcast with the tracks as an
 * extra. setUsbDevice must come before open. close clears mIsOpen, which ends the loop at its next
 * check, and then releases the interface and connection.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Reads a magnetic-stripe card reader, which sends a swiped card's track text on its IN endpoint,
 * and broadcasts the tracks as BROADCAST_CREDIT_CARD_READ.
 */
public class CardReaderPeripheral extends FCSPeripheral {
    public static final int VENDOR_ID = 0x0801;
    public static final int PRODUCT_ID = 0x0002;
    /**
     * Each bulk read waits at most half a second, so while no card is swiped the loop still
     * rechecks mIsOpen at least that often.
     */
    private static final int TIMEOUT_MS = 500;

    private Context mContext;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    /**
     * It is volatile because close writes it on the caller's thread while the read loop polls it
     * on a pool thread.
     */
    private volatile boolean mIsOpen;

    public CardReaderPeripheral(Context context) {
        mContext = context;
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    @Override
    public void open(UsbManager usbManager) {
        UsbDevice device = getUsbDevice();
        // open does nothing when no device was set or when the reader is already open, so repeated
        // calls start no second read loop.
        if (device == null || mIsOpen) {
            return;
        }
        mInterface = device.getInterface(0);
        mConnection = usbManager.openDevice(device);
        // A failed open or claim logs the failure and closes any connection it made. This leaves
        // mIsOpen false, so a later open can try again.
        if (mConnection == null || !mConnection.claimInterface(mInterface, true)) {
            Logger.debug("Card reader could not be opened");
            if (mConnection != null) {
                mConnection.close();
            }
            return;
        }
        // This must be set before subscribing, because the read loop exits at once while the flag
        // is false.
        mIsOpen = true;
        getSwipes(mConnection, mInterface.getEndpoint(0))
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String[]>() {
                    @Override
                    public void call(String[] tracks) {
                        Logger.debug("Sending broadcast with card tracks");
                        final Intent intent = new Intent(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ);
                        intent.putExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS, tracks);
                        mContext.sendBroadcast(intent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.error(throwable);
                    }
                });
    }

    /**
     * Reads swipes until close; each track of a swipe ends at the end sentinel '?'.
     */
    private Observable<String[]> getSwipes(final UsbDeviceConnection connection, final UsbEndpoint endpoint) {
        return Observable.create(new Observable.OnSubscribe<String[]>() {
            @Override
            public void call(Subscriber<? super String[]> subscriber) {
                byte[] buffer = new byte[512];
                while (mIsOpen) {
                    int length = connection.bulkTransfer(endpoint, buffer, buffer.length, TIMEOUT_MS);
                    if (length > 0) {
                        List<String> tracks = new ArrayList<>();
                        // The lookbehind splits after each '?' and keeps it, so "A?B?" gives "A?"
                        // and "B?". Blank pieces are dropped and the rest are trimmed.
                        for (String track : new String(buffer, 0, length).split("(?<=\\?)")) {
                            if (!track.trim().isEmpty()) {
                                tracks.add(track.trim());
                            }
                        }
                        // A read that holds only blank text still emits an empty array.
                        subscriber.onNext(tracks.toArray(new String[0]));
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void close() {
        if (mIsOpen) {
            mIsOpen = false;
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
    }
}
