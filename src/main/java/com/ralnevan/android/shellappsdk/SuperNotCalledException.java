package com.ralnevan.android.shellappsdk;

/**
 * Thrown when an override does not call through to super (the platform's own class is hidden).
 */
public class SuperNotCalledException extends RuntimeException {
    public SuperNotCalledException(String message) {
        super(message);
    }
}
