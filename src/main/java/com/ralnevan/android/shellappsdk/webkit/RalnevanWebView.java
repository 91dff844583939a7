/*
 * Adds the app's bridge methods and user agent handling on top of JSBridgingWebView. Each
 * constructor runs after the superclass has built the bridge and clients, then binds the app-wide
 * RalnevanSession, subscribes a fixed table of handler classes and applies a user agent. Each
 * return to visibility after the first can run a RESUME notification check. The class also
 * requires any subclass override of onWindowVisibilityChanged to call super, and throws
 * SuperNotCalledException otherwise.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevan.android.shellappsdk.SuperNotCalledException;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.bridgehandler.ClearSessionHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.DisconnectHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.FinishPurchaseHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.OAuthAuthorizationHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.OAuthBrowserAuthorizationHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.OAuthEasyRegistrationHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.OpenUrlInBrowserHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.OpenUrlInPrivilegedWebViewHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.ProvideConfigsHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.ShowPopupHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.StartPurchaseHandler;
import com.ralnevan.android.shellappsdk.bridgehandler.SyncSessionHandler;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;

public class RalnevanWebView extends JSBridgingWebView {

    private RalnevanSession ralnevanSession;
    private boolean visibilityHandled;

    /**
     * Lets the first VISIBLE event after creation pass without a notification check.
     */
    private boolean firstWindowShow = true;

    public RalnevanWebView(Context context) {
        super(context);
        if (!isInEditMode())
            initBridge(context);
    }

    public RalnevanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            initBridge(context);
    }

    public RalnevanWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            initBridge(context);
    }

    /**
     * These names are what pages send as method. Each maps to a handler class created anew per
     * message, and subscribing relies on the JSBridge the superclass constructor has already
     * built.
     */
    private void subscribeHandlers() {
        subscribeHandler("ralnevan.provideConfigs", ProvideConfigsHandler.class);
        subscribeHandler("ralnevan.oauth.invokeAuthorizationWithBrowserProcess", OAuthAuthorizationHandler.class);
        subscribeHandler("ralnevan.oauth.invokeEasyRegistrationWithBrowserProcess", OAuthEasyRegistrationHandler.class);
        subscribeHandler("ralnevan.oauth.invokeDisconnectProcess", DisconnectHandler.class);
        subscribeHandler("ralnevan.oauth.invokeLogoutProcess", OAuthBrowserAuthorizationHandler.class);
        subscribeHandler("ralnevan.oauth.sessionStateChange", SyncSessionHandler.class);
        subscribeHandler("ralnevan.oauth.revokeToken", ClearSessionHandler.class);

        subscribeHandler("ralnevan.ui.invokeWidgetServiceProcess", ShowPopupHandler.class);
        subscribeHandler("ralnevan.ui.openURLInBrowser", OpenUrlInBrowserHandler.class);
        subscribeHandler("ralnevan.ui.openURLInPrivilegedWebView", OpenUrlInPrivilegedWebViewHandler.class);

        subscribeHandler("ralnevan.ui.invokeInAppPurchaseProcess", StartPurchaseHandler.class);
        subscribeHandler("ralnevan.ui.invokeChooseProductProcess", FinishPurchaseHandler.class);
    }

    /**
     * Private, so it does not override the superclass initBridge; both run, and the superclass one
     * runs first, from its own constructor.
     */
    private void initBridge(Context context) {
        ralnevanSession = RalnevanSession.getInstance(context.getApplicationContext());
        subscribeHandlers();

        // Prefers a user agent already kept in the session and falls back to the WebView default.
        // Either way the value passes through setUserAgentString, so the session ends up holding
        // the string that was applied.
        String userAgent = ralnevanSession.getUserAgent();
        if (userAgent == null) {
            userAgent = getSettings().getUserAgentString();
        }
        setUserAgentString(userAgent);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        // Verify that onWindowVisibilityChanged overrides call through to super.
        visibilityHandled = false;
        super.dispatchWindowVisibilityChanged(visibility);
        // The flag is cleared before dispatch and set only at the end of
        // onWindowVisibilityChanged, so an override that skips super leaves it false.
        if (!visibilityHandled) {
            throw new SuperNotCalledException(this.getClass().getSimpleName()
                    + " did not call through to super.onWindowVisibilityChanged(int)");
        }
    }

    public RalnevanSession getRalnevanSession() {
        return ralnevanSession;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            if (this.firstWindowShow) {
                this.firstWindowShow = false;
            } else {
                // getRalnevanContext() is dereferenced here, so a context must be set before the
                // window is shown a second time; when the context asks for an explicit check,
                // nothing runs here.
                if (!getRalnevanContext().isNeedExplicitCheckRalnevanNotification()) {
                    AppLogger.info("RalnevanWebView",
                                   "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(RESUME)");
                    RalnevanNotification.notifyIfNeeded(getRalnevanContext(), this, RalnevanNotification.Event.RESUME);
                }
            }
        }
        visibilityHandled = true;
    }


    /**
     * Rejects null or empty input, passes the value through UserAgentConfig, and applies the
     * returned string to both the WebView settings and the session; ralnevanSession must already
     * be set.
     */
    public void setUserAgentString(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) {
            throw new IllegalArgumentException("userAgent should not be null nor empty");
        }
        UserAgentConfig userAgentConfig = UserAgentConfig.getInstance();
        userAgent = userAgentConfig.getUserAgent(userAgent);
        getSettings().setUserAgentString(userAgent);
        ralnevanSession.setUserAgent(userAgent);
    }
}
