/*
 * Asks the server to expire the current session by sending a debug GET to the session's connect
 * origin plus /debug/session/expire, using the context's cookie store and the session's request
 * headers. On success it passes the cookies stored for that origin to CookieUtils.syncCookies,
 * then reports the response body. The callback may be null on every path.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.net.URI;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

public class DebugHelper {
    public static void expireSession(final RalnevanContext context, final RalnevanSession session, final OnComplete callback) {
        String baseUrl = session.getDataStore().getConnectOrigin();
        String url = baseUrl + "/debug/session/expire";

        HttpClient httpClient = new HttpClient();
        httpClient.setCookieStore(context.getHttpUtil());
        httpClient.setBaseUrl(url);
        HttpRequest request = ShellUtils.buildRequestHeaders(session, httpClient);
        request.setMethod("GET");

        AppLogger.verbose("DebugHelper", "requesting: " + url);
        httpClient.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The origin is read again when the response arrives. An invalid URI or a failing
                // sync lands in the catch, which reports code 0 with the exception message instead
                // of success.
                String baseUrl = session.getDataStore().getConnectOrigin();
                try {
                    CookieUtils.syncCookies(baseUrl, context.getHttpUtil()
                            .get(new URI(baseUrl)));
                    if (callback != null) {
                        callback.onSuccess(content);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(new RalnevanError(0, e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailureWithBody(Throwable e, String s) {
                // HTTP failures are mapped through RalnevanError.fromThrowable, and the response
                // body is not passed on.
                super.onFailureWithBody(e, s);
                if (callback != null) {
                    callback.onError(RalnevanError.fromThrowable(e));
                }
            }
        });
    }

    public interface OnComplete {
        void onSuccess(String responseData);

        void onError(RalnevanError error);
    }
}
