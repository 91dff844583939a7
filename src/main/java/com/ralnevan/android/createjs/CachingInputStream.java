package com.ralnevan.android.createjs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//==============================================================================
public class CachingInputStream extends BufferedInputStream {
    
    /**
     * Copies every byte handed to callers into tempFile and, on close, renames it to finalFile.
     */
    private final File finalFile;
    private final File tempFile;
    private final OutputStream tempOutput;
    private boolean sawEnd;
            
    public CachingInputStream(final InputStream in, final File finalFile, final File tempFile) throws FileNotFoundException {
        super(in);
        this.finalFile = finalFile;
        this.tempFile = tempFile;
        this.tempOutput = new BufferedOutputStream(new FileOutputStream(this.tempFile));
    }
    
    @Override
    public void close() throws IOException {
        super.close();
        
        // First, close the temp output stream.
        this.tempOutput.close();

        // Then, move it to the final file.
        final String destFilename = this.finalFile.getAbsolutePath();
        final int lastSlash = destFilename.lastIndexOf('/');
        
        // Missing parent directories are created first, since the rename fails without them.
        if (0 <= lastSlash) {
            File parentDir = new File(destFilename.substring(0, lastSlash));
            if (!parentDir.isDirectory()) {
                parentDir.mkdirs();
            }
        }

        // Let's rename the file if we don't have failures. Let's delete if we do have failures.
        final boolean okay = this.sawEnd && this.tempFile.renameTo(this.finalFile);
        // A copy that did not reach the end of the stream, or a failed rename, deletes the temp
        // copy instead of leaving it behind.
        if (!okay) {
            this.tempFile.delete();
        }
    }

    @Override
    public int read() throws IOException {
        final int read = super.read();
        // The -1 returned at end of stream is not written.
        if (read >= 0) {
            this.tempOutput.write(read);
        }
        this.sawEnd |= read < 0;
        
        return read;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        final int read = super.read(buffer, byteOffset, byteCount);
        // Only the bytes actually read, starting at byteOffset, are copied.
        if (read > 0) {
            this.tempOutput.write(buffer, byteOffset, read);
        }
        this.sawEnd |= read < 0;
        
        return read;
    }
}
//==============================================================================
