/*
 * Declares three native static methods that PngParsingInputStream calls in order: createParser
 * with a tag when the stream opens, parseData for each chunk read, and destroyParser with a file
 * path on close.
 */
package com.ralnevan.android.createjs;

//==============================================================================
public final class CreateJsPngReader {
    
    public static native int createParser(final int tag);
    public static native int destroyParser(final int tag, final String filepath);
    public static native int parseData(final int tag, final byte[] data, final int offset, final int size);
    
}
//==============================================================================
