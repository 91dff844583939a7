/*
 * Feeds every chunk from the bulk read method to a CreateJsOggReader parser opened with flags 0.
 * On close it destroys the parser with the tag string and the destination file's path, then tells
 * the listener that the stream for that path closed, with canCache true. A negative parser handle
 * skips parsing and destroying, but the listener is still notified, and a null listener is
 * allowed.
 */
package com.ralnevan.android.createjs;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

//==============================================================================
public final class OggParsingInputStream extends FilterInputStream {
    
    private final String tag;
    private final String path;
    private int parserHandle;
    private final ResourceListener listener;
    
    public OggParsingInputStream(final InputStream in, final String tag, final File destFile, final ResourceListener listener) {
        super(in);
        this.tag = tag;
        this.path = destFile.getPath();
        this.parserHandle = CreateJsOggReader.createParser(0);
        this.listener = listener;
    }
    
    @Override
    public void close() throws IOException {
        super.close();
        if (parserHandle >= 0) {
            CreateJsOggReader.destroyParser(this.parserHandle, this.tag, this.path);
        }

        if (this.listener != null) {
            this.listener.onStreamClosed(path, true);
        }
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = super.read(buffer, byteOffset, byteCount);
        if (read > 0 && parserHandle >= 0) {
            CreateJsOggReader.parseData(parserHandle, buffer, byteOffset, read);
        }
        
        return read;
    }
}
//==============================================================================
