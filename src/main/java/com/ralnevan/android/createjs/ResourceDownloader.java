/*
 * Downloads a manifest, then each resource it lists, into a cache directory using a fixed pool of
 * four worker threads. A first manifest line made only of digits is reported as a version; every
 * other non-empty line is matched against the pattern, and the chosen group, optionally prefixed
 * by a version taken from a query parameter, names a file under cacheDir/.cache. The volatile
 * currentRequestId ties all work to the latest fetchManifest call: tasks check isStale between
 * reads, and callbacks for an old id are dropped. A file that already exists is reported ready
 * without downloading.
 */
package com.ralnevan.android.createjs;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//==============================================================================
public final class ResourceDownloader {

    private final class FileDownloadTask implements Runnable {
        
        private final ResourceDownloader owner;
        private final String url;
        private final File target;
        private final File cacheDir;
        private final int requestId;
        
        public FileDownloadTask(final ResourceDownloader owner, final String url, final File file, final File cacheDir, final int requestId) {
            this.owner = owner;
            this.url = url;
            this.target = file;
            this.cacheDir = cacheDir;
            this.requestId = requestId;
        }
        
        /**
         * Returns true only if every byte was copied and the rename succeeded. On an abort, an
         * IOException or a failed rename, the temp file is deleted and false is returned.
         */
        private final boolean writeToFile(final String filepath) {
            if (owner.isStale(requestId)) {
                return false;
            }

            Log.d("CreateJS", "Start downloading '" + url + "'.");
            
            boolean result = false;
            InputStream is = null;
            BufferedOutputStream os = null;
            File tempFile = null;
            
            try {
                // Read over the socket into internal storage.
                URLConnection conn = new URL(url).openConnection();
                is = new BufferedInputStream(conn.getInputStream());
                // Writing to a temp file in cacheDir keeps a partial download out of target, which
                // run treats as finished as soon as it exists.
                tempFile = File.createTempFile("cjs", null, cacheDir);
                os = new BufferedOutputStream(new FileOutputStream(tempFile));
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks and checks staleness before each write, so a newer
                // request or an interrupt stops the copy within one chunk.
                for (int count = is.read(buffer); count > 0; count = is.read(buffer)) {
                    if (owner.isStale(requestId)) {
                        Log.d("CreateJS", "Abort downloading '" + url + ".'");
                        is.close();
                        os.close();
                        
                        tempFile.delete();
                        return false;
                    }
                    os.write(buffer, 0, count);
                }
                is.close();
                os.close();
                
                // Move the temp file to final destination.
                final int lastSlash = filepath.lastIndexOf('/');
                if (0 <= lastSlash) {
                    final File parentDir = new File(filepath.substring(0, lastSlash));
                    if (!parentDir.isDirectory()) {
                        parentDir.mkdirs();
                    }
                }
                
                // If the rename fails, target stays absent and the temp copy is removed, and run
                // then reports okay as false.
                result = tempFile.renameTo(target);
                
                if (result == false) {
                    tempFile.delete();
                }
            } catch (IOException e) {
                // A failed read or write closes both streams and removes the temp file.
                closeQuietly(is);
                closeQuietly(os);
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
            
            Log.d("CreateJS", "Finish downloading '" + url + ".'");
            
            return result;
        }
        
        @Override
        public void run() {
            // An existing target counts as success with no network access, so this task never
            // fetches a cached file again.
            final String filepath = target.getAbsolutePath();

            boolean okay = target.exists();
            if (okay == false) {
                okay = writeToFile(filepath);
            }
            
            // The outcome is reported even on failure, but notifyFileReady drops it if a newer
            // request has started.
            owner.notifyFileReady(url, filepath, okay, requestId);
        }
    }
    
    /**
     * Reads the manifest one byte at a time, collecting each line in a 4096-byte buffer and
     * handling it when '\n' arrives.
     */
    private final class ManifestFetcher implements Runnable {
        
        private final ResourceDownloader owner;
        private final String url;
        private final int requestId;
        
        public ManifestFetcher(final ResourceDownloader owner, final String url, final int requestId) {
            this.owner = owner;
            this.url = url;
            this.requestId = requestId;
        }
        
        @Override
        public void run() {
            if (owner.isStale(requestId)) {
                return;
            }
            
            Log.d("CreateJS", "Start downloading '" + url + "'.");
            
            final int kBufferSize = 4096;
            final byte[] buffer = new byte[kBufferSize];
            
            int bufferIndex = 0;
            int lineCount = 0;
            BufferedInputStream bis = null;
            
            try {
                final URLConnection conn = new URL(url).openConnection();
                bis = new BufferedInputStream(conn.getInputStream());
                
                do {
                    int byte8 = bis.read();
                    // Stops at the end of the stream and also at a zero byte, because read returns
                    // 0 for a NUL byte. Text after the last '\n' is not handled.
                    if (byte8 <= 0) {
                        break;
                    }
                    
                    if (owner.isStale(requestId)) {
                        Log.d("CreateJS", "Abort downloading '" + url + ".'");
                        bis.close();
                        return;
                    }
                    
                    if (byte8 == '\n') {
                        // Empty lines are skipped. A line that reached 4096 bytes is skipped
                        // whole, because its extra bytes are dropped and bufferIndex stays at
                        // buffer.length.
                        if (0 < bufferIndex && bufferIndex < buffer.length) {
                            if (0 == lineCount) {
                                // For example, a first line "12" gives version 12 and calls
                                // notifyResolved, while "v12" or "0" falls through to parseLine.
                                // The raw buffer is checked before trimming, so "12\r" is also
                                // treated as a resource line.
                                int version = parseDigits(buffer, bufferIndex);
                                if (0 < version) {
                                    owner.notifyResolved(url, requestId, version);
                                } else {
                                    // No version header; treat the first line as a resource line.
                                    final String line = new String(buffer, 0, bufferIndex).trim();
                                    owner.parseLine(line, requestId);
                                }
                            } else {
                                final String line = new String(buffer, 0, bufferIndex).trim();
                                owner.parseLine(line, requestId);
                            }
                        }
                        
                        bufferIndex = 0;
                        ++lineCount;
                    } else {
                        if (bufferIndex < buffer.length) {
                            buffer[bufferIndex++] = (byte)byte8;
                        }
                    }
                } while (true);
                
            } catch (IOException e) {
            } finally {
                // Runs on every exit, including the stale return inside the try. A network error
                // ends the fetch quietly, and downloads already queued carry on.
                closeQuietly(bis);
            }
            
            Log.d("CreateJS", "Finish downloading '" + url + "'.");
        }
    }

    private final Pattern pattern;
    private final int groupIndex;
    private final File cacheDir;
    private final String queryParam;
    private final ResourceListener listener;
    /**
     * Changed only by fetchManifest. It is volatile so that worker threads see a newer id at their
     * next isStale check.
     */
    private volatile int currentRequestId;
    /**
     * Four core and four maximum threads feed from an unbounded queue, so at most four tasks run
     * at once and the rest wait in order.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    public ResourceDownloader(final ResourceListener listener, final Pattern pattern, final int groupIndex, final File cacheDir, final String queryParam) {
        this.listener = listener;
        this.pattern = pattern;
        this.groupIndex = groupIndex;
        this.cacheDir = cacheDir;
        this.queryParam = queryParam;
        this.currentRequestId = 0;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links, so a manifest path like "../x" that leaves
     * .cache fails the prefix test. The trailing separator stops a sibling such as ".cache2" from
     * matching, and any IOException counts as outside.
     */
    private static boolean isWithin(final File baseDir, final File file) {
        try {
            final String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }
    
    /**
     * Returns the decimal value of the first length bytes, or -1 if any byte is not an ASCII
     * digit; length 0 gives 0. A digit run too long for an int wraps around.
     */
    private final int parseDigits(final byte[] buffer, final int length) {
        int result = 0;
        for (int i = 0; i < length; ++i) {
            final byte b = buffer[i];
            if ('0' <= b && b <= '9') {
                result *= 10;
                result += (b - '0');
            } else {
                return -1;
            }
        }
        
        return result;
    }
    
    // Public Functions /////////////////////////////////////////////////////
    
    public final void fetchManifest(final String manifestUrl, final int requestId) {
        // A repeated id is ignored, so two calls with the same id fetch once, and a new id makes
        // every task of the old one stale. Because the field starts at 0, a first call with id 0
        // fetches nothing.
        if (this.currentRequestId != requestId) {
            this.currentRequestId = requestId;
            executor.execute(new ManifestFetcher(this, manifestUrl, requestId));
        }
    }
    
    /**
     * Called from worker threads. The version is dropped when no listener is set or the request is
     * no longer current.
     */
    public final void notifyResolved(final String url, final int requestId, final int version) {
        if (listener != null) {
            if (this.currentRequestId == requestId) {
                listener.onVersionParsed(url, version);
            }
        }
    }
    
    /**
     * Called from worker threads. The result is dropped when no listener is set or the request is
     * no longer current.
     */
    public final void notifyFileReady(final String url, final String file, final boolean okay, final int requestId) {
        if (listener != null) {
            if (this.currentRequestId == requestId) {
                listener.onFileReady(url, file, okay);
            }
        }
    }
    
    /**
     * Besides an id mismatch, an interrupt of the calling worker counts as stale;
     * Thread.interrupted also clears that flag.
     */
    public final boolean isStale(final int requestId) {
        if (this.currentRequestId != requestId) {
            return true;
        } else {
            return Thread.interrupted();
        }
    }
    
    /**
     * The whole line is later fetched as the URL, while the matched group names the cache path.
     */
    public final void parseLine(final String line, final int requestId) {
        if (this.currentRequestId == requestId) {
            final Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String path = matcher.group(groupIndex);
                if (queryParam != null) {
                    // For example, with queryParam "v=" and line "img/a.png?v=3&x=1", the text
                    // between "v=" and '&' is "3", so a path of "img/a.png" becomes "3/img/a.png".
                    // A queryParam found at index 0 is ignored, because the test is > 0.
                    int headerLocation = line.indexOf(queryParam);
                    if (headerLocation > 0) {
                        headerLocation += queryParam.length();
                        int ampIndex = line.indexOf('&', headerLocation);
                        if (ampIndex < 0) {
                            ampIndex = line.length();
                        }
                        final String versionStr = line.substring(headerLocation, ampIndex);
                        path = String.format(Locale.US, "%s/%s", versionStr, path);
                    }
                }
                
                // Location of this file in the cache directory.
                final File file = new File(cacheDir, ".cache/" + path);
                // A path that leaves cacheDir/.cache is logged and skipped, with no listener
                // callback.
                if (!isWithin(new File(cacheDir, ".cache"), file)) {
                    Log.d("CreateJS", "Skip downloading '" + line + "'.");
                    return;
                }
                // cacheDir holds the temp file while the line is downloaded into file.
                executor.execute(new FileDownloadTask(this, line, file, cacheDir, requestId));
            }
        }
    }
}
//==============================================================================
