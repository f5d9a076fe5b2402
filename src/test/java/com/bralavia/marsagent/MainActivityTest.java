/*
 * Checks what MainActivity does on start: the folders it creates under mars, and the agent, stock
 * date and today's totals it shows. It also covers how it reacts to granted location permissions,
 * a location known before the base is ready, and GPS being off.
 */
package com.bralavia.marsagent;

import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startCreatesFoldersAndShowsAgentStockDateAndTodaysTotals() throws Exception {
        activatedBase();
        MainActivity main = start();
        for (String folder : new String[]{"Home", "Pictures", "Server"}) {
            assertTrue(folder, new File(mars, folder).isDirectory());
        }
        Var.dbHelper.SetMvl(Var.VarID(), "TORGAGENTTITLE", "Иванов");
        Var.dbHelper.SetMvl(Var.VarID(), "DATESALDO", "2026-12-01");
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,DocDate,DocNum) values ('D1',60,?,1)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,San,Pul) values ('A1','D1',1,3,150.5),('A2','D1',2,2,10)");
        // The agent title and stock date are stored after the first start, so a second start() is
        // needed to see them. Today's lines add up to 3 + 2 = 5 units and 150.5 + 10 = 160.50.
        main = start();
        assertEquals("Агент - Иванов", ((TextView) main.findViewById(R.id.torgagent)).getText().toString());
        assertEquals("Дата остатка - 2026-12-01", ((TextView) main.findViewById(R.id.datesaldo)).getText().toString());
        assertEquals("Количество - 5", ((TextView) main.findViewById(R.id.c_san)).getText().toString());
        assertEquals("Сумма - 160.50", ((TextView) main.findViewById(R.id.c_pul)).getText().toString());
    }

    @Test
    public void bothLocationPermissionsGrantedKeepTheAppOpen() throws Exception {
        activatedBase();
        MainActivity main = start();
        // Granting both location permissions gives the GPS-on toast and leaves the activity
        // running.
        main.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals("GPS включен.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        org.junit.Assert.assertFalse(main.isFinishing());
    }

    @Test
    public void aLocationKnownBeforeTheStoragePermissionWaitsForTheBase() throws Exception {
        // Var.dbHelper is cleared and storage is denied, so no base is ready when a last known
        // network location is available. The activity must still stay open.
        Var.dbHelper = null;
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        MainActivity main = start();
        org.junit.Assert.assertFalse(main.isFinishing());
    }

    @Test
    public void gpsOffOffersItsSettings() throws Exception {
        activatedBase();
        // Disabling the GPS provider makes start() ask to turn it on, and the positive answer
        // opens the system location settings.
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        MainActivity main = start();
        android.app.AlertDialog gps = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals("Не включен GPS. Хотите его включить?", org.robolectric.Shadows.shadowOf(gps).getMessage().toString());
        DocumentsTest.click(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getAction());
    }
}
