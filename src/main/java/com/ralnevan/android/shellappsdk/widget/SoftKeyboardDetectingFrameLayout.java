package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.util.AppLogger;

/**
 * Detects whether the soft keyboard is shown by comparing the screen height with the visible
 * display frame on each measure, and notifies the listener when that state changes. Important:
 * this class only detects the ime lifting or hiding, not focus.
 */
public class SoftKeyboardDetectingFrameLayout extends FrameLayout {
    private OnSoftKeyboardListener listener;
    private boolean keyboardShown;
    private Rect visibleFrame = new Rect();

    public SoftKeyboardDetectingFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // The context must be an Activity. With any other context this cast throws on the first
        // measure.
        final Activity activity = (Activity) getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        final int statusBarHeight = visibleFrame.top;
        final
        @SuppressWarnings("deprecation")
        int screenH = activity.getWindowManager().getDefaultDisplay().getHeight();

        // The keyboard counts as shown when more than 100 pixels of screen height go unused by
        // this view. Example: a 1920 screen with a 60 status bar and h = 1200 leaves 660, so the
        // keyboard is shown.
        final boolean isShown = screenH - statusBarHeight - h > 100;
        // The listener fires only on a change of state, not on every measure pass.
        if (isShown != keyboardShown) {
            keyboardShown = isShown;
            AppLogger.debug("SoftKeyboardDetectingFrameLayout", "onMeasure: h="+h+", isShown="+isShown);
            if (listener != null) {
                listener.onSoftKeyboardVisibilityChanged(isShown);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(OnSoftKeyboardListener listener) {
        this.listener = listener;
    }

    public interface OnSoftKeyboardListener {
        void onSoftKeyboardVisibilityChanged(boolean shown);
    }
}
