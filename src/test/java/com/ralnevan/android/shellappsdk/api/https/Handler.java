package com.ralnevan.android.shellappsdk.api.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

/**
 * The JVM's https handler in tests, found through the system property java.protocol.handler.pkgs
 * that {@link #redirect} sets (it must come before any https URL of the JVM: URL caches handlers).
 * A connection to https://HOST/... goes to the plain-http origin the property "https.HOST" names;
 * other hosts are unknown, as on a machine without a network.
 */
public class Handler extends URLStreamHandler {

    /** Serves https://host/... from origin (e.g. http://127.0.0.1:port) in this JVM. */
    public static void redirect(String host, String origin) {
        System.setProperty("java.protocol.handler.pkgs", "com.ralnevan.android.shellappsdk.api");
        System.setProperty("https." + host, origin);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String origin = System.getProperty("https." + url.getHost());
        if (origin == null) {
            throw new UnknownHostException(url.getHost());
        }
        return new URL(origin + url.getFile()).openConnection();
    }
}
