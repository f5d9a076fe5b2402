/*
 * Robolectric test that starts MainActivity through start() and prints its title, the text of each
 * visible TextView on the screen, and the message of the latest alert dialog when one is still
 * showing.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start command: launches MainActivity and prints what the main screen shows. */
public class StartApp extends AppTest {

    @Test
    public void mainScreen() {
        MainActivity main = start();
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }

    /**
     * Walks depth first in child order; a hidden TextView is skipped, yet a ViewGroup's children
     * are visited even when the group itself is hidden.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
