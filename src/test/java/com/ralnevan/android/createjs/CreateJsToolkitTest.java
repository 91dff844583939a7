/*
 * Tests the Java side of the CreateJS toolkit, with the native entry points of the readers and the
 * renderer replaced by shadows that append a line to calls and return handle. Each test drives a
 * stream, a WebView client or the renderer on the test thread and compares calls with the exact
 * expected list. That comparison checks both the order and the arguments of the native calls. Both
 * fields are static because the shadow methods are, which is why clear() resets them before each
 * test.
 */
package com.ralnevan.android.createjs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The streams, WebView clients, MIME table and renderer, natives recorded by shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CreateJsToolkitTest.ShadowJpeg.class, CreateJsToolkitTest.ShadowPng.class,
        CreateJsToolkitTest.ShadowMpeg.class, CreateJsToolkitTest.ShadowOgg.class, CreateJsToolkitTest.ShadowRenderer.class})
public class CreateJsToolkitTest {
    static final List<String> calls = new ArrayList<>();
    /** What each recorded createParser returns. */
    static int handle;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void clear() {
        calls.clear();
        // Handle 7 is what each createParser returns, so the later parse and destroy lines are
        // expected to name 7.
        handle = 7;
    }

    // Records the call and returns handle, which becomes the parser handle when the caller is
    // createParser.
    static int record(String call) {
        calls.add(call);
        return handle;
    }

    @Implements(CreateJsJpegReader.class)
    public static class ShadowJpeg {
        @Implementation protected static int createParser(int tag) { return record("jpeg create " + tag); }
        /**
         * Only the n bytes from off are turned into text, so each record shows exactly the slice
         * handed to the parser.
         */
        @Implementation protected static int parseData(int h, byte[] d, int off, int n) { return record("jpeg parse " + h + " " + new String(d, off, n, UTF_8)); }
        @Implementation protected static int destroyParser(int h, String path) { return record("jpeg destroy " + h + " " + path); }
    }

    @Implements(CreateJsPngReader.class)
    public static class ShadowPng {
        @Implementation protected static int createParser(int tag) { return record("png create " + tag); }
        @Implementation protected static int parseData(int h, byte[] d, int off, int n) { return record("png parse " + h + " " + new String(d, off, n, UTF_8)); }
        @Implementation protected static int destroyParser(int h, String path) { return record("png destroy " + h + " " + path); }
    }

    @Implements(CreateJsMpegReader.class)
    public static class ShadowMpeg {
        @Implementation protected static int createParser(int flags) { return record("mpeg create " + flags); }
        @Implementation protected static int parseData(int h, byte[] d, int off, int n) { return record("mpeg parse " + h + " " + new String(d, off, n, UTF_8)); }
        /**
         * The audio readers' destroyParser also takes a title and a path, both recorded.
         */
        @Implementation protected static int destroyParser(int h, String title, String path) { return record("mpeg destroy " + h + " " + title + " " + path); }
    }

    @Implements(CreateJsOggReader.class)
    public static class ShadowOgg {
        @Implementation protected static int createParser(int flags) { return record("ogg create " + flags); }
        @Implementation protected static int parseData(int h, byte[] d, int off, int n) { return record("ogg parse " + h + " " + new String(d, off, n, UTF_8)); }
        @Implementation protected static int destroyParser(int h, String title, String path) { return record("ogg destroy " + h + " " + title + " " + path); }
    }

    @Implements(CreateJsRenderer.class)
    public static class ShadowRenderer {
        /**
         * The renderer natives return nothing, so record's result is ignored here.
         */
        @Implementation protected static void createProgram() { record("createProgram"); }
        @Implementation protected static void setScreen(int w, int h) { record("setScreen " + w + "x" + h); }
        @Implementation protected static void drawFrame() { record("drawFrame"); }
    }

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(UTF_8));
    }

    // Reads to the end before closing, so work done at close, such as destroying a parser or
    // caching, happens before the result is returned.
    private static String readAndClose(InputStream in) throws IOException {
        String s = new String(in.readAllBytes(), UTF_8);
        in.close();
        return s;
    }

    @Test
    public void cachingStreamCopiesWhatIsReadAndRenamesItIntoTheCacheOnClose() throws IOException {
        File temp = tmp.newFile("cjs.tmp");
        // The .cache/3 folders do not exist yet, but the cached file is expected at this path
        // after close.
        File dest = new File(tmp.getRoot(), ".cache/3/a.png");
        CachingInputStream in = new CachingInputStream(bytes("hello"), dest, temp);
        // One byte read alone and the rest read in bulk are both copied, as the cached content
        // shows.
        assertEquals('h', in.read());
        assertEquals("ello", readAndClose(in));
        assertEquals("hello", new String(Files.readAllBytes(dest.toPath()), UTF_8));
        // The temp file is gone once its content is at dest.
        assertFalse(temp.exists());
    }

    @Test
    public void cachingStreamClosedBeforeTheEndCachesNothing() throws IOException {
        File temp = tmp.newFile("cjs.tmp");
        File dest = new File(tmp.getRoot(), ".cache/3/a.png");
        CachingInputStream in = new CachingInputStream(bytes("hello"), dest, temp);
        // Four of five bytes are read, so the stream has not reached its end when closed.
        assertEquals(4, in.read(new byte[4], 0, 4));
        in.close();
        // Closing early writes no cache file and still removes the temp file.
        assertFalse(dest.exists());
        assertFalse(temp.exists());
    }

    @Test
    public void imageStreamsPassBytesThroughToTheirParserUnlessItHasNoHandle() throws IOException {
        // All three bytes reach parseData in one call, and destroyParser gets the handle and the
        // path once the stream is read.
        assertEquals("abc", readAndClose(new JpegParsingInputStream(bytes("abc"), 3, "/c/a.jpg")));
        assertEquals("de", readAndClose(new PngParsingInputStream(bytes("de"), 4, "/c/b.png")));
        // A createParser result of -1 means no parser: c.png's bytes still come through, but no
        // parse or destroy is recorded for it.
        handle = -1;
        assertEquals("f", readAndClose(new PngParsingInputStream(bytes("f"), 5, "/c/c.png")));
        assertEquals(asList("jpeg create 3", "jpeg parse 7 abc", "jpeg destroy 7 /c/a.jpg",
                "png create 4", "png parse 7 de", "png destroy 7 /c/b.png", "png create 5"), calls);
    }

    @Test
    public void audioStreamsFeedTheirParserThenTellTheListener() throws IOException {
        ResourceListener listener = new ResourceListener() {
            @Override public void onFileReady(String url, String file, boolean okay) { }
            @Override public void onStreamClosed(String key, boolean canCache) { record("closed " + key + " " + canCache); }
            @Override public void onVersionParsed(String url, int version) { }
        };
        assertEquals("mp", readAndClose(new MpegParsingInputStream(bytes("mp"), "bgm", new File("/c/a.mp3"), listener)));
        assertEquals("og", readAndClose(new OggParsingInputStream(bytes("og"), "se", new File("/c/b.ogg"), listener)));
        // Both audio streams create their parser with 0, feed it, and destroy it with the title
        // and path. Only then do they call onStreamClosed with the file path and true.
        assertEquals(asList("mpeg create 0", "mpeg parse 7 mp", "mpeg destroy 7 bgm /c/a.mp3", "closed /c/a.mp3 true",
                "ogg create 0", "ogg parse 7 og", "ogg destroy 7 se /c/b.ogg", "closed /c/b.ogg true"), calls);
    }

    @Test
    public void interceptingClientServesTheInterceptorsResponseElseLoadsNormally() {
        // The interceptor answers only .png URLs, and the client is expected to hand back that
        // very response object.
        WebResourceResponse cached = WebResponsePool.createResponse(MimeTypes.getExtensionCode("a.png"), bytes("png"));
        InterceptingWebViewClient client = new InterceptingWebViewClient(url -> url.endsWith(".png") ? cached : null);
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        assertSame(cached, client.shouldInterceptRequest(view, "http://game.test/a.png"));
        // For any other URL the interceptor gives null and so does the client, which lets the
        // WebView load the URL itself.
        assertNull(client.shouldInterceptRequest(view, "http://game.test/main.js"));
    }

    @Test
    public void responsePoolBuildsAResponseOfTheCodesMimeType() throws IOException {
        InputStream data = bytes("ogg");
        WebResourceResponse response = WebResponsePool.createResponse(0x26, data);
        // Code 0x26 maps to audio/ogg, the encoding is the empty string, and the stream is passed
        // on as the same object.
        assertEquals("audio/ogg", response.getMimeType());
        assertEquals("", response.getEncoding());
        assertSame(data, response.getData());
    }

    @Test
    public void mimeTypesMapExtensionsToCodesAndCodesToTypes() {
        // Both jpeg and jpg map to 0x12, while h.jpegs, g.js and a name with no dot give -1, so
        // only whole known extensions count.
        String[] names = {"a.jpeg", "b.jpg", "c.png", "d.mp3", "e.mp4", "f.ogg", "g.js", "h.jpegs", "noext"};
        int[] codes = {0x12, 0x12, 0x13, 0x24, 0x25, 0x26, -1, -1, -1};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], codes[i], MimeTypes.getExtensionCode(names[i]));
        }
        assertEquals("image/jpeg", MimeTypes.getMimeType(0x12));
        assertEquals("audio/mpeg", MimeTypes.getMimeType(0x24));
        assertEquals("audio/mp4", MimeTypes.getMimeType(0x25));
        // A code of -1 has no MIME type and gives null.
        assertNull(MimeTypes.getMimeType(-1));
    }

    @Test
    public void chromeClientHandsCreateJsMessagesToTheResolverAndConsumesThem() {
        CreateJsChromeClient client = new CreateJsChromeClient(message -> record("resolve " + message));
        // A message in the comma-separated createjs form goes whole to the resolver, and true
        // tells the WebView it was handled.
        assertTrue(client.onConsoleMessage(new ConsoleMessage("createjs,play,bgm", "game.js", 1, ConsoleMessage.MessageLevel.LOG)));
        // Without the comma the message is not passed on, and false leaves the WebView's usual
        // console handling in place.
        assertFalse(client.onConsoleMessage(new ConsoleMessage("createjs play", "game.js", 2, ConsoleMessage.MessageLevel.LOG)));
        assertEquals(asList("resolve createjs,play,bgm"), calls);
    }

    @Test
    public void rendererPassesGlCallbacksToTheNativeRenderer() {
        CreateJsRenderer renderer = new CreateJsRenderer();
        // Null GL10 and EGLConfig arguments are passed; the expected list shows each callback
        // reaching its native in order, with the new size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.onDrawFrame(null);
        assertEquals(asList("createProgram", "setScreen 320x240", "drawFrame"), calls);
    }
}
