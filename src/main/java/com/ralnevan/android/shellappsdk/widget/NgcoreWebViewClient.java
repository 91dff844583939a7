package com.ralnevan.android.shellappsdk.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.util.ResourceHelper;
import com.ralnevan.android.shellappsdk.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is aware of unique JP specific stuff such as ngcore:// scheme.
 * Event handlers are also available with a listener.
 */
public abstract class NgcoreWebViewClient
    extends PageLoader
{
    /**
     * The web view this client serves. The command handlers use it for context and the package
     * manager, and some replies go to it even when a different view is passed in.
     */
    private WebView webView;
    private RalnevanContext ralnevanContext;

    public NgcoreWebViewClient(WebView webView, RalnevanContext ralnevanContext)
    {
        this.webView = webView;
        this.ralnevanContext = ralnevanContext;
    }

    /**
     * No-op callback. Its shouldOverrideUrlLoading returns false, which leaves every URL to this
     * client, and it ignores all other events.
     */
    public static class EmptyWebViewListener implements PageLoader.LoadCallback
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        }
        @Override
        public void onLoadError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }

    /**
     * Called from onPageStarted, after the callback's onPageStarted and before the superclass, and
     * only for allowed URLs.
     */
    protected abstract void resetPageState();

    /**
     * The current page callback; when it is null, events are only logged and handled here. It is
     * replaced by setWebViewListener and by every loadUrlWithListener call that passes the URL
     * check.
     */
    protected PageLoader.LoadCallback listener = null;

    /**
     * Shows the connection error dialog with no extra description and no dismiss callback.
     */
    protected void showConnectionError(final Activity activity)
    {
        showConnectionErrorDialog(activity, null, null);
    }

    public interface ErrorDismissListener {
        public void onDismissed();
    }

    void showConnectionErrorDialog(final Activity activity,
            String description, final ErrorDismissListener dismissListener)
    {
        // The body is the localized connection hint, with the description appended on a new line
        // when one is given. For example, hint "Check connection" and description "timeout" give
        // "Check connection\ntimeout".
        String message = activity.getString(ResourceHelper.getStringId(activity, "ralnevan_sas_please_check_your_internet_connection"));
        String description_display = message;

        if(description != null)
        {
            description_display = description_display + "\n" + description;
        }

        // The title, body and OK label come from string resources looked up by name. The dismiss
        // listener is invoked from the confirm callback passed in here.
        ralnevanContext.getChooserWidget().showConfirmDialog(activity,
                activity.getString(ResourceHelper.getStringId(activity, "ralnevan_sas_server_connection_error")),
                description_display,
                activity.getString(ResourceHelper.getStringId(activity, "ralnevan_sas_ok")),
                new ConfirmDialogController.ConfirmCallback() {
                    @Override
                    public void onConfirmed() {
                        if (dismissListener != null) {
                            dismissListener.onDismissed();
                        }
                    }
                });
    }

    /**
     * Requests Google Account info for JP.
     */
    protected void requestGoogleAccount(WebView webView)
    {
        try {
            Context context = this.webView.getContext();
            AccountManager accountManager =
                    AccountManager.get(context.getApplicationContext());
            Account[] accounts = accountManager.getAccounts();

            // Only the first account of type "com.google" is reported; if there is none, the page
            // gets no call. JSONObject.quote turns the name into a quoted, escaped string literal,
            // so quotes in the name cannot break the script. The context comes from the client's
            // own web view, while the script runs in the view passed in.
            for(int i=0; i<accounts.length; i++)
            {
                Account account = accounts[i];

                if (!account.type.equals("com.google"))
                {
                    continue;
                }

                webView.loadUrl(
                        "javascript:get_account("+ JSONObject.quote(account.name) + ");");
                break;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point from shouldOverrideUrlLoading. It passes null params, which handleNgcoreCommand
     * as written does not read.
     */
    void dispatchNgcoreCommand(WebView webView, String command) {
        handleNgcoreCommand(webView, command, null);
    }

    /**
     * Java side of ngcore scheme cooperation.
     */
    protected void handleNgcoreCommand(WebView webView, String command,Bundle params){
        AppLogger.verbose(TAG, "handleNgcoreCommand command=" + command);
        // Commands are matched by prefix in this order and the first match wins. An unknown
        // command is only logged.
        if(command.startsWith("ngcore:///out")) {
            handleOutCommand(command);
        }
        else if(command.startsWith("ngcore:///can_launch")) {
            handleCanLaunch(webView, command);
        }
        else if(command.startsWith("ngcore:///get_account")) {
            requestGoogleAccount(webView);
        }
        else if(command.startsWith("ngcore:///webview_api")) {
            Uri uri = Uri.parse(command);

            String fragment = uri.getEncodedFragment();
            HashMap<String, String> queryParams = parseQuery(fragment);
            if(queryParams!=null && queryParams.get("command")!=null && queryParams.get("command").equals("can_execute_onetime_command"))
                this.webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
        } else if(command.startsWith("ngcore:///open_with_new_view")) {
            // The encoded url comes from the fragment, so "#url=a%2Fb" loads "a/b". It is loaded
            // in this same web view through loadUrl, with the current callback. A fragment without
            // a url key is ignored.
            Uri uri = Uri.parse(command);
            String fragment = uri.getEncodedFragment();
            HashMap<String, String> queryParams = parseQuery(fragment);
            String url = queryParams != null ? queryParams.get("url") : null;
            if(url != null){
                loadUrl(url);
            }
        }
    }

    /**
     * Replaces the callback for all later events; passing null turns forwarding off.
     */
    public void setWebViewListener(PageLoader.LoadCallback listener)
    {
        this.listener = listener;
    }
    
    /**
     * Loads with the callback that is already stored, so it stays in place.
     */
    public void loadUrl(String url) {
        this.loadUrlWithListener(url, listener);
    }

    public void loadUrlWithListener(final String url, PageLoader.LoadCallback listener) {

        // A URL refused by isLoadableUrl is reported as ERROR_BAD_URL to the listener passed in,
        // and the stored callback stays unchanged.
        if (!UrlUtil.isLoadableUrl(url)) {
            AppLogger.error(TAG,"Could not load the url:" + url);
            if (listener != null) {
                listener.onLoadError(webView,
                           WebViewClient.ERROR_BAD_URL,
                           "Could not load the url via the SDK.", url);
            }
            return;
        }

        // From here on the passed listener is stored, so even the finishing-activity error below
        // happens after the replacement.
        setWebViewListener(listener);
        // The cast requires the web view to have been created with an Activity context.
        Activity activity = (Activity)webView.getContext();

        if (activity.isFinishing()) {
            AppLogger.error(TAG, "Activity is finishing");
            if (listener != null) {
                listener.onLoadError(webView,
                           WebViewClient.ERROR_UNKNOWN,
                           "Activity is finishing",
                           url);
            }
            return;
        }
        try {
            AppLogger.verbose(TAG, "loadUrl.url=" + url);

            // WebView loads must run on the UI thread, so this method itself may be called from
            // any thread. The return skips the error path.
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
            return;
        } catch(Exception error) {
            // Any exception while posting the load ends the page load and shows the connection
            // error dialog.
            AppLogger.warn(TAG, "loadUrl Error", error);
            finishPageLoad();
            showConnectionError(activity);
        }
    }
    
    /**
     * Splits a query-like string on "&" and each pair on "=", decoding both sides with Uri.decode.
     * Pairs that do not split into exactly two parts are dropped, so "a=1&b&c=2=3&d=%20" gives
     * {a=1, d=" "}. A repeated key keeps its last value. Null input returns null, and an empty
     * string returns an empty map.
     */
    protected HashMap<String, String> parseQuery(String queryString){
        if(queryString == null)
            return null;
        HashMap<String, String> ret = new HashMap<String, String>();
        String[] queries = queryString.split("&");
        for(String query : queries){
            String[] params = query.split("=");
            if(params.length==2)
                ret.put(Uri.decode(params[0]), Uri.decode(params[1]));
        }
        return ret;
    }

    /**
     * Called after a page finishes, after a load error, and when posting a load fails.
     */
    protected abstract void finishPageLoad();
    
    protected void handleCanLaunch(WebView webView, String command)
    {
        Bundle params = UrlUtil.parseUrlToBundle(command);
        AppLogger.verbose(TAG, "urlBundle="+params);

        // The url is resolved as an ACTION_VIEW intent against installed activities, and the reply
        // is can_launch(n). With a colon-separated packages list, n is the one-based position of
        // the first listed package that can handle the url, or 0 if none match. For example,
        // "a:b:c" with only c installed gives 3. Without a list, or with an empty one, n is 1 when
        // any app handles the url and 0 otherwise. Without a url key, no reply is sent.
        if(params.containsKey("url"))
        {
            int canLaunch = 0;
            String schemeUrl = params.getString("url");
            Uri schemeUri = Uri.parse(schemeUrl);

            final Intent launchIntent = new Intent(
                    /* action */ Intent.ACTION_VIEW,
                    /* intent URI */ schemeUri);

            // Return the installed app list that matched scheme url.
            PackageManager packageManager = this.webView.getContext().getPackageManager();
            List<ResolveInfo> installAppList =
                    packageManager.queryIntentActivities(launchIntent, 0);

            AppLogger.debug(TAG, "installAppList"+installAppList);
            // Use the 'found'list as intermidate
            List<String> packageNameList = new ArrayList<String>();
            for(ResolveInfo resInfo:installAppList) {
                // Convert the details to the 'found' list.
                packageNameList.add(resInfo.activityInfo.packageName);
            }

            String packagesString = null;
            String[] possiblePackages = null;
            if(params.containsKey("packages"))
            {
                // Split the given packages by ":"
                packagesString = params.getString("packages");
                if(packagesString!= null && packagesString.length()>0) {
                    possiblePackages = packagesString.split(":");
                }
            }

            if (possiblePackages != null)
            {
                // Find out matching package name
                for (int index = 0; index < possiblePackages.length; index++)
                {
                    AppLogger.debug(TAG, "packageName=" + possiblePackages[index]);
                    if (packageNameList.contains(possiblePackages[index]))
                    {
                        // Set found value(index + one origin)
                        canLaunch = index + 1;
                        // Break from search loop
                        break;
                    }
                }
            } else {
                if(packageNameList.size()>0){
                    //no packages is specified, but package installed.
                    canLaunch = 1;
                }
            }

            String javascript = "javascript:can_launch("+canLaunch+");";
            // The reply goes to the web view passed in, while the package manager above comes from
            // the client's own view.
            webView.loadUrl(javascript);
            AppLogger.verbose(TAG, "loading url:"+ javascript);
        }
    }
    
    /**
     * Opens the url of an ngcore:///out command with a matching installed app,
     * or shows a toast when none is installed.
     */
    protected void handleOutCommand(String command)
    {
        Bundle params = UrlUtil.parseUrlToBundle(command);
        AppLogger.verbose(TAG, "urlBundle="+params);

        if(params.containsKey("url"))
        {
            String schemeUrl = params.getString("url");
            Uri schemeUri = Uri.parse(schemeUrl);

            String ralnevanScheme = "ralnevan-jp";

            final Intent launchIntent = new Intent(
                    /* action */ Intent.ACTION_VIEW,
                    /* intent URI */ schemeUri);

           //When url scheme starts with ralnevan-jp, app will append current package name to open intent.
           if (ralnevanScheme.equals(launchIntent.getScheme()))
           {
              schemeUri = Uri.parse(schemeUrl+(schemeUrl.indexOf('?') < 0 ? "?" : "&")+"packageName="+
                               webView.getContext().getPackageName());
              launchIntent.setData(schemeUri);
           }

            AppLogger.verbose(TAG, "handleNgcoreCommand out uri="+schemeUri);
            AppLogger.verbose(TAG, "handleNgcoreCommand out intent="+launchIntent);
            PackageManager packageManager = webView.getContext().getPackageManager();

            // Resolution runs after the packageName change, so it matches against the final
            // intent.
            List<ResolveInfo> installAppList =
                    packageManager.queryIntentActivities(launchIntent, 0);

            AppLogger.debug(TAG, "installAppList"+installAppList);
            // Use the 'found'list as intermidate
            List<String> packageNameList = new ArrayList<String>();
            for(ResolveInfo resInfo:installAppList) {
                // Convert the details to the 'found' list.
                packageNameList.add(resInfo.activityInfo.packageName);
                AppLogger.debug(TAG, " packageNameList.add("+resInfo.activityInfo.packageName);
            }

            String packagesString = null;
            String[] possiblePackages = null;
            if(params.containsKey("packages"))
            {
                // Split the given packages by ":"
                packagesString = params.getString("packages");
                if(packagesString!= null && packagesString.length()>0) {
                    possiblePackages = packagesString.split(":");
                }
            }
            // With a packages list, the intent is pinned with setPackage to the first listed
            // package that can handle it, then started. If no listed package is installed, the
            // toast is shown even when other apps could handle the url. Without a list, the intent
            // is started unpinned whenever any handler exists.
            boolean startHasBeenSent = false;
            if (possiblePackages != null)
            {
                // Find out matching package name
                for (int index = 0; index < possiblePackages.length; index++)
                {
                    AppLogger.debug(TAG, "startActivity packageName=" + possiblePackages[index]);
                    if (packageNameList.contains(possiblePackages[index]))
                    {
                        AppLogger.debug(TAG, "startActivity packageName found");
                        launchIntent.setPackage(possiblePackages[index]);
                        webView.getContext().startActivity(launchIntent);
                        startHasBeenSent = true;
                        // Break from search loop
                        break;
                    }
                }

                if (startHasBeenSent)
                {
                    return;
                }
            } else {
                if (packageNameList.size()>0) {
                    webView.getContext().startActivity(launchIntent);
                    return;
                }
            }

            // Reached only when no activity was started.
            AppLogger.debug(TAG, "No available activity for" + launchIntent);
            Context context = webView.getContext();
            String message =
                    ResourceHelper.getString(
                            context,
                        "ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device");

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Override this method if you need to handle mailto links.
     */
    protected void handleMailtoLink(final String url)
    {
        // The default only logs. shouldOverrideUrlLoading still reports mailto: URLs as handled,
        // so the web view does not navigate to them.
        AppLogger.warn(TAG, "mailto: link detected. handleMailtoLink need to be overridden.");
    }
    
    private final static String TAG = "JPWebViewClient";
    /**
     * Disallowed resource URLs are reported as ERROR_BAD_URL to the callback, and the superclass
     * is not called for them.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        AppLogger.verbose(TAG, "onLoadResource="+url);

        if (!UrlUtil.isAllowedUrl(url)) {
            AppLogger.error(TAG,"Could not load the resource url:"+ url);
            if (listener != null) {
                listener.onLoadError(webView,
                           WebViewClient.ERROR_BAD_URL,
                           "Could not load the resource url via the SDK.",
                           url);
            }
            return;
        }

        super.onLoadResource(view, url);
    }

    /**
     * The callback is told first, then the superclass runs, then cookies are flushed to persistent
     * storage with CookieSyncManager, and finally finishPageLoad ends the load.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        AppLogger.verbose(TAG, "onPageFinished.url=" + url);
        
        if (null != listener)
            listener.onPageFinished(view, url);
        
        super.onPageFinished(view, url);
        
        // SYNC COOKIE TO MASTER STORE
        CookieSyncManager.getInstance().sync();

        finishPageLoad();
    }

    /**
     * A disallowed URL is stopped and reported, and the method returns before resetPageState. Page
     * state is therefore reset only for allowed pages, after the callback's onPageStarted.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLogger.verbose(TAG, "onPageStarted="+url);
        if (!UrlUtil.isAllowedUrl(url)) {
            AppLogger.error(TAG,"Could not load the url:"+ url);
            view.stopLoading();
            if (listener != null) {
                listener.onLoadError(webView,
                           WebViewClient.ERROR_BAD_URL,
                           "Could not load the url via the SDK.", url);
            }
            return;
        }

        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
        }
        resetPageState();
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Forwards every error to the callback and ends the page load; the superclass is not called.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLogger.error(TAG, "onReceivedError"+errorCode+":"+description);
        AppLogger.verbose(TAG, " in "+failingUrl);

        if (null != listener)
        {
            listener.onLoadError(view, errorCode, description, failingUrl);
        }

        finishPageLoad();
    }
    
    /**
     * In order to redirect the auth flow to external browser,
     * customized URL Scheme (ngcore://) is used. This function
     * intercepts the location before loading.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppLogger.verbose(TAG, "webView.shouldOverrideUrlLoading="+url);
        if(listener != null && listener.shouldOverrideUrlLoading(view, url)) return true;

        if(url != null && url.startsWith("ngcore://")) {
            dispatchNgcoreCommand(view, url);
            AppLogger.verbose(TAG, "shouldOverrideUrlLoading return true `"+url);
            return true;
        }
        else if (url.startsWith("mailto:")) {
            handleMailtoLink(url);
            return true;
        }
        AppLogger.verbose(TAG, "shouldOverrideUrlLoading delegate to super"+url);
        return super.shouldOverrideUrlLoading(view, url);
    }
    
}
