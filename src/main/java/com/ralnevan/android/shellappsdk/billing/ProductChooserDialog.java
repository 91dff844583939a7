package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.AttrResources;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.SDKException;
import com.ralnevan.android.shellappsdk.widget.WidgetChromeClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog that hosts the product chooser page. A Ralnevan-scheme navigation in the page
 * reaches the listener as onProductChosen, and a load error reaches it as onError.
 */
public class ProductChooserDialog extends Dialog {
    
    public interface ProductChooserListener {
        public void onProductChosen();
        public void onError(Throwable throwable);
    }
    
    private ProductChooserListener listener;
    // A failure to build the page URL, reported to the listener when the dialog is shown.
    private Throwable setUpError;
    // Chrome webview class
    private WidgetChromeClient chromeClient;
    // Webview class
    private ProductChooserWebViewClient webViewClient;
    // Webview holder class
    private ProductChooserView chooserView;
    
    
    // Constructor
    public ProductChooserDialog(
            Activity activity, 
            RalnevanWebView originWebView,
            JSONObject parms) {
        // setOwnerActivity must run before setUpWebView. Without an owner activity, setUpWebView
        // returns early and builds no views.
        super(activity, AttrResources.Attr.RalnevanSASFullscreenDialog);
        setOwnerActivity(activity);
        setUpWebView(originWebView, parms);
    }
    
    private void setUpWebView(RalnevanWebView originWebView, JSONObject parms) {
        // Set up the webview
        Activity ownerActivity = getOwnerActivity();
        if (ownerActivity == null) {
            AppLogger.error("ProductChooserDialog", "Failed to initialize due to an internal error.");
            return;
        }
        
        // Make the window transparent;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // Create webview holder
        chooserView = new ProductChooserView(ownerActivity, originWebView);
        // Set webview event callback handler
        webViewClient = new ProductChooserWebViewClient(
                originWebView,
                originWebView.getRalnevanContext(),
                originWebView.getRalnevanSession(),
                new ProductChooserWebViewClient.ProductChooserCallback() {
                    @Override
                    public void onUrlHandled() {
                        // With no listener set, the event is dropped.
                        if (listener != null) {
                            listener.onProductChosen();
                        }
                    }
                    @Override
                    public void onLoadFailed(int errorCode, String description) {
                        if (listener != null) {
                            listener.onError(new SDKException(description));
                        }
                    }
        });
        // Set up webview handlers
        chooserView.getWebView().setWebViewClient(webViewClient);
        chromeClient = new WidgetChromeClient();
        chooserView.getWebView().setWebChromeClient(chromeClient);
        // Load web page
        String url = buildProductUrl(originWebView, parms);
        chooserView.loadUrl(url);
        
        // Setup layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(chooserView,
                       new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                       RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Builds the page URL from the endpoint, the entries of parms, and client_id, currency_token
     * and package. Returns null when the session, endpoint or user id is missing or the token
     * cannot be built. The failure is kept in setUpError for show, since no listener is set yet.
     */
    private String buildProductUrl(RalnevanWebView originWebView, JSONObject parms) {
        RalnevanSession session = originWebView.getRalnevanSession();
        // Don't let the url load if session info does not exist.
        if (session == null) {
            setUpError = new SDKException("Webview error: Invalid session.");
            return null;
        }
        // Sanity check for presence of endpoint to load web page.
        String endpoint = session.getDataStore().getChooseProductUrl();
        if (endpoint == null || endpoint.isEmpty()) {
            setUpError = new SDKException("Webview error: Unknown currency choose product endpoint.");
            return null;
        }
        
        final String userId = session.getUserId();
        if (userId == null) {
            setUpError = new SDKException("Webview error: userId is not set.");
            return null;
        }
        
        // Build currency token for current user
        String currencyToken = null;
        try {
            JSONObject currencyJsonToken = new JSONObject();
            String sessionUserId = session.getUserId();
            if (sessionUserId == null) {
                setUpError = new IllegalStateException("userId is not set");
                return null;
            }
            // A non-numeric user id makes Long.valueOf throw NumberFormatException. Only
            // JSONException is caught below.
            currencyJsonToken.put("user_id", Long.valueOf(sessionUserId));
            currencyJsonToken.put("type", "4");
            currencyToken = ShellUtils.buildSignedJwt(originWebView.getRalnevanContext(), session, currencyJsonToken);
        } catch (JSONException e) {
            setUpError = e;
            return null;
        }
        
        // Build url from parms
        Map<String, String> urlParmMap = ShellUtils.jsonToMap(parms);
        
        // These entries are added after parms is converted, so they replace any same-named keys
        // that came from parms.
        urlParmMap.put("client_id", session.getClientId());
        urlParmMap.put("currency_token", currencyToken);
        urlParmMap.put("package", originWebView.getRalnevanContext().getAppIdentity().getPackageName());
        
        Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        ShellUtils.appendQueryParams(builder, urlParmMap);
        
        return builder.toString();
    }
    
    public void setListener(ProductChooserListener listener) {
        this.listener = listener;
    }
    
    /**
     * With a page URL that could not be built, the listener gets onError instead of a blank dialog.
     */
    @Override
    public void show() {
        if (setUpError != null && listener != null) {
            listener.onError(setUpError);
            return;
        }
        super.show();
    }

    public void setUserAgent(String userAgent) {
        chooserView.getWebView().getSettings().setUserAgentString(userAgent);
    }
    
    /**
     * The handlers are detached once the dialog closes, so later page events no longer reach the
     * callback or the listener.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        WebView webView = chooserView.getWebView();
        // Clear ProductChooser WebView's event handlers
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        // This should stop the url load process and prevent onPageFinished from
        // being called after dismissed.
        webView.stopLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false); // outside clicks are ignored;
    }

}
