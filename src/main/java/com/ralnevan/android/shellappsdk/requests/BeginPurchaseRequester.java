/*
 * Starts a purchase by POSTing a signed JWT to the session's begin-purchase URL and reports the
 * parsed reply to a PurchaseCallback. PurchaseRequest builds the signed body once from the
 * session's user id and a key; requestPurchase sends it with content type application/jwt, and the
 * response handler parses the JSON into a PurchaseResponse. A zero status goes to onSuccess, a
 * non-zero status to onErrorResponse, and unparseable JSON or a transport failure to onError.
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class BeginPurchaseRequester {

    public static interface PurchaseCallback {
        public void onSuccess(PurchaseResponse response);

        public void onError(Throwable error);
        
        public void onErrorResponse(PurchaseResponse error);
    }

    public static class PurchaseResponse {
        public static PurchaseResponse parse(String responseString) throws JSONException {
            JSONObject json = new JSONObject(responseString);
            return new PurchaseResponse(json);
        }

        /**
         * Zero means success; isError treats every other value, negative ones included, as an
         * error.
         */
        private int status;
        private String message;
        private String productId;
        private String orderId;
        private String unitPrice;

        private PurchaseResponse(JSONObject json) throws JSONException {
            // status is required: a reply without it throws JSONException, which requestPurchase
            // reports through onError. message falls back to an empty string when absent.
            this.status = json.getInt("status"); //$NON-NLS-1$
            this.message = json.optString("message"); //$NON-NLS-1$
            
            // The order fields are read only for a successful status, and all three are then
            // required; on an error status they stay null.
            if(!this.isError()) {
                this.productId = json.getString("product_id"); //$NON-NLS-1$
                this.orderId = json.getString("order_id"); //$NON-NLS-1$
                this.unitPrice = json.getString("unit_price"); //$NON-NLS-1$
            }
        }

        public boolean isError() {
            return this.status != 0;
        }

        public int getStatus() {
            return this.status;
        }

        public String getMessage() {
            return this.message;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getOrderId() {
            return this.orderId;
        }

        public String getUnitPrice() {
            return this.unitPrice;
        }
    }

    public static class PurchaseRequest {
        String body;

        public PurchaseRequest(RalnevanContext ctx, RalnevanSession session,
                String key) throws JSONException {

            JSONObject params = new JSONObject();

            // A missing user id fails at construction with IllegalStateException, and a
            // non-numeric one makes Long.valueOf throw NumberFormatException, so user_id always
            // goes into the JSON as a number.
            String userId = session.getUserId();
            if (userId == null) {
                throw new IllegalStateException("userId is not set"); //$NON-NLS-1$
            }
            params.put("user_id", Long.valueOf(userId)); //$NON-NLS-1$
            params.put("key", key); //$NON-NLS-1$
            params.put("type", "4"); //$NON-NLS-1$ //$NON-NLS-2$

            // The body is signed once here; getBody returns the same string on every call.
            this.body = ShellUtils.buildSignedJwt(ctx, session, params);

        }

        public String getBody() {
            return this.body;
        }

    }

    private RalnevanSession session;

    public BeginPurchaseRequester(RalnevanContext context, RalnevanSession session) {
        this.session = session;
    }

    public void requestPurchase(PurchaseRequest purchaseRequest,
            final PurchaseCallback callback) {

        String body = purchaseRequest.getBody();
        String requestUrl = this.session.getDataStore().getBeginPurchaseUrl();

        HttpClient client = new HttpClient();
        client.setCookieStore(null);
        client.setBaseUrl(requestUrl);

        HttpRequest request = new HttpRequest();
        request.setMethod("POST"); //$NON-NLS-1$
        request.addHeader("Content-Type", "application/jwt"); //$NON-NLS-1$ //$NON-NLS-2$
        request.setBody(body);

        AppLogger.verbose(
                "BeginPurchaseRequester", "requesting: " + requestUrl); //$NON-NLS-1$ //$NON-NLS-2$
        client.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                AppLogger.verbose("BeginPurchaseRequester", //$NON-NLS-1$
                        "received: " + response); //$NON-NLS-1$
                try {
                    // Parse errors, including a success status that lacks product_id, order_id or
                    // unit_price, end up in onError rather than onErrorResponse.
                    PurchaseResponse purchaseResponse = PurchaseResponse
                            .parse(response);
                    if(purchaseResponse.isError()) {
                        callback.onErrorResponse(purchaseResponse);
                    }
                    else {
                        callback.onSuccess(purchaseResponse);
                    }
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onFailureWithBody(Throwable error, String body) {
                super.onFailureWithBody(error, body);
                AppLogger.verbose("BeginPurchaseRequester", //$NON-NLS-1$
                        "received error: " + error); //$NON-NLS-1$
                // Failures go to onError with the original throwable; the response body is only
                // logged by the base handler, not parsed here.
                callback.onError(error);
            }
        });
    }
}
