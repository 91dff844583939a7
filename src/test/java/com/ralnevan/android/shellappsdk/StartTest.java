/*
 * Robolectric tests that start the SDK host on a fresh activity and check what start wires up: the
 * bridge handlers, the web view's user agent and mixed-content mode, the device id, and the
 * billing controller, plus the widget dialog's buttons. Before each test, setUp clears the context
 * singleton by reflection and builds a new Activity. startHost then gets the context for that
 * activity, gives it client credentials and fills two style attributes. The billing test drives
 * the main looper by hand, because both the service connection and the SKU answers come through
 * it.
 */
package com.ralnevan.android.shellappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller;
import com.ralnevan.android.shellappsdk.util.PersistentUuid;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host start and the widget dialog it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Bridge method names the web view should already handle once its context is set; the test
     * expects subscribe to return false for every one of them.
     */
    private static final String[] BRIDGE_METHODS = {
        "ralnevan.provideConfigs",
        "ralnevan.oauth.invokeAuthorizationWithBrowserProcess",
        "ralnevan.oauth.invokeEasyRegistrationWithBrowserProcess",
        "ralnevan.oauth.invokeDisconnectProcess",
        "ralnevan.oauth.invokeLogoutProcess",
        "ralnevan.oauth.sessionStateChange",
        "ralnevan.oauth.revokeToken",
        "ralnevan.ui.invokeWidgetServiceProcess",
        "ralnevan.ui.openURLInBrowser",
        "ralnevan.ui.openURLInPrivilegedWebView",
        "ralnevan.ui.invokeInAppPurchaseProcess",
        "ralnevan.ui.invokeChooseProductProcess",
    };

    /**
     * A new resumed Activity per test, so each context and dialog is bound to this test's
     * application.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The context is a process singleton; start each test from a fresh one in this test's app.
        Field instance = RalnevanContext.class.getDeclaredField("instance");
        // getDeclaredField plus setAccessible lets the write pass Java access checks; set(null,
        // null) targets a static field, so the next getInstance call has to build a new context.
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() runs create, start and resume, so the activity is in the resumed state when
        // tests use it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RalnevanContext startHost() {
        RalnevanContext ctx = RalnevanContext.getInstance(activity);
        ctx.setClientCredentials("client-id", "client-secret");
        // These are static fields, so the style ids stay set for later tests too; assigning them
        // again each time does no harm.
        AttrResources.Attr.RalnevanSASFullscreenDialog = R.style.RalnevanSASFullscreenDialog;
        AttrResources.Attr.RalnevanSASProductChooserDialog = R.style.RalnevanSASProductChooserDialog;
        return ctx;
    }

    @Test
    public void startSubscribesBridgeSetsUserAgentAndBindsUnpaidBilling() throws Exception {
        RalnevanContext ctx = startHost();
        RalnevanWebView webView = new RalnevanWebView(activity);
        webView.setRalnevanContext(ctx);

        // A no-op handler: only subscribe's boolean answer is checked, and the handler is never
        // meant to run.
        JSBridgeCallback none = (method, msg, response) -> { };
        for (String method : BRIDGE_METHODS) {
            assertFalse("not subscribed: " + method, webView.getJSBridge().subscribe(method, none));
        }

        String suffix = " Ralnevan-ShellApp-SDK-Android";
        // The suffix is checked in both places, the WebSettings user agent and the one the session
        // keeps, since they are read separately.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(suffix));
        assertTrue(webView.getRalnevanSession().getUserAgent().endsWith(suffix));
        // Plain-http scripts stay out of a secure page that drives the bridge.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        // No telephony id and the placeholder MAC of current Android: the persisted UUID is the device id.
        assertEquals(PersistentUuid.getInstance().getUuid(activity).toString(), ctx.getAppIdentity().getDeviceId());

        GoogleInAppBillingV3Controller billing = ctx.getBillingController();
        assertNotNull(billing);
        // The controller the context hands out is the same object as the class's static instance.
        assertSame(billing, GoogleInAppBillingV3Controller.getInstance());

        // Binding is asynchronous: until the service connects, billing is unavailable (-1012).
        List<Object> answers = new ArrayList<>();
        // The query runs before the main looper has idled, so the binding has not connected yet;
        // the failure lands in answers synchronously, which is why the next line can check it
        // without waiting.
        billing.querySkuDetails(Arrays.asList("coin100"), skuListener(answers));
        assertEquals(Arrays.<Object>asList(-1012), answers);

        // Connected to the unpaid stand-in, which knows every requested SKU.
        answers.clear();
        // Idling the main looper delivers the pending service connection, so the next query goes
        // through to the billing service.
        shadowOf(Looper.getMainLooper()).idle();
        billing.querySkuDetails(Arrays.asList("coin100"), skuListener(answers));
        // Polls for up to 10 seconds: each pass runs posted main-looper work and then sleeps
        // briefly to let work on other threads finish; on timeout answers stays empty and the
        // assert below fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One product id and no Integer means onSkuDetailsLoaded ran once with a single SkuDetails
        // for "coin100".
        assertEquals(Arrays.<Object>asList("coin100"), answers);
    }

    @Test
    public void widgetDialogShowsFooterAndCloseCancelsIt() {
        WidgetDialog dialog = new WidgetDialog(activity, startHost());
        dialog.show();
        // Runs the work that show() posted, so the dialog's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ImageButton back = (ImageButton) dialog.findViewById(R.id.ralnevan_sas_dialog_back);
        ImageButton close = (ImageButton) dialog.findViewById(R.id.ralnevan_sas_dialog_close);
        assertNotNull(dialog.findViewById(R.id.ralnevan_sas_dialog_webview_holder));
        assertFalse("back starts disabled: no history", back.isEnabled());

        close.performClick();
        // The dismissal that the click triggers is posted, so the looper is idled before isShowing
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Both callbacks write into one list: product ids go in as Strings and failures as Integer
     * response codes, so one equality check tells success from failure.
     */
    private static GoogleInAppBillingV3Controller.SkuListener skuListener(final List<Object> answers) {
        return new GoogleInAppBillingV3Controller.SkuListener() {
            @Override
            public void onSkuDetailsLoaded(List<GoogleInAppBillingV3Controller.SkuDetails> skuList) {
                for (GoogleInAppBillingV3Controller.SkuDetails sku : skuList) {
                    answers.add(sku.getProductId());
                }
            }

            @Override
            public void onSkuDetailsFailed(int responseCode, String message) {
                answers.add(responseCode);
            }
        };
    }
}
