package com.bbpos.bb03z;

/**
 * Stand-in for the EMV SDK's hidden class j (not served by any registry): holds the listener.
 */
public class j {
    public static l.h aL;
}
