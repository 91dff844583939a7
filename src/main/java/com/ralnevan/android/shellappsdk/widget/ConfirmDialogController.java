/*
 * Shows modal alert dialogs on an activity's UI thread, either a one-button confirmation or a
 * two-button choice, and routes button presses and cancellation to caller callbacks. The show
 * methods build a default cancel listener and pass it to the post methods. Those run the protected
 * build methods on the UI thread, and the build methods create, configure and show a
 * ConfirmAlertDialog. That dialog cancels itself right after showing if its positive button was
 * not laid out, and it drops one device-specific long-press menu event. With the show methods'
 * default listeners, the caller gets a callback even when the dialog is left without pressing a
 * button.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Button;

import com.ralnevan.android.shellappsdk.util.AppLogger;

public class ConfirmDialogController
{

    /**
     * Used by both build methods. Its constructor installs the show check, so each instance gets
     * it without any extra call from the builder.
     */
    public class ConfirmAlertDialog extends AlertDialog
    {
        public ConfirmAlertDialog(Context context)
        {
            super(context);
            cancelIfNotShown();
        }

        /**
         * Treats a missing positive button, or one with zero measured height, as a sign that the
         * dialog never really appeared, and cancels it. Cancelling fires the dialog's
         * OnCancelListener. Through showConfirmDialog this reaches onConfirmed, and through
         * showChoiceDialog it reaches onSecondary, so the caller still hears back from a dialog
         * that was never visible.
         */
        private void cancelIfNotShown()
        {
            this.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // The cast holds because this listener is registered on this same
                    // ConfirmAlertDialog instance.
                    Button okButton = ((ConfirmAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    if (okButton == null || okButton.getHeight() == 0) {
                        AppLogger.warn(TAG, "Seems to failed showing AlertDialog, mostly because Activity is currently going to paused/stopped state; canceling dialog");
                        dialog.cancel();
                    }
                }
            });
        }

        /**
         * Returning true consumes the event, so neither the dialog nor its views see it. Every
         * other key goes through the normal AlertDialog dispatch.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            if ( shouldSuppressMenuKey(event) ) return true;
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns true only when three conditions all hold: the device model string equals the one
     * model named here, the key is MENU, and the event carries FLAG_LONG_PRESS. On any other
     * device, or for a short menu press, it returns false and the key is dispatched normally.
     */
    private static boolean shouldSuppressMenuKey(KeyEvent event)
    {
        String product = Build.MODEL;
        if(product.equals("SC-03D")
                &&  event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
            AppLogger.debug(TAG, product+":Suppressing LONG PRESS MENU key event.");
            return true;
        }
        return false;
    }

    private static final String TAG = "ConfirmDialogController";

    /**
     * The only signal of the one-button dialog. It fires for the positive button and, through
     * showConfirmDialog's default cancel listener, for cancellation as well.
     */
    public interface ConfirmCallback
    {
        public void onConfirmed();
    }

    /**
     * Cancelling is mapped to the same onConfirmed call as pressing the button, so callers see a
     * single outcome. A null callback only produces a debug log. The method can be called from any
     * thread, because the dialog work is posted to the activity's UI thread.
     */
    public void showConfirmDialog(
            final Activity activity,
            final String title,
            final String message,
            final String confirmButtonText,
            final ConfirmCallback callback)
    {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (callback != null) {
                    callback.onConfirmed();
                } else {
                    AppLogger.debug(TAG, "Listener is not set.");
                }
            }
        };

        // postConfirmDialog also lets callers pass their own cancel listener instead of this
        // default one.
        postConfirmDialog(activity, title, message, confirmButtonText, callback, cancelListener);
    }

    public void postConfirmDialog(
            final Activity activity,
            final String title,
            final String message,
            final String confirmButtonText,
            final ConfirmCallback callback,
            final DialogInterface.OnCancelListener cancelListener)
    {
        // runOnUiThread runs the build at once if already on the UI thread and otherwise queues
        // it. If cancelListener is null, cancelling the dialog produces no callback at all.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                buildConfirmDialog(activity, title, message, confirmButtonText, callback, cancelListener);
            }
        });
    }

    /**
     * onPrimary fires for the positive button. onSecondary fires for the negative button and,
     * through showChoiceDialog's default cancel listener, for cancellation.
     */
    public interface ConfirmChoiceListener
    {
        public void onPrimary();
        public void onSecondary();
    }

    public void showChoiceDialog(final Activity activity,
            final String title,
            final String message,
            final String primaryButtonText,
            final String secondaryButtonText,
            final ConfirmChoiceListener listener)
    {
        // Cancelling the choice dialog counts as the secondary choice, matching the negative
        // button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null) {
                    listener.onSecondary();
                } else {
                    AppLogger.debug(TAG, "Listener is not set.");
                }
            }
        };
        postChoiceDialog(activity, title, message, primaryButtonText, secondaryButtonText,
                listener, cancelListener);
    }

    public void postChoiceDialog(final Activity activity,
            final String title,
            final String message,
            final String primaryButtonText,
            final String secondaryButtonText,
            final ConfirmChoiceListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        // Same UI-thread hop as postConfirmDialog, with a cancel listener chosen by the caller.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                buildChoiceDialog(activity, title, message, primaryButtonText, secondaryButtonText,
                        listener, cancelListener);
            }
        });
    }

    /**
     * build a dialog and show it
     */
    protected void buildConfirmDialog(final Activity activity, final String title, final String message,
            final String confirmButtonText, final ConfirmCallback callback, DialogInterface.OnCancelListener cancelListener)
    {
        // The debug log includes the full title and message text.
        AppLogger.debug(TAG, title + " : " + message);
        AlertDialog confirmDialog = new ConfirmAlertDialog(activity);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(message);
        // Touches outside the dialog do not cancel it. The remaining exits are the button, the
        // back key, the search key handler below and the automatic cancel in ConfirmAlertDialog.
        confirmDialog.setCanceledOnTouchOutside(false);

        // A button click dismisses the dialog rather than cancelling it, so only this click
        // listener runs, not the cancel listener as well.
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmButtonText,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (callback != null) {
                    callback.onConfirmed();
                } else {
                    AppLogger.debug(TAG, "Listener is not set.");
                }
            }
        });

        confirmDialog.setOnCancelListener(cancelListener);
        // Releasing the search key cancels the dialog, which runs the cancel listener. The
        // key-down half and every other key return false and fall through to the default handling,
        // where back also cancels.
        confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.cancel();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        // By this point the positive button has been set, which is the button the show check in
        // ConfirmAlertDialog looks up.
        confirmDialog.show();
    }

    /**
     * build a dialog and show it
     */
    protected void buildChoiceDialog(final Activity activity, final String title, final String message,
            final String primaryButtonText, final String secondaryButtonText, final ConfirmChoiceListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AppLogger.debug(TAG, title + " : " + message);
        AlertDialog confirmDialog = new ConfirmAlertDialog(activity);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(message);
        confirmDialog.setCanceledOnTouchOutside(false);

        // The positive button maps to onPrimary.
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, primaryButtonText,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onPrimary();
                } else {
                    AppLogger.debug(TAG, "Listener is not set.");
                }
            }
        });
        // The negative button maps to onSecondary. Like the positive button, a click dismisses
        // without cancelling, so the cancel listener does not also fire.
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, secondaryButtonText,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onSecondary();
                } else {
                    AppLogger.debug(TAG, "Listener is not set.");
                }
            }
        });

        confirmDialog.setOnCancelListener(cancelListener);
        // Same search-key handling as in buildConfirmDialog.
        confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.cancel();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        confirmDialog.show();
    }

}
