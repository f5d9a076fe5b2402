package com.bralavia.marsagent;

import android.Manifest;
import android.app.Application;
import android.content.Context;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** Common start: storage mounted, permissions granted, a device id, and MainActivity launched. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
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

    MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
