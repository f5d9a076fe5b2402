/*
 * Checks program activation on first start. enterLicence accepts the activation prompt, types a
 * code and a description into the licence dialog and confirms. Each test then checks the toast
 * shown and that nothing is stored as RUGSAT under Var.VarID().
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LicenceTest extends AppTest {

    private MainActivity enterLicence(String code, String description) {
        MainActivity main = start();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Хотите активировать программу?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) licence.findViewById(R.id.с_license)).setText(code);
        ((EditText) licence.findViewById(R.id.c_comment)).setText(description);
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void wrongCodeOrEmptyDescriptionIsRefusedAndNothingIsStored() {
        // A code of the wrong form is refused and the activity finishes. An empty description is
        // refused the same way.
        MainActivity main = enterLicence("12345", "Агент");
        assertEquals("Не правильный код активации", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals("", Var.dbHelper.GetMvl(Var.VarID(), "RUGSAT"));

        main = enterLicence("12345", "");
        assertEquals("В описание нужно указать Ваше имя.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void activationServerRefuses() throws Exception {
        MainActivity main = enterLicence("G-0001", "Агент");
        // G-0001 passes the local check and is kept as ACHAR before the answer arrives.
        assertEquals("G-0001", Var.dbHelper.GetMvl("", "ACHAR"));
        // The refusal comes back asynchronously, so the loop polls for up to 200 × 100 ms = 20 s
        // until the activity finishes, idling the main looper each time so posted work runs.
        for (int i = 0; i < 200 && !main.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Программа не активирована", ShadowToast.getTextOfLatestToast());
        assertEquals("", Var.dbHelper.GetMvl(Var.VarID(), "RUGSAT"));
    }
}
