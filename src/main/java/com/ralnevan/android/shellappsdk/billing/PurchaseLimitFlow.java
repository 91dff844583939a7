/*
 * Checks whether the session's user still has a temporary purchase limit and, if so, has the user
 * pick an age level and confirm it before the level is registered on the server. start stores the
 * listener and requires a user id. checkPurchaseLimit then either answers from a static cache of
 * user ids or fetches the current limit. A temporary limit runs showAgeSelection, then
 * confirmLimit, then registerPurchaseLimit, and declining the confirmation reopens the selection.
 * All results reach the caller through the Listener field, so start must run before any other
 * step.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.requests.OAuthError;
import com.ralnevan.android.shellappsdk.requests.UserPurchaseLimitGetRequester;
import com.ralnevan.android.shellappsdk.requests.UserPurchaseLimitSetRequester;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLogger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;

import java.util.HashSet;
import java.util.Set;

/**
 * 	PurchaseLimitFlow
 *
 *	this class asks the user to input the age restriction if the user's purchase limit is still temporary.
 *
 *
 */
public class PurchaseLimitFlow {
	RalnevanWebView webView;
	Listener listener;
	/**
	 * Static, so it is shared by every instance for the life of the process. A user id is added
	 * only after its limit is found non-temporary or has just been set, so later flows for that
	 * user skip the request and the dialogs.
	 */
	private static Set<String> cachedUserIds = new HashSet<String>();
	/**
	 *	Initializes PurchaseLimitFlow object
	 *
	 * 	@param webView
	 */
	public PurchaseLimitFlow(RalnevanWebView webView) {
		this.webView = webView;
	}

	/**
	 * 	starts purchase limit operation to check purchase limit
	 *
	 * 	@param popupListener
	 */
	public void start(Listener popupListener) {
		// Stored before any check because every later callback, including the asynchronous ones,
		// reads this field; calling start again on the same instance replaces it.
		this.listener = popupListener;
		if (getRalnevanSession().getUserId() == null) {
			popupListener.onFailure(new IllegalArgumentException("userId is null"));
			return;
		}
		checkPurchaseLimit();
	}

	private void checkPurchaseLimit() {
		if (cachedUserIds.contains(getRalnevanSession().getUserId())) {
			AppLogger.debug("UserPurchaseLimitFlow", "user " + getRalnevanSession().getUserId() + " found on cache");
			listener.onSuccess();
			return;
		}
		UserPurchaseLimitGetRequester requester = new UserPurchaseLimitGetRequester(getRalnevanContext(), getRalnevanSession());
		requester.requestUserPurchaseLimit(new UserPurchaseLimitGetRequester.UserPurchaseLimitGetCallback() {

			@Override
			public void onError(OAuthError error) {
				listener.onError(error);
			}

			@Override
			public void onSuccess(UserPurchaseLimitGetRequester.UserPurchaseLimit currentPurchaseLimit) {
				boolean isTemporary = currentPurchaseLimit.isTemporary();
				AppLogger.debug("UserPurchaseLimitFlow", "user " + getRalnevanSession().getUserId() + " is_temporary = " + isTemporary);
				// A temporary limit is not cached, so the next start for this user fetches the
				// limit again until one is registered.
				if (isTemporary) {
					showAgeSelection();
				} else {
					cachedUserIds.add(getRalnevanSession().getUserId());
					listener.onSuccess();
				}
			}

			@Override
			public void onFailure(Throwable exception) {
				listener.onFailure(exception);
			}
		});
	}

	private void confirmLimit(final UserPurchaseLimitLevel level) {
		showAgeConfirmDialog(level, new ConfirmDialogController.ConfirmChoiceListener() {
			@Override
			public void onPrimary() {
				registerPurchaseLimit(level);
			}

			@Override
			public void onSecondary() {
				// Declining reopens the age selection rather than ending the flow, so the user can
				// only leave through the selection dialog's cancel.
				showAgeSelection();
			}
		});
	}

	private void registerPurchaseLimit(final UserPurchaseLimitLevel level) {
		UserPurchaseLimitSetRequester requester = new UserPurchaseLimitSetRequester(getRalnevanContext(), getRalnevanSession());
		UserPurchaseLimitSetRequester.UserPurchaseLimitSetRequest request;
		// If building the request throws, the failure is reported through onFailure and no set
		// request is sent.
		try {
			request = new UserPurchaseLimitSetRequester.UserPurchaseLimitSetRequest(getRalnevanContext(), getRalnevanSession(), level);
		} catch (Exception e) {
			listener.onFailure(e);
			return;
		}
		requester.setUserPurchaseLimit(request, new UserPurchaseLimitSetRequester.UserPurchaseLimitSetCallback() {
			@Override
			public void onSuccess() {
				// Caching only after the server accepts the level means an error or failure leaves
				// the user to be asked again next time.
				cachedUserIds.add(getRalnevanSession().getUserId());
				listener.onSuccess();
			}

			@Override
			public void onError(OAuthError error) {
				listener.onError(error);
			}

			@Override
			public void onFailure(Throwable exception) {
				listener.onFailure(exception);
			}
		});
	}

	private void showAgeSelection() {
		// Assumes the web view was created with an Activity context; any other context makes this
		// cast throw ClassCastException.
		final Activity context = (Activity) getWebView().getContext();
		// A finishing activity cannot host a dialog, so the flow ends as a cancel rather than a
		// failure.
		if (context.isFinishing()) {
			String msg = "Failed to show a dialog because activity is finishing";
			AppLogger.error("UserPurchaseLimitFlow", msg);
			listener.onCancel();
			return;
		}
		AgeSelectionDialog dialog = new AgeSelectionDialog();
		dialog.show(context, new AgeSelectionDialog.AgeSelectionListener() {

			@Override
			public void onCancel() {
				listener.onCancel();
			}

			@Override
			public void onLevelSelected(UserPurchaseLimitLevel userPurchaseLimitLevel) {
				confirmLimit(userPurchaseLimitLevel);
			}
		});
	}

	private void showAgeConfirmDialog(final UserPurchaseLimitLevel level, final ConfirmDialogController.ConfirmChoiceListener choiceListener) {

		final Activity context = (Activity) getWebView().getContext();
		if (context.isFinishing()) {
			String msg = "Failed to show a dialog because activity is finishing";
			AppLogger.error("UserPurchaseLimitFlow", msg);
			// Routed through onSecondary, which calls showAgeSelection; that method finds the
			// activity finishing and reports onCancel, so the caller still gets an outcome.
			choiceListener.onSecondary();
			return;
		}

		final String ageLabel = getAgeLabel(level);
		String message = ageLabel + " でよろしいですか？";

		getRalnevanContext().getChooserWidget().showChoiceDialog(context, "年齢確認", message, "OK", "キャンセル", choiceListener);
	}
	
	/**
	 * LOW and HIGH get their own labels; any other level keeps the initial label, and a null level
	 * makes the switch throw NullPointerException.
	 */
	private static String getAgeLabel(UserPurchaseLimitLevel level) {
		String ageLabel = "18歳以上";
		switch (level) {
		case LOW:
			ageLabel = "16〜17歳";
			break;
		case HIGH:
			ageLabel = "15歳以下";
			break;
		}
		return ageLabel;
	}


	private RalnevanContext getRalnevanContext() {
		return webView.getRalnevanContext();
	}

	private RalnevanSession getRalnevanSession() {
		return webView.getRalnevanSession();
	}

	private RalnevanWebView getWebView() {
		return webView;
	}

	/**
	 *	parameter listener interface of PurchaseLimitFlow
	 *
	 */
	public interface Listener {
		/**
		 *	onSuccess() is called upon a successful request.
		 */
		public void onSuccess();

		/**
		 *	onError(OAuthError) is called when the purchase limit request returns an error.
		 */
		public void onError(OAuthError error);

		/**
		 *	onFailure(Throwable) is called upon an unsuccessful request of purchase limit.
		 */
		public void onFailure(Throwable exception);

		/**
		 *	onCancel() is called when the user cancelled the operation.
		 */
		public void onCancel();
	}
}
