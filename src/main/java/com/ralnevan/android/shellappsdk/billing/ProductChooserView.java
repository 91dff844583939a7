package com.ralnevan.android.shellappsdk.billing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.SoftKeyboardDetectingFrameLayout;

/**
 * Frame layout that inflates the chooser layout and places its own transparent web view inside the
 * layout's holder. The web view shares the origin web view's Ralnevan context.
 */
public class ProductChooserView extends SoftKeyboardDetectingFrameLayout {
    
    private static final FrameLayout.LayoutParams FULL_SIZE_PARAMS =
            new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
    
    private WebView webView;
    private RalnevanWebView ralnevanWebView;    // Parent webview
    
    public ProductChooserView(Context context, RalnevanWebView originWebView) {
        super(context);
        this.ralnevanWebView = originWebView;
        setUpViews(context);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableSoftwareLayer(View webView) {
        // for >= honeycomb.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    private void setUpViews(Context context) {
        // Create web view
        webView = createWebView(context);

        // Set up layer
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            enableSoftwareLayer(webView);
        }
        // Kept transparent, like the inflated layout and the dialog window, so only the page's own
        // content shows.
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        // Add the webview holder
        int layoutId = context.getResources().getIdentifier("ralnevan_sas_product_chooser_view", "layout", context.getPackageName());
        View dialog = LayoutInflater.from(context).inflate(layoutId, null);
        dialog.setBackgroundColor(Color.TRANSPARENT);
        
        // Get container
        int containerId = context.getResources().getIdentifier("ralnevan_sas_product_chooser_webview_holder", "id", context.getPackageName());
        LinearLayout container = (LinearLayout)dialog.findViewById(containerId);
        // Without the holder, the web view is never attached and the page is not visible, but the
        // layout is still added.
        if (container != null) {
            container.addView(webView);
        } else {
            AppLogger.warn("ProductChooserView", "Webview holder is null!!");
        }
        
        addView(dialog);
    }
    
    /**
     * The chooser page relies on JavaScript and DOM storage, which are enabled on this web view
     * only.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected WebView createWebView(Context context) {
        // WebView
        RalnevanWebView dialogWebView = new RalnevanWebView(context);
        dialogWebView.setRalnevanContext(this.ralnevanWebView.getRalnevanContext());
        
        // Hide all scroll bar
        dialogWebView.setVerticalScrollBarEnabled(false);
        dialogWebView.setHorizontalScrollBarEnabled(false);
        
        // Enable javascript in the web page
        dialogWebView.getSettings().setJavaScriptEnabled(true);
        
        dialogWebView.getSettings().setDomStorageEnabled(true);
        
        // Make the web view fill its holder
        dialogWebView.setLayoutParams(FULL_SIZE_PARAMS);
        
        return dialogWebView;
    }
    
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
    
    // Expose inner webview to add callbacks, etc
    public WebView getWebView() { 
        return webView; 
    }
}
