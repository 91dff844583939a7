package com.ralnevan.android.createjs;

import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

/**
 * Reuses WebResourceResponse instances on older APIs to minimize allocations.
 */
public final class WebResponsePool {
    /**
     * Below Jelly Bean, each of the 16 slots is reused, so a response returned now gets new
     * contents 16 calls later.
     */
    private static final int POOL_SIZE = 16;
    private static WebResourceResponse[] responsePool;
    private static int poolIndex;

    public static final WebResourceResponse createResponse(int mimeId, InputStream data) {
        String mimeType = MimeTypes.getMimeType(mimeId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On newer APIs, give up managing objects and just return a new one
            return new WebResourceResponse(mimeType, "", data);
        } else {
            // On older APIs, avoid memory creation / reuse with a simple cache
            if (responsePool == null) {
                responsePool = new WebResourceResponse[POOL_SIZE];
                poolIndex = 0;
            }
            // POOL_SIZE must stay a power of two so the mask works as a modulo: poolIndex 17 & 15
            // gives slot 1, and overflowed indexes still land in 0..15.
            WebResourceResponse response = responsePool[poolIndex & (POOL_SIZE - 1)];
            if (response == null) {
                response = new WebResourceResponse(mimeType, "", data);
                responsePool[poolIndex & (POOL_SIZE - 1)] = response;
            } else {
                response.setMimeType(mimeType);
                response.setEncoding("");
                response.setData(data);
            }
            ++poolIndex;
            return response;
        }
    }
}
