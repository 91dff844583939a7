/*
 * Signs the user in from a bridge call, trying an immediate authorization first and falling back
 * to a browser registration flow. The browser path is a strict chain, and each step runs only from
 * the previous step's success callback. A session token is fetched, and its key id and key feed
 * the registration page. The registration result's id token then feeds the session exchange, and
 * finishLogin reports the result. The fields carry data between these asynchronous steps and hold
 * meaningful values only after the step that sets them has succeeded. Any error ends the chain
 * with one JSON result.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;
import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.requests.AuthorizationConsentRequester;
import com.ralnevan.android.shellappsdk.requests.EasyRegistrationRequester;
import com.ralnevan.android.shellappsdk.requests.ImmediateAuthorizationRequester;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.requests.SessionRequester;
import com.ralnevan.android.shellappsdk.requests.SessionTokenRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.SessionState;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthEasyRegistrationHandler extends BridgeAction {
    /**
     * Key id and key of the session token; set in startBrowserLogin and read by
     * openRegistrationPage and exchangeToken.
     */
    private String sessionTokenKid;
    private String sessionTokenKey;
    /**
     * Id token from the registration result, passed on to the session exchange.
     */
    private String idToken;
    /**
     * Extra values from the registration result; they become the body of the final result in
     * finishLogin.
     */
    private Map<String, String> extras;

    // Updates the stored authorization state from the error code of an immediate authorization
    private void applyError(OAuthError error) {
        RalnevanSession s = getSession();
        SessionState ss = s.getSessionState();
        String errorCode = error.getError();
        if ("login_required".equals(errorCode)) {
            ss.update(false, false);
        } else if ("consent_required".equals(errorCode)) {
            ss.update(true, false);
        } else {
            // Any other error code leaves the session state untouched and skips detach.
            return;
        }
        s.detach();
    }

    private void startBrowserLogin() {
        // Retrieve a session token
        new SessionTokenRequester(getContext(), getSession()).requestSessionToken(
                new SessionTokenRequester.JwtAssertion(getContext(), getSession()),
                new SessionTokenRequester.SessionTokenCallback() {
                    @Override
                    public void onSuccess(SessionTokenRequester.SessionToken token) {
                        // These must be stored before openRegistrationPage runs, because it and
                        // the later exchangeToken read the fields rather than taking arguments.
                        sessionTokenKid = token.getKeyId();
                        sessionTokenKey = token.getKey();
                        openRegistrationPage();
                    }

                    @Override
                    public void onError(OAuthError error) {
                        getCallback().onResult(ShellUtils.buildErrorJson(error.getError(), error.getErrorDescription()));
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        getCallback().onResult(ShellUtils.buildErrorJson("internal_error", exception.toString()));
                    }
                });
    }

    private void openRegistrationPage() {
        final Activity activity = (Activity) getWebView().getContext();
        EasyRegistrationRequester req = new EasyRegistrationRequester(getContext(), getSession());
        
        // Consent parameters combine the bridge call's original params with the session token's
        // key id.
        AuthorizationConsentRequester.ConsentParams consentParams = AuthorizationConsentRequester.ConsentParams.create(getContext(), getParams(), sessionTokenKid);
        
        req.openRegistrationPage(activity, sessionTokenKid, sessionTokenKey, consentParams, new AuthorizationConsentRequester.AuthorizationCallback() {
            @Override
            public void onSuccess(AuthorizationConsentRequester.AuthorizationResult result) {
                
                // Saved because exchangeToken needs idToken and finishLogin builds its result from
                // extras.
                extras = result.getValues();
                idToken = result.getIdToken();
                
                RalnevanSession s = getSession();
                // The access token becomes the session id, and the result's session state is
                // stored as the device id; exchangeToken later overwrites that device id with the
                // session info's value.
                s.setSessionId(result.getAccessToken());
                s.setDeviceId(result.getSessionState());
                s.detach();
                
                // Notification registration runs here, before the token exchange is started.
                LoginUtils.registerRemoteNotifications(getContext(), getSession());
                LoginUtils.updateRemoteNotificationConfig(getContext(), getSession(), true);
                
                exchangeToken();
            }
            
            @Override
            public void onErrorResponse(OAuthError error) {
                getCallback().onResult(ShellUtils.mapToJson(error.getParams()));
            }

            @Override
            public void onError(Throwable exception) {
                getCallback().onResult(ShellUtils.buildErrorJson("internal_error", exception.toString()));
            }
        });
    }

    private void exchangeToken() {
        // Get new session
        new SessionRequester(getContext(), getSession()).requestSession(
                new SessionRequester.SignedJwt(getContext(), getSession(), sessionTokenKid, sessionTokenKey, idToken), 
                new SessionRequester.SessionCallback() {
                    @Override
                    public void onSuccess(SessionRequester.SessionInfo si) {
                        RalnevanSession s = getSession();
                        // This device id replaces the one set after registration and is the value
                        // finishLogin returns as session_state.
                        s.setDeviceId(si.getSessionState());
                        s.setUserId(si.getSub());
                        s.detach();

                        // The session info's cookies for its URL go both to syncCookies and to
                        // storeCookies with the context's HTTP utility.
                        CookieUtils.syncCookies(si.getUrl(), si.getCookies());
                        CookieUtils.storeCookies(si.getUrl(), si.getCookies(), getContext().getHttpUtil());

                        finishLogin();
                    }

                    @Override
                    public void onOAuthError(OAuthError error) {
                        getCallback().onResult(ShellUtils.buildErrorJson(error.getError(), error.getErrorDescription()));
                    }

                    @Override
                    public void onError(Throwable exception) {
                        getCallback().onResult(ShellUtils.buildErrorJson("internal_error", exception.toString()));
                    }
                });
    }

    private void finishLogin() {
        LoginUtils.checkOrphanedReceipts((RalnevanWebView) getWebView());
        
        RalnevanSession s = getSession();
        s.getSessionState().update(true, true);
        s.detach();
        // The result is the extras map as JSON plus session_state; with extras {"a":"1"} and
        // device id "d1" the callback receives {"a":"1","session_state":"d1"}.
        JSONObject o = ShellUtils.mapToJson(extras);
        try {
            o.put("session_state", s.getDeviceId());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        getCallback().onResult(o);
    }
    
    private void markAuthorized() {
        getSession().getSessionState().update(true, true);
        getSession().detach();
    }

    @Override
    public void handle(JSBridgingWebView view, JSONObject params, AppHelper callback) {
        super.handle(view, params, callback);

        // Without a configured authorize API the flow cannot start, so an internal_error is
        // returned at once and no request is made.
        if (TextUtils.isEmpty(getSession().getDataStore().getAuthorizeApi())) {
            callback.onResult(ShellUtils.buildErrorJson("internal_error", "ServerConfig is not prepared"));
            return;
        }

        // When the session state reports visible, an immediate authorization is tried first;
        // otherwise the browser flow starts directly.
        if (getSession().getSessionState().isVisible()) {
            new ImmediateAuthorizationRequester(getContext(), getSession()).authorize(ImmediateAuthorizationRequester.AuthRequestParams.fromJson(getContext(), getParams()),
                    new ImmediateAuthorizationRequester.AuthorizationCallback() {

                        @Override
                        public void onSuccess(ImmediateAuthorizationRequester.AuthResponse response) {
                            AppLogger.verbose("OAuthEasyRegistrationWithBrowserProcess", "immediate authorization success");
                            markAuthorized();
                            // A successful immediate authorization returns the response's own
                            // parameters, not the extras plus session_state shape built by
                            // finishLogin.
                            getCallback().onResult(ShellUtils.mapToJson(response.getParams()));
                        }

                        @Override
                        public void onOAuthError(OAuthError error) {
                            AppLogger.verbose("OAuthEasyRegistrationWithBrowserProcess", "immediate authorization error");
                            // Visibility is checked again after applyError, so whether the error
                            // is reported or the browser flow starts depends on the state
                            // applyError left. An unrecognised code leaves the state unchanged,
                            // still visible, and the error is reported.
                            applyError(error);
                            if (getSession().getSessionState().isVisible()) {
                                getCallback().onResult(ShellUtils.buildErrorJson(error.getError(), error.getErrorDescription()));
                            } else {
                                startBrowserLogin();
                            }
                        }

                        @Override
                        public void onError(Throwable exception) {
                            AppLogger.verbose("OAuthEasyRegistrationWithBrowserProcess", "immediate authorization exception");
                            getCallback().onResult(ShellUtils.buildErrorJson("internal_error", exception.toString()));
                        }
                    });
        } else {
            // not authorized
            startBrowserLogin();
        }
    }
}
