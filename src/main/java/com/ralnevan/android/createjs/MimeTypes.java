/*
 * Maps a filename's extension to a numeric resource code, and maps a code back to a MIME string
 * from a fixed table. getMimeType uses only the low four bits of the code as the index, so 0x12
 * gives index 2, "image/jpeg", and 0x13 gives index 3, "image/png".
 */
package com.ralnevan.android.createjs;

import android.os.Build;

//==============================================================================
public final class MimeTypes {

    // Static Data //////////////////////////////////////////////////////////
    
    private static final String[] mimeTypes = {
        "text/css",
        "text/javascript",
        "image/jpeg",
        "image/png",
        "audio/mpeg",
        "audio/mp4",
        "audio/ogg",
        "application/font-woff",
        "application/json"
    };
    
    // Public Functions /////////////////////////////////////////////////////
    
    /** Returns the numeric code for a given filename. */
    public static final int getExtensionCode(final String filename) {
        final int lastIndex = filename.lastIndexOf('.');
        final int nameLength = filename.length();
        // Rejects names with no dot or with more than four characters after it. "a.jpeg" gives 6 -
        // 1 = 5 and is allowed; "a.tiffx" gives 7 - 1 = 6 and returns -1.
        if (lastIndex < 0 || (nameLength - lastIndex) > 5) {
            return -1;
        }
        
        final String extension = filename.substring(lastIndex + 1);
        
        // Audio extensions are only recognized on API 16+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and later, 0x24 to 0x26 map to indices 4 to 6: audio/mpeg, audio/mp4 and
            // audio/ogg.
            if ("mp3".equals(extension)) {
                return 0x24;
            }
            if ("mp4".equals(extension)) {
                return 0x25;
            }
            if ("ogg".equals(extension)) {
                return 0x26;
            }
        }
        
        if ("png".equals(extension)) {
            return 0x13;
        }
        
        if ("jpeg".equals(extension) || "jpg".equals(extension)) {
            return 0x12;
        }
        
        return -1;
    }
    
    public static final String getMimeType(final int code) {
        final int extensionCode = (code & 0xF);
        if (extensionCode < MimeTypes.mimeTypes.length) {
            return mimeTypes[extensionCode];
        }
        
        return null;
    }
}
//==============================================================================
