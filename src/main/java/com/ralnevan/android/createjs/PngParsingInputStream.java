/*
 * Passes every chunk returned by the bulk read method to a CreateJsPngReader parser created with
 * the given tag, and destroys that parser with filepath on close. A negative handle turns parsing
 * off while reads still pass through. Single-byte read() is inherited from FilterInputStream and
 * bypasses the parser.
 */
package com.ralnevan.android.createjs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

//==============================================================================
public final class PngParsingInputStream extends FilterInputStream {
    
    /**
     * Passed to destroyParser on close.
     */
    private final String filepath;
    private final int parserHandle;
    
    public PngParsingInputStream(final InputStream in, final int tag, final String filepath) {
        super(in);
        this.filepath = filepath;
        this.parserHandle = CreateJsPngReader.createParser(tag);
    }
    
    @Override
    public void close() throws IOException {
        super.close();
        if (parserHandle >= 0) {
            CreateJsPngReader.destroyParser(this.parserHandle, this.filepath);
        }
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = super.read(buffer, byteOffset, byteCount);
        if (read > 0 && parserHandle >= 0) {
            CreateJsPngReader.parseData(parserHandle, buffer, byteOffset, read);
        }
        
        return read;
    }
}
//==============================================================================
