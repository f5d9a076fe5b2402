package com.bralavia.marsagent;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;


import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Common start: storage mounted, permissions granted, a device id, and MainActivity launched. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.DeviceRingtone.class)
public abstract class AppTest {
    /** The host has no notification sound, so the device's default ringtone is stood in for. */
    @Implements(RingtoneManager.class)
    public static class DeviceRingtone {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) {
            return new Ringtone(context, true);
        }
    }

    static final String DEVICE = "test-device-1";
    Application app;
    File mars;

    @Before
    public void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        mars = new File(Environment.getExternalStorageDirectory(), "MarsAgent");
    }

    /** The asset base copied as the app does, with this device's licence already stored. */
    void activatedBase() throws Exception {
        mars.mkdirs();
        File base = new File(mars, "marsbase.s3db");
        try (InputStream in = app.getAssets().open("marsbase.s3db")) {
            Files.copy(in, base.toPath());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("insert into VarMvl (MasterID,FieldName,Mvl) values (?,?,?)", new Object[]{Var.VarID(), "RUGSAT", DEVICE});
        db.close();
    }

    /** Launches the activity that the manifest resolves for the intent that {@code from} started last. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow(Activity from) throws Exception {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Launches, on a copy of the intent, the activity that the manifest resolves for it. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent started) throws Exception {
        Intent intent = new Intent(started);
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        T next = (T) Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** Waits, running the main looper, for background work (AsyncTasks) to reach the condition. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    static void clickRow(android.widget.ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The date range dialog of btn_date, its first date picked as 2026-01-01, confirmed. */
    static void datesFromNewYear(Activity screen) {
        screen.findViewById(R.id.btn_date).performClick();
        android.app.AlertDialog dates = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dates.findViewById(R.id.date_1).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 0, 1);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        dates.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Select mode on the documents list, every row selected, sent, and the send confirmed. */
    static void selectAllAndSend(DocList_Activity list) {
        shadowOf(list).clickMenuItem(R.id.action_select);
        list.findViewById(R.id.selected).performClick();
        list.findViewById(R.id.btn_send).performClick();
        DocumentsTest.click(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
