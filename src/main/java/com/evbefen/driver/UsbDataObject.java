package com.evbefen.driver;

/**
 * Buffer of a USB transfer: data holds the bytes and length how many of them are in use.
 */
public class UsbDataObject {
    public byte[] data = null;
    public int length = 0;

    /**
     * Replaces data with a new array of the given size and sets length to it; returns false,
     * leaving the buffer as it was, when the memory cannot be had.
     */
    public boolean safeAlloc(int size) {
        try {
            // A negative size throws NegativeArraySizeException, which is not caught here.
            data = new byte[size];
        } catch (OutOfMemoryError e) {
            return false;
        }
        // Set only after the allocation succeeds, so data and length still match after a failure.
        length = size;
        return true;
    }
}
