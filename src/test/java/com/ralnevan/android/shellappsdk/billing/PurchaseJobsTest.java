/*
 * Robolectric tests that buy item100 as a user would, from the game page's bridge and through the
 * product chooser dialog, the Play buy screen activity and the platform server, then check the
 * page's answer, the server's orders and what the billing service still owns. Each test binds a
 * PlayStore before Host starts, logs in, and waits for the purchase flow that follows login to
 * end. It then plays the user's part: picking in the chooser page, paying or leaving the buy
 * screen, and tapping alert buttons. The helpers poll Robolectric's latest dialog and
 * started-activity queue, and read or clear private static state of the purchase classes through
 * reflection.
 */
package com.ralnevan.android.shellappsdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.Host;
import com.ralnevan.android.shellappsdk.example.ExampleHostActivity;
import com.ralnevan.android.shellappsdk.example.ExampleRunner;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * In-app purchase from the game page and from Java, the orphaned receipt check and the buy screen,
 * against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    /**
     * The Robolectric application. Its shadow holds the service binding that bindPlayStore sets up
     * and the queue of started activities that buyScreen reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A Play Store billing service for one test: it takes payments, owns purchases until consumed. */
    static final class PlayStore extends IInAppBillingService.Stub {
        /**
         * supported is what isBillingSupported returns to the SDK. paid counts pay() calls and is
         * never reset, so the first payment gets token tok1 and a second payment in the same test
         * gets tok2.
         */
        int supported, paid;
        /**
         * These hold the arguments of the last getBuyIntent call, which pay() writes into the
         * purchase data, so pay() gives a null productId unless a buy intent was asked for first.
         */
        String sku, payload;
        /**
         * Insertion order is kept, so the item, data and signature lists that getPurchases builds
         * line up index by index.
         */
        final Map<String, String> owned = new LinkedHashMap<>(); // purchase token -> purchase data

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported;
        }

        /**
         * Echoes each requested id as a bare {"productId":id} entry, with no price or title.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) details.add("{\"productId\":\"" + id + "\"}");
            Bundle b = new Bundle();
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The buy intent is a PendingIntent for an activity with action play.buy. Nothing
            // answers it, so the tests deliver the screen's result by hand with
            // callOnActivityResult.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("play.buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /**
         * Synchronized with consumePurchase and pay, so the three lists come from one state of
         * owned.
         */
        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = new Bundle();
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
            ArrayList<String> signatures = new ArrayList<>();
            // Each signature is "sig-" plus the token, the same value pay() returned, so a receipt
            // read back from here matches the one sent at payment.
            for (String t : owned.keySet()) signatures.add("sig-" + t);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
            // Returns 0 when the token was owned and is now removed, and 8 otherwise, for example
            // on a second consume of the same token.
            return owned.remove(token) != null ? 0 : 8;
        }

        /**
         * Counts purchases not yet consumed. The tests expect 0 after a receipt the server
         * accepted and 1 when a purchase is left to resend.
         */
        synchronized int owned() {
            return owned.size();
        }

        /** The buy screen's result when the user pays. */
        synchronized Intent pay() throws Exception {
            // The first payment gives token tok1, order id GPA.tok1 and signature sig-tok1.
            String token = "tok" + (++paid);
            String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", "p")
                    .put("productId", sku).put("purchaseTime", 1L).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", token).toString();
            // The purchase stays owned from payment until consumePurchase removes it, which is
            // what lets the orphan check find a receipt the server did not accept.
            owned.put(token, data);
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", "sig-" + token);
        }
    }

    /** Before the host starts: RalnevanContext binds billing in its constructor. */
    private PlayStore bindPlayStore(int billingSupported) {
        // Must run before Host.start: the binding is registered on the application shadow, and the
        // SDK binds while the host is being built.
        PlayStore store = new PlayStore();
        store.supported = billingSupported;
        // The intent has to equal the one the SDK binds with, both action and package, for
        // Robolectric to hand back this store as the binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    @Before
    public void clearPurchaseLimitCache() throws Exception {
        // A process-wide cache of user ids; each stand-in server numbers its users from the same id.
        Field f = PurchaseLimitFlow.class.getDeclaredField("cachedUserIds");
        // f.get(null) reads the field as a static, and clear() needs the set it holds to be
        // mutable.
        f.setAccessible(true);
        ((Set<?>) f.get(null)).clear();
    }

    /** Logs a new user in once the server sells item100; returns the user id. */
    private static String login(Host host) throws Exception {
        // item100 sells sku coin100 named コイン for 100. The chooser picks item100, so a paid buy
        // records store.sku as coin100 and the completion message starts with 100コイン.
        host.server.addProduct("item100", "coin100", "コイン", 100);
        String userId = host.login();
        // Waits for the flow that follows login, so it does not overlap the test's own purchase.
        waitFlowEnd();
        return userId;
    }

    /** Waits until no purchase flow runs (the orphan check after a login runs on its own). */
    private static void waitFlowEnd() throws Exception {
        // Reads PurchaseController's static boolean running. The helper returns once it is false,
        // and the test fails if it never becomes false.
        Field f = PurchaseController.class.getDeclaredField("running");
        f.setAccessible(true);
        assertTrue(Host.waitUntil(() -> {
            try {
                return !f.getBoolean(null);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so an access failure becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }));
    }

    /** Waits for the chooser dialog; returns its page's web view. */
    private static RalnevanWebView chooser() throws Exception {
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProductChooserDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // Searches the dialog's decor view tree for the chooser page's web view.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first RalnevanWebView found, or null. The instanceof
     * check inside the loop condition keeps a leaf View from being cast.
     */
    private static RalnevanWebView find(View v) {
        if (v instanceof RalnevanWebView) return (RalnevanWebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RalnevanWebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The chooser page's pick. */
    private static void pick(Host host, String itemId) throws Exception {
        RalnevanWebView page = chooser();
        // The server builds the bridge arguments for itemId from the URL the chooser page last
        // loaded, and the call goes in as if that page invoked it.
        ExampleRunner.callBridge(page, "ralnevan.ui.invokeChooseProductProcess",
                host.server.chooseProduct(shadowOf(page).getLastLoadedUrl(), itemId));
    }

    /** The chooser page's close link. */
    private static void closeChooser() throws Exception {
        RalnevanWebView page = chooser();
        // The close link navigates to the client scheme with the client id. A true result means
        // the SDK took the URL over instead of loading it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "ralnevan-client://" + ExampleHostActivity.CLIENT_ID));
    }

    /** Waits for an alert dialog (not a spinner) to show; returns it. */
    private static AlertDialog shown() throws Exception {
        assertTrue(Host.waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so spinners are ruled out here, or a loading
            // spinner would be taken for the prompt.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The user taps the shown dialog's button; returns the dialog's message. */
    private static String press(int button) throws Exception {
        AlertDialog d = shown();
        // The message is read before the click, while the dialog still holds it.
        String message = String.valueOf(shadowOf(d).getMessage());
        d.getButton(button).performClick();
        return message;
    }

    /** The purchase bridge call and the chooser page's pick of item100; returns the call id. */
    private static String buy(Host host) throws Exception {
        // send returns the call id without waiting. The page's answer is fetched later with
        // host.answer(id, ...).
        String id = host.send("ralnevan.ui.invokeInAppPurchaseProcess", new JSONObject());
        pick(host, "item100");
        return id;
    }

    /** The Play buy screen the SDK starts, launched. */
    private ActivityController<GoogleInAppBillingV3Activity> buyScreen() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns. The one-element array carries the
        // found intent out of the lambda.
        assertTrue(Host.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        ActivityController<GoogleInAppBillingV3Activity> screen =
                Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started[0]).setup();
        // setup() runs the screen up to resumed. The assertion checks that by then it has started
        // the buy intent for a result.
        assertNotNull(shadowOf(screen.get()).getLastIntentSenderRequest());
        return screen;
    }

    /** The purchase bridge call, the pick and the buy screen paid; returns the call id. */
    private String buyPaid(Host host, PlayStore store) throws Exception {
        String id = buy(host);
        // pay() must come after buy() so that sku and payload are set from getBuyIntent.
        shadowOf(buyScreen().get()).callOnActivityResult(0, Activity.RESULT_OK, store.pay());
        return id;
    }

    private static void assertError(String description, JSONObject answer) throws Exception {
        assertEquals("internal_error", answer.getString("error"));
        assertEquals(description, answer.getString("error_description"));
    }

    @Test
    public void paidPurchaseSendsReceiptConsumesAndAnswersEmpty() throws Exception {
        PlayStore store = bindPlayStore(0);
        try (Host host = Host.start(true)) {
            String userId = login(host);
            String id = buyPaid(host, store);
            assertEquals("coin100", store.sku);
            assertEquals("100コイン の購入が完了しました", press(AlertDialog.BUTTON_POSITIVE));
            // A successful buy answers the page with an empty JSON object: one order on the
            // server, and the purchase consumed so none is owned.
            assertEquals(0, host.answer(id, 10000).length());
            assertEquals(1, host.server.user(userId).getJSONArray("orders").length());
            assertEquals(0, store.owned());
        }
    }

    @Test
    public void unpaidDefaultEndsAsCanceledBuyBackInTheChooser() throws Exception {
        // No PlayStore is bound in this test. The buy ends as canceled and the chooser opens
        // again, after begin_purchase got 200 but before any receipt was sent.
        try (Host host = Host.start(true)) {
            login(host);
            String id = buy(host);
            closeChooser(); // the stand-in's buy screen canceled: the chooser opened again
            assertEquals("user_canceled", host.answer(id, 10000).getString("error"));
            assertEquals(200, host.server.last("/currency/begin_purchase").status);
            assertNull(host.server.last("/currency/purchase"));
        }
    }

    @Test
    public void buyScreenClosedWithoutResultIsACanceledBuy() throws Exception {
        bindPlayStore(0);
        try (Host host = Host.start(true)) {
            login(host);
            String id = buy(host);
            // Leaving the buy screen with no activity result counts as a cancel, so the chooser
            // shows again and no receipt is sent.
            buyScreen().pause().stop().destroy(); // back on the buy screen
            closeChooser();
            assertEquals("user_canceled", host.answer(id, 10000).getString("error"));
            assertNull(host.server.last("/currency/purchase"));
        }
    }

    @Test
    public void temporaryUserChoosesAgeBandAndTheLimitIsSet() throws Exception {
        try (Host host = Host.start(true)) {
            // For a temporary user an age list opens before the chooser. Item 1 is the 16-17 band,
            // and after confirming, the server stores level low for the user.
            host.server.setTemporaryUsers(true);
            String userId = login(host);
            String id = host.send("ralnevan.ui.invokeInAppPurchaseProcess", new JSONObject());
            shadowOf(shown()).clickOnItem(1); // the age selection: 16-17
            assertEquals("16〜17歳 でよろしいですか？", press(AlertDialog.BUTTON_POSITIVE));
            closeChooser();
            assertEquals("user_canceled", host.answer(id, 10000).getString("error"));
            assertEquals("low", host.server.user(userId).getString("level"));
        }
    }

    @Test
    public void receiptLeftByStatus100IsResentAfterLogin() throws Exception {
        PlayStore store = bindPlayStore(0);
        try (Host host = Host.start(true)) {
            String userId = login(host);
            // Receipt status 100 answers the buy with the error text for -1009 and leaves the
            // purchase owned (1). A later prompt=none authorization triggers the resend, which
            // adds the one order and consumes the purchase.
            host.server.nextReceiptStatus(100);
            String id = buyPaid(host, store);
            press(AlertDialog.BUTTON_POSITIVE);
            assertError("purchase error: " + BillingErrors.describe(-1009), host.answer(id, 10000));
            assertEquals(1, store.owned());

            // Only checks that some answer comes back; the assertions that matter are the two
            // resend alerts that follow.
            assertNotNull(host.call("ralnevan.oauth.invokeAuthorizationWithBrowserProcess",
                    new JSONObject().put("prompt", "none").put("client_id", ExampleHostActivity.CLIENT_ID)));
            assertEquals("購入処理が完了していない注文データがあるため、注文データを再送します。", press(AlertDialog.BUTTON_POSITIVE));
            assertEquals("注文データの再送が完了しました。", press(AlertDialog.BUTTON_POSITIVE));
            waitFlowEnd();
            assertEquals(1, host.server.user(userId).getJSONArray("orders").length());
            assertEquals(0, store.owned());
        }
    }

    @Test
    public void receiptStatus103AndOthersAnswerErrors() throws Exception {
        PlayStore store = bindPlayStore(0);
        try (Host host = Host.start(true)) {
            login(host);
            // Status 103 is answered with -1010 and the purchase is consumed anyway. Status 500 is
            // answered with -1013 and the purchase is kept, so owned is 1 after both buys.
            host.server.nextReceiptStatus(103);
            String id = buyPaid(host, store);
            press(AlertDialog.BUTTON_POSITIVE);
            assertError("purchase error: " + BillingErrors.describe(-1010), host.answer(id, 10000));
            assertEquals("a rejected signature is consumed", 0, store.owned());

            host.server.nextReceiptStatus(500);
            id = buyPaid(host, store);
            press(AlertDialog.BUTTON_POSITIVE);
            assertError("purchase error: " + BillingErrors.describe(-1013), host.answer(id, 10000));
            assertEquals(1, store.owned());
        }
    }

    @Test
    public void networkFailureOnReceiptOffersRetry() throws Exception {
        PlayStore store = bindPlayStore(0);
        try (Host host = Host.start(true)) {
            String userId = login(host);
            // Only the first receipt request fails with 503. The first press taps retry on the
            // network alert, the second dismisses the completion alert, and the result is one
            // order with nothing owned.
            host.server.failNext("/currency/purchase", 503, "temporarily_unavailable");
            String id = buyPaid(host, store);
            assertEquals("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。",
                    press(AlertDialog.BUTTON_POSITIVE)); // retry
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(0, host.answer(id, 10000).length());
            assertEquals(1, host.server.user(userId).getJSONArray("orders").length());
            assertEquals(0, store.owned());
        }
    }

    @Test
    public void chooserWithoutPageUrlAnswersError() throws Exception {
        try (Host host = Host.start(true)) {
            login(host);
            // An empty chooser URL shows a network error alert instead of a blank chooser, and the
            // page gets internal_error.
            host.webView.getRalnevanSession().getDataStore().setChooseProductUrl("");
            String id = host.send("ralnevan.ui.invokeInAppPurchaseProcess", new JSONObject());
            press(AlertDialog.BUTTON_POSITIVE); // the network error, not a blank chooser
            assertEquals("internal_error", host.answer(id, 10000).getString("error"));
        }
    }

    @Test
    public void billingUnavailableAnswersError() throws Exception {
        // With billing support 3 the SDK answers the -1012 error text after an alert, before any
        // begin_purchase request reaches the server.
        bindPlayStore(3); // BILLING_UNAVAILABLE
        try (Host host = Host.start(true)) {
            login(host);
            String id = host.send("ralnevan.ui.invokeInAppPurchaseProcess", new JSONObject());
            assertEquals("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。",
                    press(AlertDialog.BUTTON_POSITIVE));
            assertError("purchase error: " + BillingErrors.describe(-1012), host.answer(id, 10000));
            assertNull(host.server.last("/currency/begin_purchase"));
        }
    }
}
