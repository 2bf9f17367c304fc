package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ACS's USB smart-card reader (ACS's library is not served by any registry), with
 * just the members RFIDPeripheral calls. No reader is attached here: a run lays a card on every
 * open reader with the static call {@link #layCard(byte[])}; the reader then reports CARD_PRESENT
 * to its listener, and transmit of GET DATA (FF CA 00 00 00) answers the card's UID followed by
 * the status 90 00, as a contactless reader does. layCard(null) is a bad read: the status 63 00
 * alone.
 */
public class Reader {
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;
    private static final int ACS_VENDOR_ID = 0x072F;
    private static final byte[] GET_DATA = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    private static final CopyOnWriteArrayList<Reader> sOpenReaders = new CopyOnWriteArrayList<>();

    private OnStateChangeListener mListener;
    private byte[] mCardUid;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    public Reader(UsbManager manager) {
    }

    /**
     * Lays a card with this UID on each open reader, or makes a bad read when uid is null.
     * Returns whether a reader was open to take it.
     */
    public static boolean layCard(byte[] uid) {
        for (Reader reader : sOpenReaders) {
            reader.mCardUid = uid;
            if (reader.mListener != null) {
                reader.mListener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
            }
        }
        return !sOpenReaders.isEmpty();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == ACS_VENDOR_ID;
    }

    public void open(UsbDevice device) {
        sOpenReaders.addIfAbsent(this);
    }

    public void close() {
        sOpenReaders.remove(this);
    }

    public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
                       byte[] outBuffer, int outBufferLength) throws ReaderException {
        checkOpen();
        return 0;
    }

    public byte[] power(int slotNum, int action) throws ReaderException {
        checkOpen();
        return new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    }

    public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        checkOpen();
        return preferredProtocols & PROTOCOL_T1;
    }

    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
                        int recvBufferLength) throws ReaderException {
        checkOpen();
        byte[] answer = {0x6A, (byte) 0x81};
        if (Arrays.equals(Arrays.copyOf(sendBuffer, sendBufferLength), GET_DATA)) {
            answer = new byte[]{0x63, 0x00};
            if (mCardUid != null) {
                answer = Arrays.copyOf(mCardUid, mCardUid.length + 2);
                answer[answer.length - 2] = (byte) 0x90;
            }
        }
        System.arraycopy(answer, 0, recvBuffer, 0, answer.length);
        return answer.length;
    }

    private void checkOpen() throws ReaderException {
        if (!sOpenReaders.contains(this)) {
            throw new ReaderException("The reader is not opened.");
        }
    }
}
