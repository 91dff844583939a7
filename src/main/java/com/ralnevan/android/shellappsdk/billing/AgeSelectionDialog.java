/*
 * Shows a list dialog of three age bands and reports a purchase limit level. A tap on an item maps
 * its index through LEVELS and reports that level. The negative button or a cancel of the dialog
 * reports onCancel.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks for the user's age band and reports the matching purchase limit level.
 */
public class AgeSelectionDialog {

	private static final String[] LABELS = { "15歳以下", "16〜17歳", "18歳以上" };
	/**
	 * Must stay parallel to LABELS: index 0 (15 and under) gives HIGH, 1 gives LOW and 2 (18 and
	 * over) gives NONE.
	 */
	private static final UserPurchaseLimitLevel[] LEVELS = {
			UserPurchaseLimitLevel.HIGH, UserPurchaseLimitLevel.LOW, UserPurchaseLimitLevel.NONE };

	public interface AgeSelectionListener {
		public void onCancel();
		public void onLevelSelected(UserPurchaseLimitLevel level);
	}

	public AgeSelectionDialog() {
	}

	public void show(Activity activity, final AgeSelectionListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle("年齢を選択してください")
				.setItems(LABELS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped item's index, so a tap on the middle label gives
						// LEVELS[1], LOW.
						listener.onLevelSelected(LEVELS[which]);
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reached when the dialog is cancelled, such as by the back key, so the
						// listener hears back on that path too.
						listener.onCancel();
					}
				})
				.show();
	}
}
