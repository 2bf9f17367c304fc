package com.bbpos.bb03z;

import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the EMV SDK's hidden controller base l that r builds on (the SDK is not served by
 * any registry), with only what r and EmvSwipeReader call. No reader is attached here: a run
 * presents a card with the static call {@link #presentCard(String, Hashtable)}, giving how it is
 * read (SWIPE, CHIP for inserted, CONTACTLESS for tapped) and its data. The card is reported to
 * the listener's onCardRead only while a read is started with that mode enabled.
 */
public class l {
    public static final String SWIPE = "SWIPE";
    public static final String CHIP = "CHIP";
    public static final String CONTACTLESS = "CONTACTLESS";

    protected static l eee091;

    private boolean mSwipe;
    private boolean mChip;
    private boolean mContactless;
    private boolean mReading;

    public interface h {
        void onCardRead(String mode, Hashtable<String, String> data);
    }

    protected l(Context context, h listener) {
        j.aL = listener;
    }

    /**
     * Reports the card to the listener and returns true when a read with this mode is running.
     */
    public static boolean presentCard(String mode, Hashtable<String, String> data) {
        l controller = eee091;
        if (controller == null || !controller.mReading || !(SWIPE.equals(mode) && controller.mSwipe
                || CHIP.equals(mode) && controller.mChip || CONTACTLESS.equals(mode) && controller.mContactless)) {
            return false;
        }
        j.aL.onCardRead(mode, data);
        return true;
    }

    public void startRead(boolean swipe, boolean chip, boolean contactless) {
        o.aaa015("[startRead] swipe " + swipe + " chip " + chip + " contactless " + contactless);
        mSwipe = swipe;
        mChip = chip;
        mContactless = contactless;
        mReading = true;
    }

    public void stopRead() {
        o.aaa015("[stopRead]");
        mReading = false;
    }

    protected void ccc038() {
        stopRead();
        j.aL = null;
        eee091 = null;
    }
}
