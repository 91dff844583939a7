/*
 * Runs the toolkit's background work on real threads: ResourceDownloader fetching from a local
 * HttpServer, CreateJsVideo decoding through shadowed media classes, and DirectoryReplacer on
 * AsyncTask's serial executor. Worker threads report through listener callbacks into the
 * synchronized events list or through static fields of the shadows. Each test polls these with
 * await, which keeps idling the main looper so posted work still runs. Where a thread's end
 * matters, the test joins it or queues behind it before asserting, and each HTTP server is stopped
 * in a finally block.
 */
package com.ralnevan.android.createjs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The work the toolkit does on its own threads. */
@RunWith(RobolectricTestRunner.class)
public class CreateJsBackgroundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized because listener callbacks add to it from download threads while the test
     * thread reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Polls with the main looper idled, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop ends when done holds or 10 s pass; a timeout does not fail here, and the
        // assertions after the call report it instead.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Idling runs whatever was posted to the main looper, so callbacks delivered on the
            // main thread still arrive during the wait.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloaderReportsTheVersionAndCachesMatchingFilesInsideTheCache() throws Exception {
        // Port 0 takes any free port and backlog 0 the system default; base is then built from the
        // port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first manifest line is the version 12. Next come a URL whose path climbs out of /res
        // with .., one to a.png carrying v=3, and a bare name that the /res/(.+\.png) pattern does
        // not fit.
        String manifest = "12\n" + base + "/res/../../escape.png\n" + base + "/res/a.png?v=3\nreadme.txt\n";
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/list") ? manifest : "PNG").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            File cacheDir = tmp.getRoot();
            ResourceDownloader downloader = new ResourceDownloader(new ResourceListener() {
                @Override public void onFileReady(String url, String file, boolean okay) { events.add("file " + url + " " + file + " " + okay); }
                @Override public void onStreamClosed(String key, boolean canCache) { }
                @Override public void onVersionParsed(String url, int version) { events.add("version " + url + " " + version); }
            }, Pattern.compile("/res/(.+\\.png)"), 1, cacheDir, "v=");
            downloader.fetchManifest(base + "/list", 1);
            await(() -> events.size() >= 2);
            Thread.sleep(200); // room for a wrongly queued download to report
            File cached = new File(cacheDir, ".cache/3/a.png");
            // The exact list fixes the order, version first, and shows that neither the .. URL nor
            // readme.txt produced a callback; the file event carries the full URL and the absolute
            // cache path.
            assertEquals(asList("version " + base + "/list 12", "file " + base + "/res/a.png?v=3 " + cached.getAbsolutePath() + " true"), events);
            assertEquals("PNG", new String(Files.readAllBytes(cached.toPath()), UTF_8));
            // Nothing may be written next to cacheDir, outside the cache, by the .. URL.
            assertFalse(new File(cacheDir.getParentFile(), "escape.png").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloaderRemovesTheTempFileOfABrokenDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            boolean list = exchange.getRequestURI().getPath().equals("/list");
            // A length of 0 makes HttpServer send the body chunked, so the client has no length to
            // check the cut-off body against.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write((list ? base + "/res/a.png\n" : "PN").getBytes(UTF_8));
            exchange.getResponseBody().flush();
            if (!list) {
                throw new IOException("connection lost"); // the server drops the connection mid-body
            }
            exchange.close();
        });
        server.start();
        try {
            File cacheDir = tmp.getRoot();
            ResourceDownloader downloader = new ResourceDownloader(new ResourceListener() {
                @Override public void onFileReady(String url, String file, boolean okay) { events.add(url + " " + okay); }
                @Override public void onStreamClosed(String key, boolean canCache) { }
                @Override public void onVersionParsed(String url, int version) { }
            }, Pattern.compile("/res/(.+\\.png)"), 1, cacheDir, null);
            downloader.fetchManifest(base + "/list", 1);
            await(() -> !events.isEmpty());
            assertEquals(asList(base + "/res/a.png false"), events);
            // cacheDir must be empty afterwards, with no leftover temp file and no partial cache
            // entry.
            assertEquals(asList(), asList(cacheDir.list()));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Replaces CreateJsVideo.setFrame so each delivered frame is recorded as a line, along with
     * the thread that delivered it.
     */
    @Implements(CreateJsVideo.class)
    public static class ShadowVideo {
        static final List<String> frames = Collections.synchronizedList(new ArrayList<>());
        static volatile Thread decoder;

        @Implementation
        protected static int setFrame(int textureId, int width, int height, int pixelFormat, Buffer buf, Buffer crop) {
            decoder = Thread.currentThread();
            ByteBuffer c = (ByteBuffer) crop;
            // The crop buffer is read as four ints at byte offsets 0, 4, 8 and 12; the first
            // frame's expected values match crop-left, crop-top, crop-right and crop-bottom in
            // that order.
            frames.add(textureId + " " + width + "x" + height + " " + pixelFormat + " " + c.getInt(0) + "," + c.getInt(4) + "," + c.getInt(8) + "," + c.getInt(12));
            return 0;
        }
    }

    /** An extractor that cannot open any file; counts releases. */
    @Implements(MediaExtractor.class)
    public static class ShadowMissingFileExtractor {
        static final AtomicInteger released = new AtomicInteger();
        static volatile Thread opener;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            // Storing the calling thread lets the test notice each new open attempt and join its
            // thread.
            opener = Thread.currentThread();
            throw new FileNotFoundException(path);
        }

        @Implementation
        protected void release() {
            released.incrementAndGet();
        }
    }

    /** Registers a one-sample video track at path and its decoder. */
    private static String video(String path) {
        // The shadow's statics are shared, so they are cleared before each registration.
        ShadowVideo.frames.clear();
        ShadowVideo.decoder = null;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 16, 8);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
        // Crop edges are inclusive, so 0..15 by 0..7 covers the whole 16x8 frame.
        format.setInteger("crop-left", 0);
        format.setInteger("crop-top", 0);
        format.setInteger("crop-right", 15);
        format.setInteger("crop-bottom", 7);
        // The track at this path holds a single sample of 64 zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[64]);
        // A decoder with 64-byte buffers that copies each input unchanged to its output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        return path;
    }

    @Test
    @Config(shadows = ShadowVideo.class)
    public void loopingVideoFeedsFramesUntilStopDecoding() throws Exception {
        CreateJsVideo.startDecoding(5, 1, video("/sdcard/intro.mp4"));
        // One pass gives at most two frames (the data and the end of stream), so three mean it looped.
        await(() -> ShadowVideo.frames.size() >= 3);
        // stopDecoding must make the decoder thread finish; join waits at most 5 s, so a hung
        // thread fails the isAlive check instead of blocking the test.
        CreateJsVideo.stopDecoding(5);
        ShadowVideo.decoder.join(5000);
        assertFalse("decoder thread still running", ShadowVideo.decoder.isAlive());
        assertTrue(ShadowVideo.frames.size() >= 3);
        // The first frame carries the texture id 5 given to startDecoding, the 16x8 size and the
        // full crop.
        assertEquals("5 16x8 2 0,0,15,7", ShadowVideo.frames.get(0));
    }

    @Test
    @Config(shadows = ShadowVideo.class)
    public void videoStartedRightAfterStopDecodingCanBeStoppedOnceTheOldDecoderEnds() throws Exception {
        CreateJsVideo.startDecoding(5, 1, video("/sdcard/intro.mp4"));
        await(() -> ShadowVideo.decoder != null);
        Thread old = ShadowVideo.decoder;
        CreateJsVideo.stopDecoding(5);
        // Started at once on the same path; the registered track and decoder are reused, and
        // frames is not cleared.
        CreateJsVideo.startDecoding(6, 1, "/sdcard/intro.mp4");
        old.join(5000);
        // The new decoder is recognised by a different thread showing up in setFrame.
        await(() -> ShadowVideo.decoder != old);
        Thread current = ShadowVideo.decoder;
        // Stopping id 6 must still end its thread after the earlier stop of id 5.
        CreateJsVideo.stopDecoding(6);
        current.join(5000);
        assertFalse("restarted decoder still running", current.isAlive());
    }

    @Test
    @Config(shadows = ShadowMissingFileExtractor.class)
    public void videoWithAMissingFileReleasesItsExtractorAndLetsTheNextVideoStart() throws Exception {
        // Two rounds show that a failed open does not block the next start and that each attempt
        // releases its extractor.
        for (int i = 1; i <= 2; i++) {
            // The previous opener is saved so await can wait for a new thread to reach
            // setDataSource.
            Thread before = ShadowMissingFileExtractor.opener;
            CreateJsVideo.startDecoding(5, 0, "/sdcard/missing.mp4");
            await(() -> ShadowMissingFileExtractor.opener != before);
            ShadowMissingFileExtractor.opener.join(5000);
            // The count is never reset, so it reads 1 after the first round and 2 after the
            // second.
            assertEquals(i, ShadowMissingFileExtractor.released.get());
        }
    }

    @Test
    public void directoryReplacerMovesTheSourceOntoTheTarget() throws Exception {
        File source = tmp.newFolder("fresh");
        assertTrue(new File(source, "a.png").createNewFile());
        File target = tmp.newFolder("cache");
        assertTrue(new File(target, "old.png").createNewFile());
        // The replace runs as a task on AsyncTask.SERIAL_EXECUTOR, which runs its tasks one at a
        // time in order.
        DirectoryReplacer.replaceDirectory(source, target);
        CountDownLatch done = new CountDownLatch(1); // runs after the replace task on the serial executor
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // After the move the source folder is gone and the target holds only the source's files,
        // without old.png.
        assertFalse(source.exists());
        assertEquals(asList("a.png"), asList(target.list()));
    }
}
