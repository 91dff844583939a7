/*
 * Asks the server whether the app has an update or the user should see an upgrade prompt, and
 * reports a ClientUpdates or an error to an UpdatesCallback. UpdatesParams collects the event,
 * SDK, package, build and OS version into a query; requestUpdates appends it to the client-updates
 * API URL and issues a GET. When the session has a session id the request goes through a
 * JsonRpcHttpClient built with that id, otherwise through a plain HttpClient; both get the
 * context's cookie store. A success body is parsed by ClientUpdates.parse, and an HTTP error body
 * carrying an error key becomes an OAuthError.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.network.JsonRpcHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdatesRequester {

    public static interface UpdatesCallback {

        public void onSuccess(ClientUpdates updates);

        public void onErrorResponse(OAuthError error);

        public void onError(Throwable error);
    }

    public static class ClientUpdates {

        public static ClientUpdates parse(RalnevanContext ctx, JSONObject json)
                throws JSONException {
            ClientUpdates updates = new ClientUpdates();
            // Both the client and user sections are optional; when one is absent its fields keep
            // Java defaults, so its strings are null rather than empty, booleans false and
            // intervals 0.
            JSONObject client = json.optJSONObject("client"); //$NON-NLS-1$
            if (null != client) {
                // The key is read as updateAvailabled, spelled as written; updateRequired defaults
                // to false when absent.
                updates.updateAvailable =
                        JsonBooleans.getBoolean(
                                client, "updateAvailabled"); //$NON-NLS-1$
                updates.updateRequired =
                        JsonBooleans
                                .optBoolean(
                                        client, "updateRequired", false); //$NON-NLS-1$
                // Inside a present section, missing strings become empty and missing intervals 0,
                // unlike the null left when the whole section is absent.
                updates.updateMessage =
                        client.optString("updateMessage", ""); //$NON-NLS-1$ //$NON-NLS-2$
                updates.updateUrl = client.optString("updateUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
                updates.updateAppealInterval =
                        client.optLong("updateAppealInterval", 0); //$NON-NLS-1$
                updates.latestBuildVersion =
                        client.optString("latestBuildVersion", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            JSONObject user = json.optJSONObject("user"); //$NON-NLS-1$
            if (null != user) {
                updates.upgradeAppealRequired =
                        JsonBooleans.getBoolean(user,
                                "upgradeAppealRequired"); //$NON-NLS-1$
                updates.upgradeAppealInterval =
                        user.optLong("upgradeAppealInterval", 0); //$NON-NLS-1$
                updates.upgradeAppealMessage =
                        user.optString("upgradeAppealMessage", ""); //$NON-NLS-1$ //$NON-NLS-2$
                updates.purchasedCoin =
                        JsonBooleans.optBoolean(user, "isPurchasedCoin", false); //$NON-NLS-1$
            }
            return updates;
        }

        /**
         * These are set only by parse through the private constructor, so every instance comes
         * from a server reply.
         */
        private boolean updateAvailable;
        private boolean updateRequired;
        private String updateMessage;
        private String updateUrl;
        private long updateAppealInterval;
        private String latestBuildVersion;
        private boolean upgradeAppealRequired;
        private long upgradeAppealInterval;
        private String upgradeAppealMessage;
        @SuppressWarnings("unused")
        private boolean purchasedCoin;

        private ClientUpdates() {

        }

        public String getLatestBuildVersion() {
            return this.latestBuildVersion;
        }

        public String getUpdateMessage() {
            return this.updateMessage;
        }

        public String getUpdateUrl() {
            return this.updateUrl;
        }

        public long getUpdateAppealInterval() {
            return this.updateAppealInterval;
        }

        public long getUpgradeAppealInterval() {
            return this.upgradeAppealInterval;
        }

        public String getUpgradeAppealMessage() {
            return this.upgradeAppealMessage;
        }

        public boolean isUpdateAvailable() {
            return this.updateAvailable;
        }

        public boolean isUpdateRequired() {
            return this.updateRequired;
        }

        public boolean isUpgradeAppealRequired() {
            return this.upgradeAppealRequired;
        }
    }

    public static class UpdatesParams {

        private Map<String, String> params;

        /**
         * All entries are fixed at construction, so the query reflects the app and OS state at
         * that moment; the event is sent as its getValue string.
         */
        public UpdatesParams(RalnevanContext ctx, RalnevanNotification.Event event) {
            this.params = new HashMap<String, String>();
            this.params.put("event", event.getValue()); //$NON-NLS-1$
            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android"); //$NON-NLS-1$
            this.params.put("sdk_version", UserAgentConfig.getInstance() //$NON-NLS-1$
                    .getVersion());
            this.params.put("package", ctx.getAppIdentity().getPackageName()); //$NON-NLS-1$
            this.params.put("build_version", ctx.getAppIdentity().getVersionName()); //$NON-NLS-1$
            this.params.put("os_version", getOsVersion()); //$NON-NLS-1$
        }

        private String getOsVersion() {
            // pad a two-part version such as "2.1" to three parts
            final String osVersion = DeviceCharacteristics.getOsVersion();
            // Example: 5.1 becomes 5.1.0, while 4.4.2 and a single-part 5 come back unchanged.
            // split drops trailing empty strings, so 4. yields one part and is not padded.
            if (osVersion.split("\\.").length == 2) { //$NON-NLS-1$
                return osVersion
                        + ".0"; //$NON-NLS-1$
            }

            return osVersion;
        }

        public Map<String, String> getParams() {
            return this.params;
        }
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ClientUpdatesRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestUpdates(UpdatesParams updatesParams,
            final UpdatesCallback callback) {
        Uri.Builder uriBuilder = Uri.parse(
                this.session.getDataStore()
                        .getClientUpdatesApi()).buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, updatesParams.getParams());
        // Uri.Builder.toString builds the URI first, so requestUrl is the full address including
        // the appended query.
        String requestUrl = uriBuilder.toString();

        HttpClient client;

        if (this.session.getSessionId() != null) {
            client =
                    new JsonRpcHttpClient(
                            2, this.session
                                    .getSessionId());
        } else {
            client = new HttpClient();
        }

        client.setCookieStore(this.context.getHttpUtil());
        client.setBaseUrl(requestUrl);

        HttpRequest request = ShellUtils.buildRequestHeaders(this.session,
                client);
        request.setMethod("GET"); //$NON-NLS-1$
        // no body

        AppLogger.verbose(
                "ClientUpdatesRequester", "requesting: " + requestUrl); //$NON-NLS-1$ //$NON-NLS-2$
        client.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                AppLogger.verbose("ClientUpdatesRequester", //$NON-NLS-1$
                        "received: " + response); //$NON-NLS-1$
                try {
                    // Any JSONException from building the object or from ClientUpdates.parse is
                    // reported through onError, so onSuccess only ever sees a fully parsed result.
                    JSONObject responseJson = new JSONObject(response);
                    ClientUpdates updates = ClientUpdates.parse(
                            ClientUpdatesRequester.this.context, responseJson);
                    callback.onSuccess(updates);
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onFailureWithBody(Throwable error, String body) {
                super.onFailureWithBody(error, body);
                // Only HttpResponseException failures have their body inspected; every other
                // failure goes straight to onError.
                if (error instanceof HttpResponseException) {
                    AppLogger.verbose(
                            "ClientUpdatesRequester", "received error: " + error //$NON-NLS-1$ //$NON-NLS-2$
                                    + ", statusCode=" //$NON-NLS-1$
                                    + ((HttpResponseException) error).getStatusCode()
                                    + ", content=" + body); //$NON-NLS-1$
                    try {
                        // The body must be a JSON object with an error key to count as an OAuth
                        // error response, for example {"error":"invalid_token"}; the return then
                        // skips the generic onError below.
                        JSONObject bodyJson = new JSONObject(body);
                        Map<String, String> params =
                                ShellUtils.jsonToMap(bodyJson);
                        if (params.containsKey("error")) {
                            OAuthError oauthError = new OAuthError(params);
                            callback.onErrorResponse(oauthError);
                            return;
                        } else {
                            // A JSON object without error is sent into the same catch as
                            // unparseable text, so both fall through to onError with the original
                            // HTTP error.
                            throw new JSONException("error key is missing"); //$NON-NLS-1$
                        }
                    } catch (JSONException e) {
                        // failed to parse the body as an OAuth error. fall
                        // through
                    }
                }

                callback.onError(error);
            }
        });
    }

}
