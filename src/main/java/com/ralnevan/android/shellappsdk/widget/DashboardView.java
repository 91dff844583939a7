/*
 * Builds a view that hosts a WebView inside a layout looked up by resource name, with a footer
 * holding close and back buttons and the app icon, plus a progress overlay. The constructor does
 * all setup through initViews, which obtains the WebView from the overridable createWebView before
 * inflating the layout and placing the WebView in its holder. The footer is hidden while the soft
 * keyboard is visible, through the listener hook of the parent layout class. The back key and the
 * footer back button both step back in the WebView's history, while the close button reports to
 * the BackToGameListener.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.util.AppLogger;

public class DashboardView extends SoftKeyboardDetectingFrameLayout
{
    /**
     * Called when the close button is pressed, with this view as the argument.
     */
    public interface BackToGameListener
    {
        void onBackToGame(DashboardView v);
    }

    private RelativeLayout dialogLayout;

    private LinearLayout progressView;

    private View footerView;

    private ImageButton closeButton;

    private ImageButton backButton;

    /**
     * Package-private. It is null until setOnBackToGameClickedListener is called, and while it is
     * null, close presses do nothing.
     */
    BackToGameListener backToGameListener;

    private WebView webView;

    public DashboardView(Context context)
    {
        super(context);
        initViews(context);
    }

    /**
     * Looks up an id by its name in the app's own package. getIdentifier returns 0 when no such id
     * exists.
     */
    private int getResourceId(Context context, String resourceIdName){
        return context.getResources().getIdentifier(resourceIdName, "id", context.getPackageName());
    }

    private ImageButton findImageButton(int imageButtonId){
        return (ImageButton) dialogLayout.findViewById(imageButtonId);
    }

    /**
     * Switches the view to software rendering. setLayerType exists only from Honeycomb on, so
     * initViews calls this only after checking SDK_INT.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableSoftwareLayer(View webview)
    {
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private static final String TAG = "DashboardView";

    /**
     * Returns the dialog theme matching whether the parent activity is fullscreen.
     */
    public static int getDialogTheme(Context context)
    {
        Activity activity;
        // The theme falls back to fullscreen translucent in two cases: when the context is not an
        // Activity and the cast fails, or when the activity has no window.
        try {
            activity = (Activity)context;
        }
        catch (ClassCastException e) {
            AppLogger.warn(TAG, "Received context is not a activity.", e);
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }
        if ( activity.getWindow() == null ) {
            AppLogger.warn(TAG, "Parent activity is not visible.");
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }
        
        // The theme follows the parent window's FLAG_FULLSCREEN bit. With the bit set the result
        // is Theme_Translucent_NoTitleBar_Fullscreen, and without it Theme_Translucent_NoTitleBar.
        Boolean isParentActivityFullscreen = 
                ( (activity.getWindow().getAttributes().flags 
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 );
        
        if ( isParentActivityFullscreen ) {
            AppLogger.debug(TAG, "The parent of Dialog is fullscreen.");
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }
        else {
            AppLogger.debug(TAG, "The parent of Dialog is not fullscreen.");
            return android.R.style.Theme_Translucent_NoTitleBar;
        }
    }

    /**
     * Both buttons are optional in the layout, so each one is wired only if it was found. The back
     * button steps back only when history exists. It does not update its own enabled state;
     * callers drive that through setBackButtonEnabled.
     */
    private void setupButtonListeners()
    {
        if (closeButton != null)
        {
            closeButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    notifyBackToGame();
                }
            });
        }

        if (backButton != null)
        {
            backButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }
    }

    private void initViews(Context context)
    {
        // The WebView is created first so that it can be added to its holder as soon as the layout
        // is inflated.
        webView = createWebView(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            enableSoftwareLayer(webView);
        }

        Resources resources = context.getResources();
        // The layout and holder are found by name at run time, so the host app must ship resources
        // with these names. A missing holder only logs a warning and leaves the WebView
        // unattached.
        int layoutId = resources.getIdentifier("ralnevan_sas_dialog", "layout", context.getPackageName());

        dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, null);

        int webViewHolderId = resources.getIdentifier("ralnevan_sas_dialog_webview_holder", "id", context.getPackageName());

        LinearLayout wrapper = (LinearLayout) dialogLayout.findViewById(webViewHolderId);
        if (wrapper != null)
        {
            wrapper.addView(webView);
        }
        else
        {
            AppLogger.warn(TAG, "Webview holder is null!!");
        }
        setupFooter(context);

        progressView = (LinearLayout) dialogLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_progress_view"));
        // The progress view starts hidden. INVISIBLE keeps its layout space, so toggling it does
        // not shift the other views.
        hideProgress();

        // While the keyboard is up, the footer is set to GONE, which frees its space. The null
        // checks cover a layout without a footer.
        setListener(new OnSoftKeyboardListener()
        {
            @Override
            public void onSoftKeyboardVisibilityChanged(boolean isKeyboardVisible)
            {
                if (isKeyboardVisible)
                {
                    if (footerView == null)
                    {
                        return;
                    }
                    footerView.setVisibility(View.GONE);
                }
                else
                {
                    if (footerView == null)
                    {
                        return;
                    }
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        });
        addView(dialogLayout);
        // Runs last because it needs closeButton and backButton, which setupFooter assigns.
        setupButtonListeners();
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void notifyBackToGame()
    {
        if (backToGameListener != null)
        {
            backToGameListener.onBackToGame(this);
        }
    }

    private void setupFooter(Context context)
    {
        footerView = dialogLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_footer"));

        closeButton = findImageButton(getResourceId(context, "ralnevan_sas_dialog_close"));
        backButton = findImageButton(getResourceId(context, "ralnevan_sas_dialog_back"));

        // The back button starts disabled; setBackButtonEnabled is the only member here that
        // enables it.
        backButton.setEnabled(false);

        ImageView gameIcon = (ImageView) dialogLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_game_icon"));
        if (gameIcon != null)
        {
            // Shows the host app's own icon, taken from its ApplicationInfo.
            gameIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        }
    }

    /**
     * Hook for subclasses. It is called from the constructor via initViews, so an override runs
     * before the subclass's own field initialisers.
     */
    protected WebView createWebView(Context context)
    {
        return new WidgetWebView(context);
    }

    public void showProgress()
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress()
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Intercept keyevent for BACK key. It overrides the goback behavior of current webview.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_DOWN of BACK is checked, and only while the view is shown. When the WebView
        // has history it goes back and the event is consumed. Without history, or for any other
        // key, the event goes to the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (isShown()))
            {
                if (webView.canGoBack())
                {
                    webView.goBack();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public WebView getWebView()
    {
        return webView;
    }

    public void setBackButtonEnabled(boolean enabled)
    {
        // Only sets the footer button's enabled state. The button's click handler still checks
        // canGoBack on its own.
        backButton.setEnabled(enabled);
    }

    public void setOnBackToGameClickedListener(BackToGameListener listener)
    {
        this.backToGameListener = listener;
    }

}
