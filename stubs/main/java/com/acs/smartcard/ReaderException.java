package com.acs.smartcard;

/**
 * Stand-in for ACS's reader library (not served by any registry): the error a reader command throws.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
