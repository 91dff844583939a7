/*
 * Drives ConfirmDialogController's two dialogs under Robolectric and records which callback fires
 * in the shared calls list. Each step shows a dialog, gets it through shown(), clicks a button or
 * cancels it, and each test ends by comparing the whole ordered list. A cancel counts as a
 * confirmation for the confirm dialog and as the secondary choice for the choice dialog.
 */
package com.ralnevan.android.shellappsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK's confirm and choice dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogControllerTest {

    /**
     * Listeners append here in call order, so the one assertEquals at the end shows both which
     * callbacks ran and that none ran twice.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * setup() takes the activity through create, start and resume, so it can host a dialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call makes a new listener, but all of them write to the same calls list, so several
     * dialogs in one test add to one sequence.
     */
    private ConfirmDialogController.ConfirmChoiceListener choice() {
        return new ConfirmDialogController.ConfirmChoiceListener() {
            public void onPrimary() {
                calls.add("primary");
            }

            public void onSecondary() {
                calls.add("secondary");
            }
        };
    }

    /** The dialog the controller shows now (Robolectric lays it out, so it stays). */
    private static AlertDialog shown() {
        // Runs pending main-thread work, such as a posted show, before the latest dialog is read
        // and checked for being on screen.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void confirmDialogConfirmsOnOkAndOnCancel() {
        ConfirmDialogController controller = new ConfirmDialogController();
        controller.showConfirmDialog(activity, "t", "m", "OK", () -> calls.add("confirmed"));
        AlertDialog dialog = shown();
        assertEquals("m", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        controller.showConfirmDialog(activity, "t", "m", "OK", () -> calls.add("confirmed"));
        // Dialog.cancel posts its cancel message, so the idle below is what lets the listener run
        // before the assertion.
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // One entry comes from the positive button and one from the cancel.
        assertEquals(List.of("confirmed", "confirmed"), calls);
    }

    @Test
    public void choiceDialogButtonsAndCancel() {
        ConfirmDialogController controller = new ConfirmDialogController();
        controller.showChoiceDialog(activity, "t", "m", "yes", "no", choice());
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.showChoiceDialog(activity, "t", "m", "yes", "no", choice());
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        controller.showChoiceDialog(activity, "t", "m", "yes", "no", choice());
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel gives "secondary", the same as the negative button.
        assertEquals(List.of("primary", "secondary", "secondary"), calls);
    }
}
