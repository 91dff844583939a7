/*
 * Declares three native static methods that OggParsingInputStream calls in order: createParser(0)
 * when the stream opens, parseData for each chunk read, and destroyParser with a tag string and
 * path on close.
 */
package com.ralnevan.android.createjs;

//==============================================================================
public final class CreateJsOggReader {
    
    public static native int createParser(final int flags);
    public static native int destroyParser(final int tag, final String title, final String filepath);
    public static native int parseData(final int tag, final byte[] data, final int offset, final int size);

}
//==============================================================================
