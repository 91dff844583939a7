/*
 * Runs HttpClient against a JDK HttpServer on a loopback port and checks what reaches the
 * ResponseHandler. The server logs each request as "METHOD URI BODY" in received and answers
 * "hello METHOD" with 200, or "no such item" with 404 for the path /missing. send() starts a
 * request and then idles the Robolectric main looper until a callback stores a result, so
 * callbacks posted to the main thread can run.
 */
package jp.obtarel.nbpfshellappsdk.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpClient against a loopback server: bodies reach onSuccess, error statuses the failure callback. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private final HttpClient client = new HttpClient();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the base URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            received.add(method + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "no such item" : "hello " + method).getBytes(UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Executes the request and returns what reached onSuccess (a String) or onFailure (a Throwable). */
    private Object send(HttpRequest request) throws InterruptedException {
        final Object[] result = new Object[1];
        client.execute(request, new ResponseHandler() {
            @Override public void onSuccess(String response) { result[0] = response; }
            @Override public void onFailure(Throwable t) { result[0] = t; }
        });
        // Polls for up to 10 seconds. On a timeout result[0] stays null, and the caller's
        // assertions report that. The sleep gives the background request time to finish between
        // idles.
        for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    private static HttpRequest request(String method, String path) {
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setPathSuffix(path);
        return request;
    }

    @Test
    public void getAndPostReachOnSuccessWithTheBody() throws Exception {
        HttpRequest get = request("GET", "/items");
        // The space has to reach the server form-encoded as "+", which the log check at the end
        // confirms.
        get.addParam("q", "a b");
        assertEquals("hello GET", send(get));
        HttpRequest post = request("POST", "/items");
        post.setBody("{\"id\":1}");
        assertEquals("hello POST", send(post));
        // A GET sends an empty body, which is why the first entry ends in a space.
        assertEquals(asList("GET /items?q=a+b ", "POST /items {\"id\":1}"), received);
    }

    @Test
    public void errorStatusReachesTheFailureCallbackWithItsCode() throws Exception {
        Object result = send(request("GET", "/missing"));
        assertTrue(String.valueOf(result), result instanceof HttpResponseException);
        // Only the status code carried by the exception is checked, not the 404 body.
        assertEquals(404, ((HttpResponseException) result).getStatusCode());
    }
}
