/*
 * Runs one in-app purchase session for a web view. The session checks the purchase limit, then
 * looks for an earlier receipt that was never consumed, and only then opens a product chooser.
 * After chooseProduct is called from outside, it matches the product against store SKU details,
 * asks the server to begin an order and launches the store purchase. Each stage finishes in an
 * asynchronous callback that calls the next private step. The fields carry state between those
 * callbacks, and a static running flag blocks a second flow from starting. setWebView must be
 * called before either start method, because every step reads the activity, context and session
 * from the web view.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.requests.BeginPurchaseRequester;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;
import com.ralnevan.android.shellappsdk.widget.SDKException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, so every caller shares one controller and its per-flow
 * fields.
 */
public class PurchaseController {
  /**
   * Source of the activity, the SDK context and the session; it stays null until setWebView is
   * called.
   */
  private RalnevanWebView webView = null;
  /**
   * Handed unchanged to each new ProductChooserDialog.
   */
  private JSONObject options = null;
  /**
   * Each start call assigns this before its running check, so the most recent caller receives all
   * later notifications.
   */
  private PurchaseListener listener;
  /**
   * After chooseProduct this holds exactly the one chosen product.
   */
  private List<Product> products;
  /**
   * SKU details from the latest store query; checkProductList searches them by product id.
   */
  private List<GoogleInAppBillingV3Controller.SkuDetails> productDetails;
  /**
   * Set when the server order begins and read by the completion dialog for its price and title.
   */
  private Product selectedProduct;
  /**
   * Non-null while the chooser is showing; every path that closes the chooser also clears this
   * reference.
   */
  private ProductChooserDialog dialog;
  /**
   * Taken from the chosen product's JSON and always non-empty once assigned.
   */
  private String vcUnitName;
  /**
   * Holds at most one spinner at a time, because showProgressDialog dismisses the old one first.
   */
  private ProgressDialog progressDialog;

  /**
   * Static and true from an accepted start until one of the notify methods runs.
   */
  private static boolean running = false;

  private static PurchaseController instance = null;

  private PurchaseController() {
  }

  /**
   * Scans the list in order and returns the first entry whose product id is equal, or null when no
   * entry matches.
   */
  private static GoogleInAppBillingV3Controller.SkuDetails findProductDetail(List<GoogleInAppBillingV3Controller.SkuDetails> details, String productId) {
    for (GoogleInAppBillingV3Controller.SkuDetails detail : details) {
      if (detail.getProductId().equals(productId)) {
        return detail;
      }
    }
    return null;
  }

  /**
   * Creates the instance lazily under the class lock; no other method here is synchronized.
   */
  public static synchronized PurchaseController getInstance() {
    if (instance == null) {
      instance = new PurchaseController();
    }
    return instance;
  }

  public void setWebView(RalnevanWebView webView) {
    this.webView = webView;
  }

  public void setOptions(JSONObject options) {
    this.options = options;
  }

  private RalnevanWebView getWebView() {
    return this.webView;
  }

  /**
   * Reads through the web view, so calling it before setWebView throws a NullPointerException.
   */
  private RalnevanContext getRalnevanContext() {
    return getWebView().getRalnevanContext();
  }

  private RalnevanSession getRalnevanSession() {
    return getWebView().getRalnevanSession();
  }

  /**
   * A rejected call reports an IllegalStateException through onException and leaves running set
   * for the flow already in progress. An accepted call starts with the purchase limit check.
   */
  public void start(PurchaseController.PurchaseListener listener) {
    this.listener = listener;
    if (running) {
      AppLogger.error("PurchaseController", "Another instance of PurchaseController is running");
      this.listener.onException(new IllegalStateException("Another instance of PurchaseController is running"));
    } else {
      running = true;
      checkPurchaseLimit();
    }
  }

  /**
   * Runs only the orphaned-receipt check and never opens the chooser. The possible outcomes are:
   * an orphan consumed, which shows the resend dialog and then onSuccess; flagged code -1012,
   * which gives onSuccess with no dialog; failure -4, which gives onSuccess; another failure,
   * which shows the resend message and then onCancel2; and a flagged failure, which gives
   * onFinished.
   */
  public void startWithOrphanCheck(PurchaseListener listener) {
    this.listener = listener;
    if (running) {
      AppLogger.error("PurchaseController", "Another instance of PurchaseController is running");
      this.listener.onException(new IllegalStateException("Another instance of PurchaseController is running"));
    } else {
      running = true;

      // getActivity reads the web view context on every call and casts it, so that context must be
      // an Activity.
      final GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {
        @Override
        public Activity getActivity() {
          return (Activity) getWebView().getContext();
        }
      };
      GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
      controller.checkOrphanedReceipts(activityProvider, getRalnevanSession(), new GoogleInAppBillingV3Controller.PurchaseListener() {
        @Override
        public void onPurchaseOk(int errorCode, String orderId) {
          AppLogger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
          completePurchaseAfterResend();
        }

        @Override
        public void onPurchaseOkFlagged(int errorCode, String message, boolean background) {
          AppLogger.error("PurchaseController", "checkOrphanedReceipt() got error:" + errorCode
              + ":" + message);
          // -1012: In App Billing is not available on this device
          if (errorCode == -1012) {
            // Here a device that cannot use billing is not treated as an error, so the caller goes
            // on as if the check succeeded.
            notifyPurchaseSucceeded();
          } else {
            showErrorAndFail(errorCode);
          }
        }

        @Override
        public void onPurchaseFailed(int errorCode, String errorMessage) {
          // -4: no orphaned receipt was found
          if (errorCode == -4) {

            AppLogger.debug("PurchaseController", "Orphaned item was not found.");
            // When no earlier receipt is waiting, there is nothing to resend, so the check counts
            // as a success.
            notifyPurchaseSucceeded();
          } else {
            AppLogger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
            completeResendAfterCheck();
          }
        }

        @Override
        public void onPurchaseFailedFlagged(int errorCode, String message, boolean background) {
          finishFlow();
        }
      });
    }
  }

  /**
   * The spinner shown here stays up through the orphan check until showPurchaseDialog dismisses
   * it. An error or a failure both end with the network error dialog and then onException. A
   * cancel ends with onFinished.
   */
  private void checkPurchaseLimit() {
    showProgressDialog();
    new PurchaseLimitFlow(getWebView()).start(new PurchaseLimitFlow.Listener() {
      @Override
      public void onSuccess() {
        checkOrphanedPurchase();
      }

      @Override
      public void onError(OAuthError error) {
        // An error "a" with the description "b" gives "a:b", and that string becomes the message
        // of the reported exception.
        String errorStr = error.getError() + ":" + error.getErrorDescription();
        AppLogger.error("PurchaseController", "error: " + errorStr);
        showNetworkErrorAndFail(new Exception(errorStr));
      }

      @Override
      public void onFailure(Throwable exception) {
        AppLogger.warn("PurchaseController", "exception:", exception);
        showNetworkErrorAndFail(exception);
      }

      @Override
      public void onCancel() {
        finishFlow();
      }
    });
  }

  // check for orphaned transaction
  private void checkOrphanedPurchase() {
    final GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {
      @Override
      public Activity getActivity() {
          return (Activity) getWebView().getContext();
      }
    };
    GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
    // Unlike startWithOrphanCheck, failure -4 leads on to the chooser here. Every flagged success,
    // -1012 included, shows the error dialog and ends the flow.
    controller.checkOrphanedReceipts(activityProvider, getRalnevanSession(), new GoogleInAppBillingV3Controller.PurchaseListener() {
      @Override
      public void onPurchaseOk(int errorCode, String orderId) {
        AppLogger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
        completePurchaseAfterResend();
      }

      @Override
      public void onPurchaseOkFlagged(int errorCode, String message, boolean background) {
        AppLogger.error("PurchaseController", "checkOrphanedReceipt() got error:" + errorCode
                + ":" + message);
        showErrorAndFail(errorCode);
      }

      @Override
      public void onPurchaseFailed(int errorCode, String errorMessage) {
        // -4: no orphaned receipt was found
        if (errorCode == -4) {
          AppLogger.debug("PurchaseController", "Orphaned item was not found.");
          showPurchaseDialog();
        } else {
          AppLogger.debug("PurchaseController", "Orphaned item was found, and consumed successfully.");
          completeResendAfterCheck();
        }
      }

      @Override
      public void onPurchaseFailedFlagged(int errorCode, String message, boolean background) {
        finishFlow();
      }
    });
  }

  /**
   * Call this only while the chooser dialog is showing, because it dismisses that dialog. Only a
   * JSONException is caught here; it ends the flow with the network error dialog and onException.
   */
  public void chooseProduct(JSONObject jsonProduct) {
    try {
      Product product = new Product(jsonProduct);
      if (product == null) {
        SDKException e = new SDKException("invalid product");
        AppLogger.warn("PurchaseController", "choose_product exception: ", e);
        showNetworkErrorAndFail(e);
        return;
      }

      // The default value makes a missing key and an empty value both fail the check below.
      String vcUnitName = jsonProduct.optString("vc_unit_name", "");
      if (vcUnitName.isEmpty()) {
        SDKException e = new SDKException("vc unit name is empty");
        AppLogger.warn("PurchaseController", "choose_product exception: ", e);
        showNetworkErrorAndFail(e);
        return;
      }
      this.vcUnitName = vcUnitName;

      dialog.dismiss();
      dialog = null;
      showProgressDialog();
      // The list is replaced with only the chosen product, so checkProductList and the SKU query
      // each see one entry.
      products = new ArrayList<>();
      products.add(product);
      queryProductDetails(extractProductIds(products));

    } catch (JSONException e) {
      AppLogger.warn("PurchaseController", "choose_product exception: ", e);
      showNetworkErrorAndFail(e);
    }
  }

  /**
   * This also serves as the retry target for showNetworkError and showPurchaseError, so the
   * chooser reopens after those dialogs. If the activity is finishing, the flow ends with
   * onFinished instead.
   */
  private void showPurchaseDialog() {
    dismissProgressDialog();
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.error("PurchaseController", message);
      finishFlow();
      return;
    }

    // show product chooser dialog
    dialog = new ProductChooserDialog(activity, getWebView(), options);
    dialog.setUserAgent(getRalnevanSession().getUserAgent());
    // A chosen product closes the dialog and ends the flow with onFinished. A chooser error ends
    // it through the network error dialog and onException.
    dialog.setListener(new ProductChooserDialog.ProductChooserListener() {
      @Override
      public void onProductChosen() {
        dialog.dismiss();
        dialog = null;
        finishFlow();
      }

      @Override
      public void onError(Throwable e) {
        dialog.dismiss();
        dialog = null;
        showNetworkErrorAndFail(e);
      }
    });
    // When the chooser is cancelled it is already closing, so only the reference is cleared before
    // the flow ends.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        dialog = null;
        finishFlow();
      }
    });
    if (dialog != null) {
      dialog.show();
    }
  }

  /**
   * Each chosen product must have SKU details from the store. The first one without details shows
   * error -1018 and fails the flow. Only the first product in the list is purchased.
   */
  private void checkProductList() {
    for (Product p : products) {
      String productId = p.getProductId();
      if (findProductDetail(productDetails, productId) == null) {
        AppLogger.error("PurchaseController", "Missing product in IAB: " + productId);
        showErrorAndFail(-1018);
        return;
      }
    }

    if (products.size() > 0) {
      startPurchaseFlow(products.get(0));
    } else {
      AppLogger.warn("PurchaseController", "check_product_list_match exception: ", new SDKException("Product is empty"));
    }
  }

  /**
   * The spinner cannot be cancelled, so the user cannot back out while a request is pending. It is
   * not shown while the activity is finishing, and the field then stays null.
   */
  private void showProgressDialog() {
    dismissProgressDialog();
    Activity activity = (Activity) getWebView().getContext();
    if (activity != null && !activity.isFinishing()) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("通信中...");
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Records the product for the completion dialog and asks the server to begin an order for its
   * item id. Errors at this stage keep the flow running and return to the chooser after a dialog,
   * instead of failing it.
   */
  private void startPurchaseFlow(Product product) {
    selectedProduct = product;
    showProgressDialog();
    String itemId = product.getItemId();

    BeginPurchaseRequester requester = new BeginPurchaseRequester(getRalnevanContext(), getRalnevanSession());
    BeginPurchaseRequester.PurchaseRequest request;
    try {
      request = new BeginPurchaseRequester.PurchaseRequest(getRalnevanContext(), getRalnevanSession(), itemId);
    } catch (Exception e) {
      showNetworkError(e);
      return;
    }

    requester.requestPurchase(request, new BeginPurchaseRequester.PurchaseCallback() {
      @Override
      public void onSuccess(BeginPurchaseRequester.PurchaseResponse response) {
        // The server response supplies the order id, store product id and unit price that the
        // store purchase needs.
        launchPurchase(response.getOrderId(), response.getProductId(), response.getUnitPrice());
      }

      @Override
      public void onError(Throwable throwable) {
        AppLogger.warn("PurchaseController", "exception:", throwable);
        showNetworkError(throwable);
      }

      @Override
      public void onErrorResponse(BeginPurchaseRequester.PurchaseResponse response) {
        String err = "error: status=" + response.getStatus() + ", message=" + response.getMessage();
        AppLogger.error("PurchaseController", err);

        // Turns the server status into one of the error codes that showPurchaseErrorDialog
        // switches on.
        int errorCode = BillingErrors.toErrorCode(response.getStatus());
        showPurchaseError(errorCode);
      }
    });
  }

  /**
   * Stores the returned details before the product check reads them. A query failure passes the
   * store's error code to the error dialog and then to onError.
   */
  private void queryProductDetails(List<String> productIds) {
    GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
    controller.querySkuDetails(productIds, new GoogleInAppBillingV3Controller.SkuListener() {
      @Override
      public void onSkuDetailsLoaded(List<GoogleInAppBillingV3Controller.SkuDetails> skuDetailsList) {
        productDetails = skuDetailsList;
        checkProductList();
      }

      @Override
      public void onSkuDetailsFailed(int errorCode, String errorMessage) {
        AppLogger.error("PurchaseController", "getProductDetails error: errorCode=" + errorCode + ", message=" + errorMessage);
        showErrorAndFail(errorCode);
      }
    });
  }

  /**
   * Dismisses the spinner before the store UI appears. A flagged success ends the flow when
   * background is true and returns to the chooser otherwise; a flagged failure does the same, but
   * ends with onFinished. A plain failure shows the resend dialog and then onCancel2.
   */
  private void launchPurchase(String orderId, String productId, String unitPrice) {
    dismissProgressDialog();
    final GoogleInAppBillingV3Controller.ActivityProvider activityProvider = new GoogleInAppBillingV3Controller.ActivityProvider() {
        @Override
        public Activity getActivity() {
            return (Activity) getWebView().getContext();
        }
    };
    GoogleInAppBillingV3Controller controller = GoogleInAppBillingV3Controller.getInstance();
    controller.startPurchase(activityProvider, getRalnevanSession(), orderId, productId, null, unitPrice, new GoogleInAppBillingV3Controller.PurchaseListener() {
      @Override
      public void onPurchaseOk(int errorCode, String orderId) {
        completePurchase();
      }

      @Override
      public void onPurchaseOkFlagged(int errorCode, String message, boolean background) {
        AppLogger.error("PurchaseController", "purchaseItem error: errorCode=" + errorCode
            + ", message=" + message);
        if (background) {
          showErrorAndFail(errorCode);
        } else {
          showPurchaseError(errorCode);
        }
      }

      @Override
      public void onPurchaseFailed(int errorCode, String errorMessage) {
        completeResend();
      }

      @Override
      public void onPurchaseFailedFlagged(int errorCode, String message, boolean background) {
        if (background) {
          finishFlow();
        } else {
          showPurchaseDialog();
        }
      }
    });
  }

  /**
   * Keeps the order of the products and any duplicate ids.
   */
  private static List<String> extractProductIds(List<Product> products) {
    List<String> ids = new ArrayList<>(products.size());
    for (Product p : products) {
      ids.add(p.getProductId());
    }
    return ids;
  }

  /**
   * Once the completion dialog is confirmed, the flow ends with onSuccess.
   */
  private void completePurchase() {
    dismissProgressDialog();
    showPurchaseCompleteDialog(selectedProduct, new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        notifyPurchaseSucceeded();
      }
    });
  }

  /**
   * After a failed store purchase, confirming the resend dialog reports onCancel2 rather than
   * success.
   */
  private void completeResend() {
    dismissProgressDialog();
    showResendCompleteDialog(new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        notifyCancelled();
      }
    });
  }

  /**
   * An orphaned receipt that was consumed counts as a completed purchase, so confirming this
   * dialog reports onSuccess.
   */
  private void completePurchaseAfterResend() {
    dismissProgressDialog();
    showResendCompleteDialogB(new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        notifyPurchaseSucceeded();
      }
    });
  }

  /**
   * Same ending as completeResend, but reached from the orphan check.
   */
  private void completeResendAfterCheck() {
    dismissProgressDialog();
    showResendCompleteMessage(new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        notifyCancelled();
      }
    });
  }

  /**
   * Ends the flow without a result. Cancels and early stops use this path.
   */
  private void finishFlow() {
    dismissProgressDialog();
    notifyDone();
  }

  /**
   * Keeps the flow running: after the user confirms, the chooser reopens so the purchase can be
   * retried.
   */
  private void showNetworkError(Throwable error) {
    dismissProgressDialog();
    showNetworkErrorDialog(error, new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        showPurchaseDialog();
      }
    });
  }

  /**
   * Ends the flow after the user confirms, passing the original throwable to onException.
   */
  private void showNetworkErrorAndFail(final Throwable error) {
    dismissProgressDialog();
    showNetworkErrorDialog(error, new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        notifyNetworkFailed(error);
      }
    });
  }

  /**
   * Ends the flow after the user confirms, passing the same error code to onError.
   */
  private void showErrorAndFail(final int errorCode) {
    dismissProgressDialog();
    showPurchaseErrorDialog(errorCode, new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        notifyPurchaseFailed(errorCode);
      }
    });
  }

  /**
   * Keeps the flow running: after the user confirms the error, the chooser reopens.
   */
  private void showPurchaseError(int errorCode) {
    dismissProgressDialog();
    showPurchaseErrorDialog(errorCode, new ConfirmDialogController.ConfirmCallback() {
      @Override
      public void onConfirmed() {
        showPurchaseDialog();
      }
    });
  }

  /**
   * When the activity is finishing, the callback runs at once so the listener is still notified.
   */
  private void showPurchaseCompleteDialog(Product p, ConfirmDialogController.ConfirmCallback callback) {
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.warn("PurchaseController", message);
      callback.onConfirmed();
      return;
    }

    String amount;
    try {
      // The price string is parsed as a long and formatted with locale grouping. For example,
      // "1500000" becomes "1,500,000" in a locale that groups with commas. A string that cannot be
      // parsed is used exactly as given.
      amount = NumberFormat.getNumberInstance().format(Long.valueOf(p.getPriceMicros()));
    } catch (NumberFormatException e) {
      amount = p.getPriceMicros();
    }
    // show purchase completion dialog
    String message = amount + p.getTitle() + " の購入が完了しました";

    getRalnevanContext().getChooserWidget().showConfirmDialog(activity,
        "購入完了", message, "OK", callback);
  }

  /**
   * This dialog and the two below show the same title and text; they differ only in the callback
   * their callers pass in.
   */
  private void showResendCompleteDialog(ConfirmDialogController.ConfirmCallback callback) {
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.warn("PurchaseController", message);
      callback.onConfirmed();
      return;
    }

    String message = "注文データの再送が完了しました。";
    getRalnevanContext().getChooserWidget().showConfirmDialog(activity,
        "注文データ再送完了", message, "OK", callback);
   }

  private void showResendCompleteDialogB(ConfirmDialogController.ConfirmCallback callback) {
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.warn("PurchaseController", message);
      callback.onConfirmed();
      return;
    }

    String message = "注文データの再送が完了しました。";
    getRalnevanContext().getChooserWidget().showConfirmDialog(activity,
        "注文データ再送完了", message, "OK", callback);
   }

  private void showResendCompleteMessage(ConfirmDialogController.ConfirmCallback callback) {
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.warn("PurchaseController", message);
      callback.onConfirmed();
      return;
    }

    String message = "注文データの再送が完了しました。";
    getRalnevanContext().getChooserWidget().showConfirmDialog(activity,
        "注文データ再送完了", message, "OK", callback);
  }

  /**
   * The text is fixed and does not depend on the throwable that was passed in.
   */
  private void showNetworkErrorDialog(Throwable error, ConfirmDialogController.ConfirmCallback callback) {
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.warn("PurchaseController", message);
      callback.onConfirmed();
      return;
    }

    String message = "データが受信できませんでした。" +
            "ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。";
    getRalnevanContext().getChooserWidget().showConfirmDialog(activity,
        "ネットワークエラー", message, "OK", callback);
  }

  /**
   * Several codes share one text. -1019 and -1022 share one message, -1018 and -1020 another, and
   * -1012 has an empty title. The network-error text covers several negative codes and the codes 2
   * to 8. Any code not listed, for example 9, gets the default system error text.
   */
  private void showPurchaseErrorDialog(int errorCode, ConfirmDialogController.ConfirmCallback callback) {
    Activity activity = (Activity) getWebView().getContext();
    if (activity.isFinishing()) {
      final String message = "Failed to show a dialog because activity is finishing";
      AppLogger.warn("PurchaseController", message);
      callback.onConfirmed();
      return;
    }

    String message;
    String title;
    switch (errorCode) {
      case -1024:
        title = "ゲームポイントの購入について";
        message = "現在、ゲームポイントのご購入を一時的に停止させていただいております。誠に申し訳ございませんが、再開までしばらくお待ちください。";
        break;
      case -1022:
      case -1019:
        title = "購入エラー";
        message = "月内にmobageでご利用いただける金額を超えてしまうため、購入することができません。";
        break;
      case -1021:
        title = "購入エラー";
        message = "お客様のアカウントでは現在ご購入いただけません。管理者にお問い合わせ下さい。";
        break;
      case -1020:
      case -1018:
        title = "購入エラー";
        message = "このアプリでは決済をご利用頂けません。管理者にお問い合わせ下さい。";
        break;
      case -1017:
      case -1010:
        title = "購入エラー";
        message = "購入エラーが発生しました。最初から操作を行ってください。";
        break;
      case -1012:
        title = "";
        message = "この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。";
        break;
      case -1014:
      case -1011:
      case -1008:
      case -1006:
      case -1004:
      case -1002:
      case -1001:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        title = "ネットワークエラー";
        message = "購入データが送信できませんでした。再送するため、ネットワーク接続をご確認のうえ再度購入ボタンを押して下さい。";
        break;
      case -1000:
      case -4:
      case -3:
      case -2:
      case -1:
      case 1:
        // No dialog appears for these codes; the callback runs at once, so the flow still ends or
        // returns to the chooser.
        AppLogger.error("PurchaseController", "Unexpected errorCode: " + errorCode);
        if (callback != null) {
          callback.onConfirmed();
        }
        return;
      case -1016:
      case -1015:
      case -1013:
      case -1009:
      default:
        title = "システムエラー";
        message = "決済がご利用いただけない不具合が発生しております。対応完了までしばらくお待ちください。この度はご迷惑をお掛けし、誠に申し訳ありません。";
        break;
    }

    getRalnevanContext().getChooserWidget().showConfirmDialog(activity,
            title, message, "OK", callback);
  }

  /**
   * Clears running before calling the listener, so a listener can start a new flow from inside its
   * own callback.
   */
  private void notifyPurchaseSucceeded() {
    running = false;
    listener.onSuccess();
  }

  /**
   * Reached only after the error dialog has been confirmed or skipped.
   */
  private void notifyPurchaseFailed(int errorCode) {
    running = false;
    listener.onError(errorCode);
  }

  /**
   * Also reached after the network error dialog, which carries the original throwable.
   */
  private void notifyNetworkFailed(Throwable e) {
    running = false;
    listener.onException(e);
  }

  /**
   * Reported after a resend-complete dialog, whether the resend followed a failed purchase or an
   * orphan check.
   */
  private void notifyCancelled() {
    running = false;
    listener.onCancel2();
  }

  /**
   * Used for cancels, a finishing activity and a chosen product, none of which carry a result.
   */
  private void notifyDone() {
    running = false;
    listener.onFinished();
  }

  /**
   * onSuccess, onError, onException and onCancel2 each follow a dialog, or are called directly
   * when no dialog can be shown. onException also reports a rejected start.
   */
  public interface PurchaseListener {
    void onSuccess();
    void onError(int errorCode);
    void onException(Throwable e);
    void onCancel2();
    void onFinished();
  }
}
