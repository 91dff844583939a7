/*
 * Answers an authorization request from the page by choosing a flow from the "prompt" parameter
 * and the stored session flags, active and visible. prompt "none" runs a silent check that only
 * reports back. prompt "consent" runs the silent check with a follow-up, or a full browser login
 * and connect. Each flow is an inner BridgeAction, and handle starts it with the same web view,
 * params and callback, so whichever flow finishes the chain answers the page. Each flow writes
 * session values and calls detach on the session before it moves to the next step or replies.
 */
package com.ralnevan.android.shellappsdk.bridgehandler;

import android.app.Activity;
import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.session.SessionState;
import com.ralnevan.android.shellappsdk.requests.AuthorizationConsentRequester;
import com.ralnevan.android.shellappsdk.requests.ConnectRequester;
import com.ralnevan.android.shellappsdk.requests.ImmediateAuthorizationRequester;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.requests.SessionRequester;
import com.ralnevan.android.shellappsdk.requests.SessionTokenRequester;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only picks a flow. The web view, params and callback pass unchanged to the chosen handler.
 */
public class OAuthAuthorizationHandler extends BridgeAction {
    @Override
    public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
        super.handle(webView, params, callback);

        // check dataStore
        ServerConfig dataStore = getSession().getDataStore();
        // An empty authorize API means the server config has not been loaded yet by
        // ProvideConfigsHandler.
        if (TextUtils.isEmpty(dataStore.getAuthorizeApi())) {
            callback.onResult(ShellUtils.buildErrorJson("internal_error", "ServerConfig is not prepared"));
            return;
        }

        BridgeHandler handler;
        // A missing prompt gives null, which falls through to the last branch and returns "invalid
        // prompt value = null".
        String prompt = params.optString("prompt", null);
        if ("none".equals(prompt)) {
            // With immediate false, even login_required or consent_required from the silent check
            // goes straight back to the page, with no follow-up flow.
            handler = new ImmediateFlow(false);
        } else if ("consent".equals(prompt)) {
            SessionState sessionState = getSession().getSessionState();

            boolean active = sessionState.isActive();
            boolean visible = sessionState.isVisible();

            // The four flag combinations map as follows: neither flag set runs the full login,
            // active runs the silent check whatever visible is, and visible but not active is an
            // error.
            if (!active && !visible) {
                //  invoke LoginAndConnectFlow
                AppLogger.debug("OAuthAuthorizationWithBrowserProcess", "login = false, connected = false, so invoke LoginAndConnectFlow");
                handler = new LoginAndConnectFlow();
            } else if (active && !visible) {
                // invoke ImmediateFlow to check
                AppLogger.debug("OAuthAuthorizationWithBrowserProcess", "login = true, connected = false, so at first invoke ImmediateFlow to check login status");
                // Trying the silent check first lets a still-valid browser session skip the
                // consent dialog. If it returns consent_required, applyErrorState sets active true
                // and visible false, and routeResult then starts ConsentFlow.
                handler = new ImmediateFlow(true);
            } else if (active && visible) {
                // invoke ImmediateFlow
                AppLogger.debug("OAuthAuthorizationWithBrowserProcess", "login = true, connected = true, so invoke ImmediateFlow");
                handler = new ImmediateFlow(true);
            } else {
                // unexpected status
                callback.onResult(ShellUtils.buildErrorJson("internal_error", "unexpected status"));
                return;
            }
        } else {
            // error!
            callback.onResult(ShellUtils.buildErrorJson("internal_error", "invalid prompt value = " + prompt));
            return;
        }

        handler.handle(webView, params, callback);
    }

    /**
     * Runs four steps in a chain, each started from the previous step's success callback: session
     * token, browser consent page, token exchange, then finishLogin. The fields hold values that
     * later steps need, so the order cannot change. Any failure answers the page and stops the
     * chain, and session values written by earlier steps stay as they are.
     */
    private class LoginAndConnectFlow extends BridgeAction {
        private String sessionTokenKid;
        private String sessionTokenKey;
        private String idToken;
        private Map<String, String> loginResult;

        private void fetchAuthParams() {
            new SessionTokenRequester(getContext(), getSession()).requestSessionToken(new SessionTokenRequester.JwtAssertion(getContext(), getSession()), new SessionTokenRequester.SessionTokenCallback() {
                @Override
                public void onError(OAuthError error) {
                    // Only error and error_description are returned here, while the browser step
                    // forwards the full error params.
                    getCallback().onResult(ShellUtils.buildErrorJson(error.getError(), error.getErrorDescription()));
                }

                @Override
                public void onSuccess(SessionTokenRequester.SessionToken token) {
                    // The key id and key are kept for later steps. The key id feeds the consent
                    // page, and both values feed the signed JWT in exchangeTokens.
                    sessionTokenKid = token.getKeyId();
                    sessionTokenKey = token.getKey();
                    authorizeWithBrowser();
                }

                @Override
                public void onFailure(Throwable e) {
                    getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                }
            });
        }

        private void authorizeWithBrowser() {

            // The consent page is opened from the web view's Activity, so the web view needs an
            // Activity context.
            Activity activity = (Activity) getWebView().getContext();
            new AuthorizationConsentRequester(getContext(), getSession()).openConsentPage(activity, AuthorizationConsentRequester.ConsentParams.create(getContext(), getParams(), sessionTokenKid), new AuthorizationConsentRequester.AuthorizationCallback() {

                @Override
                public void onSuccess(AuthorizationConsentRequester.AuthorizationResult result) {
                    loginResult = result.getValues();
                    idToken = result.getIdToken();

                    RalnevanSession session = getSession();
                    // The access token is stored as the session id and the returned session state
                    // as the device id. exchangeTokens overwrites the device id later.
                    session.setSessionId(result.getAccessToken());
                    session.setDeviceId(result.getSessionState());
                    session.detach();

                    // register
                    LoginUtils.registerRemoteNotifications(getContext(), getSession());
                    LoginUtils.updateRemoteNotificationConfig(getContext(), getSession(), true);

                    // The id token from the browser result is used as the login hint in this
                    // exchange.
                    exchangeTokens();
                }

                @Override
                public void onErrorResponse(OAuthError error) {
                    getCallback().onResult(ShellUtils.mapToJson(error.getParams()));
                }

                @Override
                public void onError(Throwable e) {
                    getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                }
            });
        }

        private void exchangeTokens() {
            // The signed JWT needs the key id and key from fetchAuthParams and the id token from
            // the browser step. It fails if either earlier step was skipped.
            new SessionRequester(getContext(), getSession()).requestSession(new SessionRequester.SignedJwt(getContext(), getSession(), sessionTokenKid, sessionTokenKey, idToken), new SessionRequester.SessionCallback() {
                @Override
                public void onOAuthError(OAuthError error) {
                    getCallback().onResult(ShellUtils.buildErrorJson(error.getError(), error.getErrorDescription()));
                }

                @Override
                public void onSuccess(SessionRequester.SessionInfo info) {
                    RalnevanSession session = getSession();
                    session.setDeviceId(info.getSessionState());
                    // The user id is set only here. ImmediateFlow treats a null user id as a login
                    // that never finished this step.
                    session.setUserId(info.getSub());
                    session.detach();

                    // The exchange cookies are pushed into the web view and also saved in the HTTP
                    // client's cookie store, so both send the same login.
                    CookieUtils.syncCookies(info.getUrl(), info.getCookies());
                    CookieUtils.storeCookies(info.getUrl(), info.getCookies(), getContext().getHttpUtil());

                    finishLogin();
                }

                @Override
                public void onError(Throwable e) {
                    getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                }
            });
        }

        /**
         * Marks the session as both active and visible, then replies with the browser result
         * values plus session_state.
         */
        private void finishLogin() {
            // The orphan check is started but not awaited before the reply.
            LoginUtils.checkOrphanedReceipts((RalnevanWebView) getWebView());

            // update session state
            RalnevanSession session = getSession();
            SessionState sessionState = session.getSessionState();
            sessionState.update(true, true);

            session.detach();
            JSONObject json = ShellUtils.mapToJson(loginResult);
            try {
                // session_state comes from the token exchange, because exchangeTokens replaced the
                // device id written by the browser step.
                json.put("session_state", session.getDeviceId());
            } catch (JSONException e) {
                // With a literal key and a string value the put does not throw, so this path is
                // not expected to run.
                throw new RuntimeException(e);
            }
            getCallback().onResult(json);
        }

        @Override
        public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
            super.handle(webView, params, callback);
            fetchAuthParams();
        }
    }

    /**
     * Shows the connect dialog for a user who is logged in but not connected. On success it stores
     * the tokens and marks the session visible.
     */
    private class ConsentFlow extends BridgeAction {
        private Map<String, String> loginResult;

        private void completeLogin() {
            // Only visible is set, because routeResult picks this flow only when active is already
            // true.
            SessionState sessionState = getSession().getSessionState();
            sessionState.setVisible(true);
            getSession().detach();

            getCallback().onResult(ShellUtils.mapToJson(loginResult));
        }

        @Override
        public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
            super.handle(webView, params, callback);
            startConsentDialog();
        }

        public void startConsentDialog() {
            Activity activity = (Activity) getWebView().getContext();
            new ConnectRequester(getContext(), getSession()).showConnectDialog(activity, ConnectRequester.ConnectParams.create(getContext(), getParams()), new ConnectRequester.ConnectCallback() {

                @Override
                public void onSuccess(ConnectRequester.ConnectResult result) {
                    loginResult = result.getValues();

                    RalnevanSession session = getSession();
                    session.setSessionId(result.getAccessToken());
                    session.setDeviceId(result.getSessionState());
                    session.detach();

                    LoginUtils.registerRemoteNotifications(getContext(), getSession());
                    LoginUtils.updateRemoteNotificationConfig(getContext(), getSession(), true);

                    completeLogin();
                }

                @Override
                public void onErrorResponse(OAuthError error) {
                    getCallback().onResult(ShellUtils.mapToJson(error.getParams()));
                }

                @Override
                public void onError(Throwable e) {
                    getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                }
            });
        }
    }

    private class ImmediateFlow extends BridgeAction {

        /**
         * When true, routeResult may go on to a login or consent flow. When false, it always
         * replies directly.
         */
        private boolean immediate;

        public ImmediateFlow(boolean immediate) {
            this.immediate = immediate;
        }

        /**
         * login_required sets both flags false, so routeResult picks LoginAndConnectFlow.
         * consent_required sets active only, so it picks ConsentFlow. Any other code returns
         * early, leaves the flags unchanged and skips detach.
         */
        private void applyErrorState(OAuthError error) {
            SessionState sessionState = getSession().getSessionState();
            String code = error.getError();
            if ("login_required".equals(code)) {
                sessionState.update(false, false);
            } else if ("consent_required".equals(code)) {
                sessionState.update(true, false);
            } else {
                // do nothing
                return;
            }
            getSession().detach();
        }

        /**
         * Example: immediate true, a consent_required error has set active true and visible false,
         * so the page gets no reply here and ConsentFlow answers it later.
         */
        private void routeResult(Map<String, String> params) {
            if (!immediate) {
                getCallback().onResult(ShellUtils.mapToJson(params));
                return;
            }

            SessionState sessionState = getSession().getSessionState();

            boolean active = sessionState.isActive();
            boolean visible = sessionState.isVisible();

            if (!active && !visible) {
                //  invoke LoginAndConnectFlow
                new LoginAndConnectFlow().handle(getWebView(), getParams(), getCallback());
            } else if (active && !visible) {
                // invoke ConsentFlow
                new ConsentFlow().handle(getWebView(), getParams(), getCallback());
            } else {
                // just respond
                // Covers both active and visible, and inactive but visible.
                getCallback().onResult(ShellUtils.mapToJson(params));
            }
        }

        private void checkSessionState() {
            new ImmediateAuthorizationRequester(getContext(), getSession()).authorize(ImmediateAuthorizationRequester.AuthRequestParams.fromJson(getContext(), getParams()),
                    new ImmediateAuthorizationRequester.AuthorizationCallback() {

                        @Override
                        public void onSuccess(ImmediateAuthorizationRequester.AuthResponse authResponse) {
                            // Both flags are set true on every successful response. The failure
                            // branches below reset them through applyErrorState.
                            markConnected();

                            // Check session_state
                            RalnevanSession session = getSession();
                            String cachedState = session.getDeviceId();
                            String newState = authResponse.getSessionState();
                            // A null cached state, as on the first login, skips this comparison.
                            if (cachedState != null && !cachedState.equals(newState)) {
                                AppLogger.debug("OAuthAuthorizationWithBrowserProcess", "session_state has changed, so clear session");
                                // The data is cleared before the error is applied.
                                // applyErrorState(login_required) then sets both flags false, so
                                // with immediate true routeResult starts LoginAndConnectFlow.
                                LoginUtils.logoutSession(getContext(), session, true, new LoginUtils.Callback() {
                                    @Override
                                    public void onComplete() {
                                        Map<String, String> errorParams = ShellUtils.jsonToMap(ShellUtils.buildErrorJson("login_required", "session_state has changed"));
                                        OAuthError error = new OAuthError(errorParams);
                                        applyErrorState(error);
                                        routeResult(errorParams);
                                    }
                                });
                                return;
                            }

                            // check if userId have been persisted
                            if (getSession().getUserId() == null) {
                                // server states that session is valid; if userId is not set this is a signal that something went wrong
                                AppLogger.warn("OAuthAuthorizationWithBrowserProcess", "Login was successful, but userId have not been persisted. In most case this is caused by app being killed during browser login.");
                                // A valid server session without a stored user id is turned into
                                // login_required, which with immediate true also leads to
                                // LoginAndConnectFlow.
                                Map<String, String> errorParams = ShellUtils.jsonToMap(ShellUtils.buildErrorJson("login_required", "userId is not set"));
                                OAuthError error = new OAuthError(errorParams);
                                applyErrorState(error);
                                routeResult(errorParams);
                                return;
                            }


                            // Reached only when the cached state is absent or unchanged and a user
                            // id exists.
                            session.setSessionId(authResponse.getAccessToken());
                            session.setDeviceId(authResponse.getSessionState());
                            session.detach();

                            // register
                            LoginUtils.registerRemoteNotifications(getContext(), getSession());
                            LoginUtils.updateRemoteNotificationConfig(getContext(), getSession(), true);

                            LoginUtils.checkOrphanedReceipts((RalnevanWebView) getWebView());

                            // markConnected left both flags true, so routeResult replies directly
                            // here whatever immediate is.
                            routeResult(authResponse.getParams());
                        }

                        @Override
                        public void onOAuthError(OAuthError error) {
                            applyErrorState(error);
                            routeResult(error.getParams());
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Thrown errors reply with internal_error and leave the session flags
                            // unchanged.
                            getCallback().onResult(ShellUtils.buildErrorJson("internal_error", e.toString()));
                        }
                    });
        }

        private void markConnected() {
            SessionState sessionState = getSession().getSessionState();
            sessionState.update(true, true);
            getSession().detach();
        }

        @Override
        public void handle(JSBridgingWebView webView, JSONObject params, AppHelper callback) {
            super.handle(webView, params, callback);
            checkSessionState();
        }
    }
}
