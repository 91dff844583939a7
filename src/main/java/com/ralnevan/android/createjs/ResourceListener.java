/*
 * Callbacks used by ResourceDownloader and by the MPEG and Ogg parsing streams: a file ready with
 * a success flag, a stream closed for a path, and a parsed manifest version.
 */
package com.ralnevan.android.createjs;

//==============================================================================
public interface ResourceListener {

    public void onFileReady(final String url, final String file, final boolean okay);
    public void onStreamClosed(final String key, final boolean canCache);
    public void onVersionParsed(final String url, final int version);
    
}
//==============================================================================
