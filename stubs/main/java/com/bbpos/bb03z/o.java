package com.bbpos.bb03z;

import android.util.Log;

/**
 * Stand-in for the EMV SDK's hidden class o (not served by any registry): its log.
 */
public class o {
    public static void aaa015(String message) {
        Log.d("EmvSwipe", message);
    }
}
