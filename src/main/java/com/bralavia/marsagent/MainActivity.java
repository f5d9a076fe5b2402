/*
 * Runs the start screen of a sales-agent app. It builds a folder tree on external storage and
 * opens a local database, and the settings in that database drive every later step. It writes each
 * new GPS fix to an XML file, checks the device against a stored activation value, and opens other
 * screens through custom intent actions. Balance data arrives by one of three routes chosen from
 * stored flags: a query file, a Google Drive exchange, or a direct SQL Server read that
 * TaskGetServerData copies into local tables. Shared state sits in static fields of Var, so
 * VarInstall must run before any code that reads Var.dbHelper or Var.db.
 */
package com.bralavia.marsagent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity registers itself with the LocationManager in onCreate, so GPS fixes arrive in
 * onLocationChanged below.
 */
public class MainActivity extends AppCompatActivity implements LocationListener{

    /**
     * Log tag used only by the failure listeners of the Drive folder lookups in
     * handleSignInResult.
     */
    private static final String TAG = "MainActivity";

    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Anonymous dialog listeners and the AsyncTasks build their dialogs and toasts from this
     * field, because inside a listener a bare this would refer to the listener rather than the
     * activity.
     */
    final Context context = this;

    /**
     * Custom action strings that the button handlers pass to new Intent(...). startActivity finds
     * a screen only if some activity declares the matching action in an intent filter.
     */
    public static final String ACTIONDOCLIST = "android.intent.action.DOCLIST";
    public static final String ACTIONDOMAIN = "android.intent.action.DOMAIN";
    public static final String ACTIONGOODS = "android.intent.action.GOODS";
    public static final String ACTIONSERVICE = "android.intent.action.SERVICE";
    public static final String ACTIONCONTRAGENT = "android.intent.action.CONTRAGENT";
    public static final String ACTIONCARDGOODS = "android.intent.action.CardGoods";
    public static final String ACTIONREPORT = "android.intent.action.REPORT";
    public static final String ACTIONSCAN = "android.intent.action.SCAN";

    /**
     * Request code for the location permission prompt. onRequestPermissionsResult treats this
     * value as the location case and any other value as the storage case.
     */
    static int REQUEST_LOCATION = 200;
    private LocationManager locationManager;
    /**
     * Last known network fix read in onCreate; it stays null when permission was missing or the
     * device has no cached fix.
     */
    private Location location;
    /**
     * Set in VarInstall. It is compared with the stored RUGSAT value and with the activation
     * server's reply in MakeNetworkCall.
     */
    String deviceId;


    private Handler mHandler;

    /**
     * Stays null until onCreateOptionsMenu runs and stores the menu here.
     */
    Menu menu_action;

    /**
     * The order of steps matters. The storage check can set up Var before location handling
     * begins, and SaveLocation returns early when Var.dbHelper is still null. The GPS dialog can
     * end the activity before any fix is recorded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // VarInstall runs here only when write permission is already granted. Otherwise
        // checkPermissions asks for it and onRequestPermissionsResult calls VarInstall later, so
        // the code below cannot count on Var.dbHelper existing yet.
        if (checkPermissions())
            VarInstall();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // If neither fine nor coarse location is granted, the prompt is shown and no updates are
        // registered during this run of onCreate.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }else {
            // Registers for GPS fixes no more often than every 200000 ms (200 s) and only after a
            // move of at least 10 m. Each fix is delivered to onLocationChanged on this activity.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER , 200000    ,10, this);
            if (locationManager != null) {
                // Seeds the location from the network provider's cached fix, which can be null.
                this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A freshly built Location has latitude and longitude 0, so the first real fix
                // compared in onLocationChanged counts as a move, unless the device is exactly at
                // 0,0.
                Var.lastHere = new  Location("");
            }
        }

        // When the GPS provider is off, both dialog buttons finish the activity. The Yes button
        // opens the location settings first, so the user has to start the app again once GPS is
        // on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Не включен GPS. Хотите его включить?")
                    .setCancelable(false)
                    .setPositiveButton("Да",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callGPSSettingIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callGPSSettingIntent);
                                    finish();
                                }
                            });
            alertDialogBuilder.setNegativeButton("Отмена",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } else {
            // With GPS on and a cached fix, the fix becomes both the current and the last recorded
            // location and is written out at once. Later fixes are then measured against it.
            if (location != null) {
                Var.imHere = location;
                Var.lastHere = Var.imHere;
                SaveLocation(this.location);
            }
        }
    }

    /**
     * Prepares the shared environment in Var: storage paths, the database handle, connection
     * settings and the device id. It then runs the activation check, fills the labels and starts
     * Google sign-in when Drive mode is on. Everything is stored in static fields, so other
     * screens can read them once this has run.
     */
    public void VarInstall() {
        // MarsPath ends with a slash, so later code can append file names straight to it.
        Var.RootPath = Environment.getExternalStorageDirectory() +"";
        Var.MarsPath = Var.RootPath + "/MarsAgent/";
        // mkdirs also creates missing parent folders. The exists checks mean a repeat launch
        // creates nothing new.
        File file = new File(Var.RootPath, "MarsAgent");
        if (!file.exists())
            file.mkdirs();

        file = new File(Var.MarsPath, "Home");
        if (!file.exists())
            file.mkdirs();

        file = new File(Var.MarsPath, "Pictures");
        if (!file.exists())
            file.mkdirs();

        file = new File(Var.MarsPath, "Server");
        if (!file.exists())
            file.mkdirs();

        // create_db is called before open. Var.db is the handle that setfooter and
        // TaskGetServerData use for all local SQL.
        Var.dbHelper = new DatabaseHelper(this);
        Var.dbHelper.create_db();
        Var.db = Var.dbHelper.open();

        // Host, base name, login and password are read with an empty owner id, unlike the values
        // read later under Var.VarID().
        Var.server = Var.dbHelper.GetMvl("", "HOSTNAME");
        Var.dbname = Var.dbHelper.GetMvl("", "HOSTBASENAME");
        Var.user = Var.dbHelper.GetMvl("", "LOGIN");
        Var.psw = Var.dbHelper.GetMvl("", "PSW");

        mHandler = new Handler();

        // Uses the hardware serial unless the platform reports "unknown"; otherwise it falls back
        // to the ANDROID_ID secure setting. The chosen value becomes the identity bound by
        // activation.
        if (!"unknown".equals(Build.SERIAL))
            deviceId = Build.SERIAL;
        else
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A device whose id does not match the stored RUGSAT value gets the license prompt. The
        // dialog does not block, so the labels, footer and sign-in below still run behind it.
        if (!deviceId.equals(Var.dbHelper.GetMvl(Var.VarID(), "RUGSAT"))) {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle("ЛИЦЕНЗИЯ");
            ad.setMessage("Хотите активировать программу?");
            ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Second dialog with two fields: the activation code and a description that
                    // must hold the user's name.
                    LayoutInflater li = LayoutInflater.from(context);
                    final View dlgL = li.inflate(R.layout.dlg_license, null);

                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setView(dlgL);
                    final EditText c_license = dlgL.findViewById(R.id.с_license);
                    final EditText c_comment = (EditText) dlgL.findViewById(R.id.c_comment);

                    ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String LL = c_license.getText().toString();

                            // An empty description shows a message and finishes the activity, so
                            // nothing is stored.
                            if (c_comment.getText().toString().equals("")) {
                                ShowBox("В описание нужно указать Ваше имя.");
                                finish();
                            } else {
                                // Codes starting with "G" go through the online path. ACHAR and
                                // DEVICETITLE are saved before the request, so they stay stored
                                // even if activation then fails. RUGSAT is written only in
                                // MakeNetworkCall.onPostExecute, when the reply equals deviceId.
                                if (LL.startsWith("G")) {
                                    String httpTxt = "https://activation.example/api/v1/activations/activate_serial_number?token=API_TOKEN_PLACEHOLDER&activation_key=" + c_license.getText().toString() + "&serial_number=" + deviceId + "&description=" + c_comment.getText().toString();
                                    Var.dbHelper.SetMvl("", "ACHAR", c_license.getText().toString());
                                    Var.dbHelper.SetMvl("", "DEVICETITLE", c_comment.getText().toString());
                                    MakeNetworkCall passcodeConfig = new MakeNetworkCall();
                                    // Only the first array element, the URL, is read by
                                    // doInBackground. The dialog closes at once, and the progress
                                    // dialog of the task takes over.
                                    passcodeConfig.execute(new String[]{httpTxt, "Put"});
                                    dialog.cancel();
                                } else {
                                    // Any other code is compared with the current date, formatted
                                    // by Var.CurDate with "ddyyMM". A match stores RUGSAT locally
                                    // with no network call; a mismatch shows a message and
                                    // finishes.
                                    if (LL.equals(Var.CurDate("ddyyMM"))) {
                                        Var.dbHelper.SetMvl("", "RUGSAT", deviceId);
                                        Var.dbHelper.SetMvl("", "DEVICETITLE", c_comment.getText().toString());
                                    } else {
                                        ShowBox("Не правильный код активации");
                                        finish();
                                    }
                                }
                            }
                        }
                    });
                    ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    ad.setCancelable(false);
                    AlertDialog dlg = ad.create();
                    dlg.show();
                    // getButton returns the buttons only once show() has run, which is why the
                    // coloring comes after show.
                    Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }
            });
            ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            ad.setCancelable(false);
            AlertDialog dlg = ad.create();
            dlg.show();
            // Var.AlertDialogTitlecolor is applied after show as well, so the title view already
            // exists when it is colored.
            Var.AlertDialogTitlecolor(dlg, getResources().getColor(android.R.color.holo_red_dark));
            Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }

        TextView C_DateSaldo = (TextView) findViewById(R.id.datesaldo);
        // DATESALDO and TORGAGENTTITLE are written by the first stage of TaskGetServerData; until
        // that has run they hold whatever the database already contains.
        C_DateSaldo.setText("Дата остатка - " + Var.dbHelper.GetMvl(Var.VarID(), "DATESALDO"));

        TextView C_Agent = (TextView) findViewById(R.id.torgagent);
        C_Agent.setText("Агент - " + Var.dbHelper.GetMvl(Var.VarID(), "TORGAGENTTITLE"));

        // Fills the day's quantity and sum labels from the local documents now that Var.db is
        // open.
        setfooter();

        // The GOOGLEDRIVE flag picks both the balance route in onBtn_SqlClick and whether
        // requestSignIn does anything.
        Var.isGoogleDrive = Var.dbHelper.GetLvl(Var.VarID(), "GOOGLEDRIVE");
        requestSignIn();


    }

    @Override
    protected void onRestart() {
        super.onRestart();
    };

    /**
     * Every fix updates Var.imHere. A file is written only when the rounded coordinates differ
     * from the last recorded ones, so jitter that Var.Round(…, 5) removes produces no new file.
     * This method reads Var.lastHere, which onCreate sets only when location permission was
     * already granted.
     */
    @Override
    public void onLocationChanged(Location location) {
        Var.imHere = location;
        double curr_lat = Var.Round(location.getLatitude(), 5);
        double curr_lng = Var.Round(location.getLongitude(), 5);
        double last_lat = Var.Round(Var.lastHere.getLatitude(), 5);
        double last_lng = Var.Round(Var.lastHere.getLongitude(), 5);

        // Either coordinate changing is enough. Var.lastHere moves forward only here, so a slow
        // drift is measured from the last point that was saved, not from the previous fix.
        if(curr_lat != last_lat || curr_lng != last_lng) {
            SaveLocation(location);
            Var.lastHere = Var.imHere;
        }
    }

    /**
     * Empty bodies satisfy the LocationListener interface; changes in provider status need no
     * action here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Writes one fix as an XML file into the Server folder, named for the base and the current
     * time. Each saved fix gets its own file.
     */
    public  void SaveLocation(Location location) {
        // Before the storage permission there is no base to read the settings from
        if (Var.dbHelper == null) return;
        // A true NOTSENDLOCATION flag, stored with an empty owner id, turns off location output
        // entirely.
        Boolean NOTSENDLOCATION = Var.dbHelper.GetLvl("","NOTSENDLOCATION");
        if (!NOTSENDLOCATION) {
            String xmlText = XML.WriteLocationToXml(location);
            // Rebuilds the same MarsAgent/Server path that VarInstall creates, so the method works
            // even when Var.MarsPath has not been set.
            File dir = new File(Environment.getExternalStorageDirectory() + "/MarsAgent/", "Server");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name is the BASENAME value, an underscore, Var.CurDate("yyyyMMdd_hhmmss") and
            // the suffix "_35.xml". For a base named Shop1 this gives Shop1_<date>_<time>_35.xml.
            String rowguid = Var.dbHelper.GetMvl("", "BASENAME") + "_" + Var.CurDate("yyyyMMdd_hhmmss") + "_35";
            rowguid = rowguid + ".xml";
            File sdFile = new File(dir.getPath(), rowguid);
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                bw.write(xmlText);
                bw.close();
            } catch (IOException e) {
                // An IOException is only printed, so that fix is not written and nothing retries
                // it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the footer labels with today's total quantity (San) and total sum (Pul) over all
     * DocAction lines whose DocHeader has today's DocDate.
     */
    public void setfooter(){
        String query = "select ";
        // Each scalar subquery yields exactly one value, and ifnull turns "no documents today"
        // into 0. The outer select therefore always returns one row, so moveToFirst and getFloat
        // never meet an empty cursor. For example, two lines with San 3 and 5 show a quantity of
        // 8.
        query = query + " ifnull((Select sum(San) from DocHeader H inner join DocAction A on H.Rowguid=A.DocID where DocDate = '" +Var.CurDate("yyyy-MM-dd") + "'),0) San";
        query = query + ",ifnull((Select sum(Pul) from DocHeader H inner join DocAction A on H.Rowguid=A.DocID where DocDate = '" +Var.CurDate("yyyy-MM-dd") + "'),0) Pul";
        Cursor cursor = Var.db.rawQuery(query, null);
        cursor.moveToFirst();

        TextView C_San = (TextView) findViewById(R.id.c_san);
        // Column 0 is San and column 1 is Pul, in the order the select lists them.
        C_San.setText("Количество - " + Var.mFormat("########0.###",cursor.getFloat(0)) );

        TextView C_Pul = (TextView) findViewById(R.id.c_pul);
        C_Pul.setText("Сумма - " + Var.mFormat("########0.00",cursor.getFloat(1)));
    }

    // Реализация событий нажатий на кнопки.
    public void onBtn_DocClick(View view) {
        // Each button handler fires a custom action from the constants above; the screen that
        // answers is chosen by whichever activity declares that action.
        Intent intent = new Intent(ACTIONDOCLIST);
        startActivity(intent);
    }

    /**
     * Asks for an address and hands it to Google Maps navigation. The city field is prefilled with
     * the last city entered, and OK saves any edit back for next time.
     */
    public void onBtn_MapClick(View view) {
        LayoutInflater li = LayoutInflater.from(context);
        final View dlgL = li .inflate(R.layout.dlg_searchmap, null);

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(dlgL);
        final EditText c_city = (EditText) dlgL.findViewById(R.id.c_city);
        String mycity = Var.dbHelper.GetMvl(Var.VarID(),"CITY");

        c_city.setText(mycity);
        final EditText c_street = (EditText) dlgL.findViewById(R.id.c_street);
        final EditText c_home = (EditText) dlgL.findViewById(R.id.c_home);

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Var.dbHelper.SetMvl(Var.VarID(),"CITY",c_city.getText().toString());

                // The query is house, street and city joined by single spaces. setPackage limits
                // the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+c_home.getText().toString()+" "+c_street.getText().toString()+" "+c_city.getText().toString());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        ad.setCancelable(false);
        AlertDialog dlg = ad.create();
        dlg.show();
        Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));

    };

    public void onBtn_ReportClick(View view) {
        Intent intent = new Intent(ACTIONREPORT);
        startActivity(intent);
    };

    public void onBtn_DomainClick(View view) {
        Intent intent = new Intent(ACTIONDOMAIN);
        startActivity(intent);
    };

    public void onBtn_ServiceClick(View view) {
        Intent intent = new Intent(ACTIONSERVICE);
        startActivity(intent);
    };

    public void onBtn_GoodsClick(View view) {
        Intent intent = new Intent(ACTIONGOODS);
        // The goods screen gets the same action from both buttons; issaldo "0" or "1" picks the
        // mode, and an empty docid means no document is attached.
        intent.putExtra("issaldo","0");
        intent.putExtra("docid","");
        startActivity(intent);
    };
    public void onBtn_GoodsSaldoClick(View view) {
        Intent intent = new Intent(ACTIONGOODS);
        intent.putExtra("issaldo","1");
        intent.putExtra("docid","");
        startActivity(intent);
    };

    public void onBtn_CntClick(View view) {
        Intent  intent = new Intent(ACTIONCONTRAGENT);
        startActivity(intent);
    };

    public void onBtn_ScannerClick(View view) {
        Intent intent = new Intent(ACTIONSCAN);
        // The scanner's reply comes back in onActivityResult under REQUEST_CODE_SCAN.
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    };



    /**
     * Picks the balance route from two flags. If TYPEBASE is false, balances go through files: a
     * query file when Drive mode is off, or a Drive exchange when it is on. If TYPEBASE is true,
     * data is read straight from SQL Server by TaskGetServerData. Every route asks for
     * confirmation first.
     */
    public void onBtn_SqlClick(View view) {
        // Получение остатков
        if(!Var.dbHelper.GetLvl("","TYPEBASE")) {
            // Данные через файлы
            if(!Var.isGoogleDrive) {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("Запрос остатков"); // заголовок
                ad.setMessage("Хотите отправить запрос на сервер для получение остатков?"); // сообщение
                ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The query XML is built by XML.QueryToForSaldo and saved under the name
                        // "Query_13"; the reply is loaded later by the menu's file item.
                        String str = XML.QueryToForSaldo();
                        XML.SaveXmlToFile(context, "Запрос отправлен", "Query_13", str);
                    }
                });
                ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.setCancelable(false);
                AlertDialog dlg = ad.create();
                dlg.show();
                Var.AlertDialogTitlecolor(dlg, context.getResources().getColor(android.R.color.holo_red_dark));
                Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            // Данные с google диска
            } else {
                // The Drive route needs a network; without one it shows a toast and no dialog.
                if(Var.isOnline(this)) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("Запрос остатков"); // заголовок
                    ad.setMessage("Хотите отправить запрос на сервер для получение остатков?"); // сообщение
                    ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Incoming Drive files are loaded first; then the same dialog and
                                // button are handed to a QuerySaldoClickListener for this
                                // activity.
                                XML.XmltoBaseGoogle();
                                new QuerySaldoClickListener(MainActivity.this).onClick(dialog, which);
                            }
                        });
                    ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ad.setCancelable(false);
                    AlertDialog dlg = ad.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg, context.getResources().getColor(android.R.color.holo_red_dark));
                    Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    Toast.makeText(context, "Нет ИНТЕРНЕТА", Toast.LENGTH_LONG).show();
                }
            }
        // Получение остатков из базы
        }else {
            // This connection is opened on the UI thread only to test that the server is
            // reachable. TaskGetServerData opens a fresh connection for each of its stages.
            Var.con = Var.mssql.Connect(context);

            if (Var.con == null) {
                Toast.makeText(context, "Соединения с сервером не установлена.", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("Обновления данных из сервера"); // заголовок
                ad.setMessage("Хотите обновить данные?"); // сообщение
                ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new AsyncTask object is needed for every run, because an AsyncTask can
                        // be executed only once.
                        TaskGetServerData ServerData = new TaskGetServerData();
                        ServerData.execute();
                    }
                });
                ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.setCancelable(false);
                AlertDialog dlg = ad.create();
                dlg.show();
                Var.AlertDialogTitlecolor(dlg, context.getResources().getColor(android.R.color.holo_red_dark));
                Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        }
    };


    /**
     * Copies the agent's settings, territories, clients, plans and goods from SQL Server into the
     * local SQLite tables in one background pass. A progress dialog stays up throughout, and the
     * footer is recalculated at the end.
     */
    class TaskGetServerData extends AsyncTask<Void, Integer, Void> {
        boolean running;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            // The dialog cannot be dismissed by a touch outside it, so the screen stays blocked
            // until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "Обновление данных", "Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);
        }

        ;

        /**
         * Runs six stages in order, each with its own connection. Only the first stage can stop
         * the run: its TorgAgentID, MOBILESALDO, PRICEMOBILE and flags feed the queries of the
         * later stages. Every later stage has its own catch, so one failing stage leaves its table
         * partly updated and the next stage runs anyway.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Каждый этап после настроек агента выполняется независимо: ошибка в одном не прерывает следующие
            String TorgAgentID = "";
            // Defaults used if the settings row is missing: balance mode 0, all flags off and
            // price type "2".
            int MOBILESALDO=0;
            boolean DONTSENDCONTRAGENTSALDOTOAGENT=false,SENDTORGAGENTCLIENT=false,GOODSMOBILE=false;
            String PRICEMOBILE="2";
            int CountCodeTer=0;

            // Настройки торгового агента -----------------------------------------------------------------------
            try {
                String BaseName = Var.dbHelper.GetMvl("", "BASENAME");

                // @BaseID is looked up from the local BASENAME, which is bound as the only
                // parameter. The select has no FROM, so it returns exactly one row.
                String query = "Declare @BaseID uniqueidentifier Set @BaseID=dbo.ObjectID('DATABASES',?) ";
                query = query + "Declare @VarID  uniqueidentifier Set @VarID =dbo.VarID() ";
                query = query + "Select BaseID=@BaseID, Varid=@VarID";
                query = query + ",dbo.GetRvl(@BaseID,'TORGAGENTCLIENT') TorgAgentID";
                query = query + ",dbo.GetRvlTitle(1,@BaseID,'TORGAGENTCLIENT') TORGAGENTTITLE";
                query = query + ",dbo.DateFmt(getDate(),'YYYY-MM-DD') dateSaldo";
                query = query + ",dbo.GetRvl(@VarID,'GOODSSTOCKID') STOCKID";
                query = query + ",dbo.GetRvlTitle(1,@VarID,'GOODSSTOCKID') STOCKTITLE";
                query = query + ",dbo.GetRvlCode(@VarID,'GOODSSTOCKID') STOCKCODE";
                query = query + ",dbo.GetRvl(@VarID,'GOODSVDCID') VDCID";
                query = query + ",dbo.GetRvlTitle(1,@VarID,'GOODSVDCID') VDCTITLE";
                query = query + ",dbo.GetRvlCode(@VarID,'GOODSVDCID') VDCCODE";
                query = query + ",dbo.GetMVL(dbo.GetRvl(@VarID,'GOODSVDCID'),'TYPEDOC') TYPEDOC";
                query = query + ",dbo.GetIvl(@VarID,'MOBILESALDO') MOBILESALDO";
                query = query + ",dbo.GetLvl(@VarID,'TORGAGENTSETPRC') TORGAGENTSETPRC";
                query = query + ",dbo.GetLvl(@VarID,'TORGAGENTPRICECHANGE') TORGAGENTPRICECHANGE";
                query = query + ",dbo.GetMvl(@BaseID,'PREFIXCONTRAGENT') PREFIXCONTRAGENT";
                query = query + ",dbo.GetLvl(@VarID,'DONTSENDCONTRAGENTSALDOTOAGENT') DONTSENDCONTRAGENTSALDOTOAGENT";
                query = query + ",dbo.GetLvl(@VarID,'SENDTORGAGENTCLIENT') SENDTORGAGENTCLIENT";
                query = query + ",dbo.GetLvl(@VarID,'GOODSMOBILE') GOODSMOBILE";
                query = query + ",dbo.GetLvl(@VarID,'GOODSSALDOMOBILE') GOODSSALDOMOBILE";
                query = query + ",dbo.GetIvl(@VarID,'PRICEMOBILE') PRICEMOBILE";

                Var.con = Var.mssql.Connect(context);
                PreparedStatement stmt = Var.con.prepareStatement(query);
                stmt.setString(1, BaseName);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    TorgAgentID = rs.getString("TorgAgentID");
                    MOBILESALDO = rs.getInt("MOBILESALDO");
                    DONTSENDCONTRAGENTSALDOTOAGENT = rs.getBoolean("DONTSENDCONTRAGENTSALDOTOAGENT");
                    SENDTORGAGENTCLIENT = rs.getBoolean("SENDTORGAGENTCLIENT");
                    GOODSMOBILE = rs.getBoolean("GOODSMOBILE");
                    PRICEMOBILE = rs.getString("PRICEMOBILE");

                    // Values are stored under the local VarID. DATESALDO and TORGAGENTTITLE are
                    // the ones VarInstall shows in the labels.
                    Var.dbHelper.SetRvl(Var.VarID(), "TORGAGENTID", TorgAgentID);
                    Var.dbHelper.SetMvl(Var.VarID(), "TORGAGENTTITLE", rs.getString("TORGAGENTTITLE"));
                    Var.dbHelper.SetMvl(Var.VarID(), "DATESALDO", rs.getString("DateSaldo"));

                    Var.dbHelper.SetRvl(Var.VarID(), "VDCID", rs.getString("VDCID"));
                    Var.dbHelper.SetMvl(Var.VarID(), "VDCTITLE", rs.getString("VDCTITLE"));
                    Var.dbHelper.SetMvl(Var.VarID(), "VDCCODE", rs.getString("VDCCODE"));
                    Var.dbHelper.SetMvl(Var.VarID(), "TYPEDOC", rs.getString("TYPEDOC"));

                    Var.dbHelper.SetRvl(Var.VarID(), "STOCKID", rs.getString("STOCKID"));
                    Var.dbHelper.SetMvl(Var.VarID(), "STOCKCODE", rs.getString("STOCKCODE"));
                    Var.dbHelper.SetMvl(Var.VarID(), "STOCKTITLE", rs.getString("STOCKTITLE"));

                    Var.dbHelper.SetMvl(Var.VarID(), "PREFIXCONTRAGENT", rs.getString("PREFIXCONTRAGENT"));

                    Var.dbHelper.SetLvl(Var.VarID(), "TORGAGENTSETPRC", rs.getBoolean("TORGAGENTSETPRC"));
                    Var.dbHelper.SetLvl(Var.VarID(), "TORGAGENTPRICECHANGE", rs.getBoolean("TORGAGENTPRICECHANGE"));
                    Var.dbHelper.SetIvl(Var.VarID(), "MOBILESALDO", MOBILESALDO);
                }
                rs.close();
                stmt.close();
                Var.con.close();
            } catch (Exception e) {
                // Без настроек агента остальные этапы не выполняются
                runOnUiThread(() -> Toast.makeText(context, "Настройки агента не получены с сервера", Toast.LENGTH_LONG).show());
                return null;
            }

            // Количество территорий агента -----------------------------------------------------------------------
            String TORGAGENTTER="TORGAGENTTER";
            try {
                // Counts the territories linked to the agent: MasterID is the fixed key
                // TORGAGENTTER and MskID is the agent id. If this fails, the count stays 0.
                String query = "Select Count(*) San from Object_Msk where MasterID=? and MskID=?";
                Var.con = Var.mssql.Connect(context);
                PreparedStatement stmt = Var.con.prepareStatement(query);
                stmt.setString(1, TORGAGENTTER);
                stmt.setString(2, TorgAgentID);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    CountCodeTer = rs.getInt("san");
                }
            } catch (Exception ee) {
            }


            // Территории агента -----------------------------------------------------------------------
            try {
                // Mark and sweep: every local territory is first marked inactive. Rows returned by
                // the server are then inserted or reactivated, and whatever is still inactive is
                // deleted at the end.
                String sqlgoods = "Update Object set Active=0 where ClassID='CODETER' ";
                Var.db.execSQL(sqlgoods);

                String query = " select * from Object where ClassID='CODETER'";
                // The filter is added only when the agent has territories. With a count of 0, all
                // CODETER objects on the server are copied.
                if (CountCodeTer>0)
                    query = query + " and dbo.MskIDPart('TORGAGENTTER',Rowguid,?)=1";
                Var.con = Var.mssql.Connect(context);
                PreparedStatement stmt = Var.con.prepareStatement(query);
                // The parameter is bound under the same condition that added the placeholder, so
                // the placeholder and binding counts always agree.
                if (CountCodeTer>0)
                    stmt.setString(1, TorgAgentID);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    try {
                        Object[] bindArgs;
                        boolean rsRec = Var.dbHelper.ObjectExists(rs.getString("ROWGUID"));
                        if (!rsRec) {
                            sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Active)";
                            sqlgoods = sqlgoods + "values(?";
                            sqlgoods = sqlgoods + ",'CODETER'";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?,1)";
                            bindArgs = new Object[]{rs.getString("ROWGUID"), rs.getString("CODE"), rs.getString("TITLE")};
                        }else{
                            // An existing row is matched by Rowguid; its title and code are
                            // refreshed and it is marked active again.
                            sqlgoods = "Update Object set Active=1,Title=?";
                            sqlgoods = sqlgoods + ",Code=?";
                            sqlgoods = sqlgoods + " Where Rowguid=?";
                            bindArgs = new Object[]{rs.getString("TITLE"), rs.getString("CODE"), rs.getString("ROWGUID")};
                        }
                        Var.db.execSQL(sqlgoods, bindArgs);
                    } catch (Exception ee) {
                    }
                }
                rs.close();
                stmt.close();
                Var.con.close();
                // Removes local territories that the server no longer returned. This deletion runs
                // only if the whole loop got this far without an exception.
                sqlgoods = "Delete From Object where ClassID='CODETER' and Active=0 ";
                Var.db.execSQL(sqlgoods);
            } catch (Exception e) {
            }


            // Query Contragent -----------------------------------------------------------------------
            try {
                // Loads valid contragents with territory, address, phone, coordinates, debt and
                // agent code. The debt column Dolg is stored locally in Price_2.
                String query = "Select ClassID,Rowguid,Code,Title";
                query = query + " ,dbo.GetRvl(Rowguid,'TERID') TERID,dbo.GetRvlCode(Rowguid,'TERID') TerCode";
                query = query + " ,dbo.GetRvlTitle(1,Rowguid,'TERID') TERTitle";
                query = query + " ,dbo.GetMvl(Rowguid,'ADRESS') Adress";
                query = query + " ,dbo.GetMvl(Rowguid,'TELEFON') Telefon";

                query = query + " ,dbo.GetFvl(Rowguid,'LAT') LAT";
                query = query + " ,dbo.GetFvl(Rowguid,'LONG') LONG";
                query = query + " ,dbo.GetFvl(Rowguid,'ZOOM') ZOOM";

                // With DONTSENDCONTRAGENTSALDOTOAGENT set, the debt is sent as a constant 0
                // instead of being calculated.
                if (DONTSENDCONTRAGENTSALDOTOAGENT) {
                    query = query + ",Dolg=0";
                } else {
                    query = query + ",dbo.P_CntAccDate(0,Rowguid, dbo.TemaUnitID('A_62'),Null)  Dolg";
                }

                query = query + " ,dbo.GetRvlCode(Rowguid,'TORGAGENTCLIENT') TorgAgent";
                query = query + " from Object O where ClassID='CONTRAGENT'";
                query = query + " and dbo.DateValid(dbo.Date_Up(),ValidFrom,Validto)=1 ";
                // With SENDTORGAGENTCLIENT on and a known agent, only clients matching one of
                // three tests are kept: linked to the agent, in the agent's mask, or in today's
                // plan for the agent. All three placeholders receive the same TorgAgentID.
                if (SENDTORGAGENTCLIENT) {
                    if (!TorgAgentID.equals("")) {
                        query = query + " and (dbo.CntAgent(Rowguid)=?";
                        query = query + " or dbo.MskIDPart('CNTTORGAGENT',O.Rowguid, ?)=1";
                        query = query + " or exists(";
                        query = query +             "select * from PlanT where pDate=getdate()";
                        query = query +             " and CntID=O.Rowguid and MolID=?)" ;
                        query = query + ")";
                    }
                }

                Var.con = Var.mssql.Connect(context);
                PreparedStatement stmt = Var.con.prepareStatement(query);
                if (SENDTORGAGENTCLIENT && !TorgAgentID.equals("")) {
                    stmt.setString(1, TorgAgentID);
                    stmt.setString(2, TorgAgentID);
                    stmt.setString(3, TorgAgentID);
                }
                ResultSet rs = stmt.executeQuery();

                // Востанавливаем поле, которое означает, что контрагент существует, но не активен
                String sqlgoods = "Update Object set Active=0 where ClassID='CONTRAGENT' ";
                Var.db.execSQL(sqlgoods);

                while (rs.next()) {
                    boolean rsRec;
                    boolean codeRec = false;
                    try {
                        // The code lookup runs only for an unknown Rowguid. If the lookup itself
                        // throws, the row is skipped entirely.
                        rsRec = Var.dbHelper.ObjectExists(rs.getString("Rowguid"));
                        if (!rsRec)
                            codeRec = Var.dbHelper.ObjectExists("CONTRAGENT", rs.getString("Code"));
                    } catch (Exception ee) {
                        continue;
                    }
                    // Контрагент с тем же кодом, но другим Rowguid не изменяется
                    try {
                        // A known Rowguid is updated and reactivated. An unknown Rowguid whose
                        // code is already taken locally is left out. Only a fully new client is
                        // inserted.
                        if (rsRec) {
                            sqlgoods = "Update Object Set ";
                            sqlgoods = sqlgoods + " Active=1 , Code=?";
                            sqlgoods = sqlgoods + ",Title=?";
                            sqlgoods = sqlgoods + ",Price_2=?";
                            sqlgoods = sqlgoods + " Where Rowguid=?";
                            Var.db.execSQL(sqlgoods, new Object[]{rs.getString("Code"), rs.getString("Title"), sqlNumber(rs.getString("Dolg")), rs.getString("Rowguid")});
                        } else if (!codeRec) {
                            sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Price_2) ";
                            sqlgoods = sqlgoods + "values(?";
                            sqlgoods = sqlgoods + ",'CONTRAGENT'";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ")";
                            Var.db.execSQL(sqlgoods, new Object[]{rs.getString("Rowguid"), rs.getString("Code"), rs.getString("Title"), sqlNumber(rs.getString("Dolg"))});
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        // Address and phone are stored by Rowguid in their own try, so they are
                        // saved even for a client skipped by the code conflict above.
                        Var.dbHelper.SetMvl(rs.getString("Rowguid"), "ADRESS", rs.getString("Adress"));
                        Var.dbHelper.SetMvl(rs.getString("Rowguid"), "TELEFON", rs.getString("Telefon"));
                    } catch (Exception ee) {
                    }
                }
                rs.close();
                stmt.close();
                Var.con.close();
            } catch (Exception e) {
            }




            // Получаем План
            try {
                // Fetches the agent's plan rows from today through DATEADD(m,14) in T-SQL, that
                // is, fourteen months ahead. @Date_1 is written into the query as yyyyMMdd text,
                // while the agent id is bound as the parameter.
                String query = "Declare @MolID uniqueidentifier Set @MolID=?";
                query = query + " Declare @Date_1 DateTime Set @Date_1='"+Var.CurDate("yyyyMMdd")+"'";
                query = query + " Declare @Date_2 DateTime Set @Date_2=DateAdd(m,14,@Date_1)";
                query = query + " Select Rowguid,CntID,dbo.DateFMT(pDate,'YYYY-MM-DD') pDate,Val from PlanT where pDate>=@Date_1 and pDate<=@Date_2 and MolID=@MolID";
                Var.con = Var.mssql.Connect(context);
                PreparedStatement stmt = Var.con.prepareStatement(query);
                stmt.setString(1, TorgAgentID);
                ResultSet rs = stmt.executeQuery();

                // Удаляем план старше 60 дней
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date SysDate = dateFormat.parse(Var.CurDate("yyyy-MM-dd"));
                Calendar c = Calendar.getInstance();
                c.setTime(SysDate);
                c.add(Calendar.DAY_OF_YEAR, -60);
                SysDate = c.getTime();
                String DocDate = Var.DateToStr(SysDate, "yyyy-MM-dd");
                String sqlgoods = "Delete from PlanT where pDate<='" + DocDate + "'";
                Var.db.execSQL(sqlgoods);

                while (rs.next()) {
                    try {
                        // Existing plan rows are matched by client and date, not by Rowguid. A
                        // server row for a client and date that already exist only updates Val.
                        sqlgoods = "Select Rowguid from PlanT where CntID=? and pDate=?";
                        Cursor cursor  = Var.db.rawQuery(sqlgoods, new String[]{rs.getString("CNTID"), rs.getString("PDATE")});
                        cursor.moveToFirst();
                        if (cursor.getCount()>0) {
                            sqlgoods = "Update PlanT set Val=? where CntID=? and pDate=?";
                            Var.db.execSQL(sqlgoods, new Object[]{sqlNumber(rs.getString("VAL")), rs.getString("CNTID"), rs.getString("PDATE")});
                        }else {
                            sqlgoods = "Insert into PlanT (Rowguid,CntID,pDate,Val,MolID) ";
                            sqlgoods = sqlgoods + "values(?";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?";
                            // New plan rows get an empty MolID.
                            sqlgoods = sqlgoods + ",?,'')";
                            Var.db.execSQL(sqlgoods, new Object[]{rs.getString("ROWGUID"), rs.getString("CNTID"), rs.getString("PDATE"), sqlNumber(rs.getString("VAL"))});
                        }
                    }catch(Exception ee) {
                    }
                }
                rs.close();
                stmt.close();
                Var.con.close();
            } catch (Exception e) {
            }

            // Query Goods -----------------------------------------------------------------------
            try {
                // StockGoods is emptied before the server query. If that query fails, the table
                // stays empty until the next successful run.
                String sqlgoods = "Delete from StockGoods";
                Var.db.execSQL(sqlgoods);

                String query;
                // MOBILESALDO picks the goods source. 0: monthly balances from UnSaldo, only goods
                // with a positive total. 1: the agent's TorgPlan, only goods with plan plus fact
                // above 0. Any other value: every GOODS object with plan 0. Modes 1 and other can
                // be narrowed further to MOBILEGOODS items when GOODSMOBILE is set.
                if (MOBILESALDO==0){
                    query = " Declare @MolID uniqueidentifier Set @MolID=?";
                    query = query + " Declare @Date DateTime Set @Date=dbo.DateFirst('m',dbo.inttodate(dbo.DateToint(getdate())) )";
                    query = query + " Select * ";
                    query = query + " from (select ClassID='GOODS',Un_2_ID Rowguid,dbo.ObjectCode(Un_2_ID) Code, dbo.ObjectTitle(1,Un_2_ID) Title";
                    query = query + ",dbo.GetRvl(Un_2_ID,'GROUP') GroupID,dbo.GetRvlCode(Un_2_ID,'GROUP') GroupCode";
                    query = query + ",dbo.GetRvlTitle(1,Un_2_ID,'GROUP') GroupTitle";
                    query = query + ",dbo.GetRvl(Un_2_ID,'MEASURE') MsrID ";
                    query = query + ",dbo.GetRvlCode(Un_2_ID,'MEASURE') MsrCode";
                    query = query + ",dbo.GetRvlTitle(1,Un_2_ID,'MEASURE') MsrTitle";
                    query = query + ",isnull((Select Rate from VarDmn where MasterID=Un_2_ID and Flg_1=1 and Maska='GOODS_MEASURE'),1) MsrRate";
                    query = query + ",dbo.P_Price(?,null,null,Un_2_ID,null) Price";
                    query = query + ",dbo.GoodsPlan(@MolID,Un_2_ID,@Date,1) GOODSFACT";
                    query = query + ",sum(San_D_E) GOODSPLAN";
                    query = query + ",dbo.GetLvl(Un_2_ID,'DISABLESALE') DISABLESALE";
                    query = query + " from UnSaldo O where Date_Up=@Date ";
                    query = query + " and dbo.MskIDPart('STOCKLIST',dbo.VarID(),Un_1_ID)=1 and dbo.ClassID(Un_2_ID)='GOODS' ";
                    query = query + " Group by Un_2_ID) A";
                    query = query + " where GOODSPLAN>0";
                }else if (MOBILESALDO==1){
                    query = " Declare @MolID uniqueidentifier Set @MolID=?";
                    query = query + " Declare @Date DateTime Set @Date=dbo.DateFirst('m',dbo.inttodate(dbo.DateToint(getdate())) )";
                    query = query + " Select * ";
                    query = query + " from (select ClassID='GOODS',GoodsID Rowguid,dbo.ObjectCode(GoodsID) Code, dbo.ObjectTitle(1,GoodsID) Title ";
                    query = query + ",dbo.GetRvl(GoodsID,'GROUP') GroupID,dbo.GetRvlCode(GoodsID,'GROUP') GroupCode ";
                    query = query + ",dbo.GetRvlTitle(1,GoodsID,'GROUP') GroupTitle ";
                    query = query + ",dbo.GetRvl(GoodsID,'MEASURE') MsrID ";
                    query = query + ",dbo.GetRvlCode(GoodsID,'MEASURE') MsrCode";
                    query = query + ",dbo.GetRvlTitle(1,GoodsID,'MEASURE') MsrTitle ";
                    query = query + ",isnull((Select Rate from VarDmn where MasterID=GoodsID and Flg_1=1 and Maska='GOODS_MEASURE'),1) MsrRate ";
                    query = query + " ,dbo.P_Price(?,null,null,GoodsID,null) Price";
                    query = query + ",San GOODSPLAN ";
                    query = query + ",dbo.GoodsPlan(@MolID,GoodsID,@Date,1) GOODSFACT ";
                    query = query + ",dbo.GetLvl(GoodsID,'DISABLESALE') DISABLESALE";
                    query = query + " from TorgPlan where Date_Up=dbo.Date_Up() and MolID=@MolID) A ";
                    query = query + " where GOODSFACT+GOODSPLAN > 0 ";
                    if (GOODSMOBILE)
                        query = query + " and dbo.GetLvl(Rowguid,'MOBILEGOODS')=1 ";
                }else {
                    query = " Declare @MolID uniqueidentifier Set @MolID=?";
                    query = query + "  Declare @Date DateTime Set @Date=dbo.DateFirst('m',dbo.inttodate(dbo.DateToint(getdate())) )";
                    query = query + " Select * ";
                    query = query + " from (select ClassID,Rowguid,Code, Title";
                    query = query + " ,dbo.GetRvl(Rowguid,'GROUP') GroupID,dbo.GetRvlCode(Rowguid,'GROUP') GroupCode";
                    query = query + " ,dbo.GetRvlTitle(1,Rowguid,'GROUP') GroupTitle";
                    query = query + ",dbo.GetRvl(Rowguid,'MEASURE') MsrID ";
                    query = query + " ,dbo.GetRvlCode(Rowguid,'MEASURE') MsrCode";
                    query = query + " ,dbo.GetRvlTitle(1,Rowguid,'MEASURE') MsrTitle";
                    query = query + " ,isnull((Select Rate from VarDmn where MasterID=O.Rowguid and Flg_1=1 and Maska='GOODS_MEASURE'),1) MsrRate";
                    query = query + " ,dbo.P_Price(?,null,null,Rowguid,null) Price";
                    query = query + " ,dbo.GoodsPlan(@MolID,Rowguid,@Date,1) GOODSFACT";
                    query = query + " ,GOODSPLAN=0";
                    query = query + ",dbo.GetLvl(Rowguid,'DISABLESALE') DISABLESALE";
                    query = query + "  from Object O where ClassID='GOODS' ) A";

                    if (GOODSMOBILE){
                        query = query + " where dbo.GetLvl(Rowguid,'MOBILEGOODS')=1 ";
                    }
                }
                // Each variant has exactly two placeholders: @MolID gets the agent id, and the
                // first argument of P_Price gets the PRICEMOBILE price type.
                Var.con = Var.mssql.Connect(context);
                PreparedStatement stmt = Var.con.prepareStatement(query);
                stmt.setString(1, TorgAgentID);
                stmt.setString(2, PRICEMOBILE);
                ResultSet rs = stmt.executeQuery();

                // Востанавливаем поле, которое означает, что товар существует, но не активен
                sqlgoods = "Update Object set Active=0 where ClassID='GOODS' ";
                Var.db.execSQL(sqlgoods);

                while (rs.next()) {

                    // This lookup and the measure and group steps sit outside any per-row try. An
                    // exception there ends the whole goods stage, not just one row.
                    boolean rsRec = Var.dbHelper.ObjectExists(rs.getString("Rowguid"));
                    if (!rsRec) {
                        try {
                            sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Price_2) ";
                            sqlgoods = sqlgoods + "values(?";
                            sqlgoods = sqlgoods + ",'GOODS'";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ")";
                            Var.db.execSQL(sqlgoods, new Object[]{rs.getString("Rowguid"), rs.getString("Code"), rs.getString("Title"), sqlNumber(rs.getString("Price"))});
                        } catch (Exception ee) {
                        }
                    }else{
                        try {
                            sqlgoods = "Update Object set Code=?";
                            sqlgoods = sqlgoods + " , Title=?";
                            sqlgoods = sqlgoods + ", Price_2=?";
                            sqlgoods = sqlgoods + " where Rowguid=?";
                            Var.db.execSQL(sqlgoods, new Object[]{rs.getString("Code"), rs.getString("Title"), sqlNumber(rs.getString("Price")), rs.getString("Rowguid")});
                        } catch (Exception ee) {
                        }
                    }



                    // Добавляем еденицу измерения
                    rsRec = Var.dbHelper.ObjectExists(rs.getString("MsrID"));
                    if (!rsRec) {
                        try {
                            // Перед добавлением нужно удалить еденицу измерения с этим кодом
                            rsRec = Var.dbHelper.ObjectExists("MEASURE",rs.getString("MsrCode"));
                            if (rsRec){
                                sqlgoods = "Delete from Object where ClassID='MEASURE' and Code=?";
                                Var.db.execSQL(sqlgoods, new Object[]{rs.getString("MsrCode")});
                            }

                            sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                            sqlgoods = sqlgoods + "values(?";
                            sqlgoods = sqlgoods + ",'MEASURE'";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ",?";
                            sqlgoods = sqlgoods + ")";
                            Var.db.execSQL(sqlgoods, new Object[]{rs.getString("MsrID"), rs.getString("MsrCode"), rs.getString("MsrTitle")});

                            // MsrRate, which defaults to 1 on the server when no rate row exists,
                            // is stored as the measure's VOLUME.
                            Var.dbHelper.SetIvl(rs.getString("MsrID"),"VOLUME",rs.getInt("MsrRate"));
                        } catch (Exception ee) {
                        }
                    }
                    // The good's measure link and sale flag are refreshed on every run, even when
                    // the measure already existed.
                    Var.dbHelper.SetRvl(rs.getString("Rowguid"), "MEASURE", rs.getString("MsrID"));
                    Var.dbHelper.SetLvl(rs.getString("Rowguid"),"DISABLESALE", rs.getBoolean("DISABLESALE"));

                    // Goods without a group skip group creation. Creation follows the same rule as
                    // measures: a local group with the same code but a different Rowguid is
                    // replaced.
                    if (rs.getString("GroupID")!=null) {
                        rsRec = Var.dbHelper.ObjectExists(rs.getString("GroupID"));
                        if (!rsRec) {
                            // Перед добавлением нужно удалить группу с этим кодом
                            rsRec = Var.dbHelper.ObjectExists("GROUPGOODS",rs.getString("GroupCode"));
                            if (rsRec){
                                sqlgoods = "Delete from Object where ClassID='GROUPGOODS' and Code=?";
                                Var.db.execSQL(sqlgoods, new Object[]{rs.getString("GroupCode")});
                            }
                            try {
                                sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                                sqlgoods = sqlgoods + "values(?";
                                sqlgoods = sqlgoods + ",'GROUPGOODS'";
                                sqlgoods = sqlgoods + ",?";
                                sqlgoods = sqlgoods + ",?";
                                sqlgoods = sqlgoods + ")";
                                Var.db.execSQL(sqlgoods, new Object[]{rs.getString("GroupID"), rs.getString("GroupCode"), rs.getString("GroupTitle")});
                            } catch (Exception ee) {
                            }
                        }
                    }

                    try {
                        // Links the group, reactivates the good and adds its StockGoods row.
                        // Price, plan (San) and fact (Sales) are converted through sqlNumber, and
                        // DocDate is today's date written into the SQL text.
                        Var.dbHelper.SetGroup(rs.getString("Rowguid"), rs.getString("GROUPID"));
                        sqlgoods = "Update Object set Active=1 where Rowguid=?";
                        Var.db.execSQL(sqlgoods, new Object[]{rs.getString("Rowguid")});
                        sqlgoods = "";

                        sqlgoods = sqlgoods + "Insert into StockGoods (GoodsID,GoodsCode,GoodsTitle ";
                        sqlgoods = sqlgoods + ",MsrTitle,GroupTitle,DocDate,Price,San,Sales) ";
                        sqlgoods = sqlgoods + "values(?";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ",'" + Var.CurDate("yyyy-MM-dd") + "'";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ",?";
                        sqlgoods = sqlgoods + ")";
                        sqlgoods = sqlgoods + " ";
                        Var.db.execSQL(sqlgoods, new Object[]{rs.getString("Rowguid"), rs.getString("Code"), rs.getString("Title"),
                                rs.getString("MsrTitle"), rs.getString("GroupTitle"),
                                sqlNumber(rs.getString("Price")), sqlNumber(rs.getString("GoodsPlan")), sqlNumber(rs.getString("GoodsFact"))});
                    } catch (Exception ee) {
                    }
                }
                rs.close();
                stmt.close();
                Var.con.close();
            } catch (Exception e) {
            }
            return null;
        };

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            setfooter();
        }
    }

    // Числовое значение из строки сервера (допускается запятая как разделитель)
    private static Object sqlNumber(String value) {
        // Turns a server value into a Long or a Double so SQLite stores a number rather than text.
        // Null stays null. "15" becomes Long 15. "1234,50" becomes "1234.50", fails as a Long, and
        // becomes Double 1234.5. Text that fits neither throws NumberFormatException to the
        // caller's catch, which then skips that row.
        if (value == null) return null;
        String s = value.replace(",", ".");
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return Double.valueOf(s);
        }
    }

    // Функция, реализует отправку метода PUT
    InputStream ByPutMethod(String ServerURL) {
        // Sends an empty PUT request with 10 s connect and read timeouts and returns the response
        // body only for status 200. Any other status, or any exception, gives null, which
        // MakeNetworkCall reports as failure.
        InputStream DataInputStream = null;
        try {
            URL url = new URL(ServerURL);
            HttpURLConnection cc = (HttpURLConnection)url.openConnection();
            cc.setReadTimeout(10000);
            cc.setConnectTimeout(10000);
            cc.setRequestMethod("PUT");
            cc.setDoInput(true);
            // getResponseCode is the call that actually sends the request and waits for the
            // status.
            int response = cc.getResponseCode();
            if (response == 200){
                DataInputStream = cc.getInputStream();
            }
        }catch (Exception e){
        }
        return DataInputStream;
    }


    public void ShowBox( String message){
        // Long toast on this activity, used for the activation messages.
        android.widget.Toast toast = android.widget.Toast.makeText(context,message,android.widget.Toast.LENGTH_LONG);
        toast.show();
    }

    // Меню

    // Метод вызова меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is kept in menu_action. A new Timer then starts RefreshTask with this activity
        // every 3500 ms, the first run with no delay, each time the system builds the options
        // menu.
        menu_action = menu;
        // Creating a timer to launch an asynchronous task
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new RefreshTask(this), 0, 3500);
        return true;
    }

    // Метод обработки нажатий на меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the file item has its own handling; every item, including that one, is still passed
        // on to the superclass.
        int id = item.getItemId();

        if (id == R.id.btn_file) {
            // Loads received files into the local base, then refreshes the footer so the day's
            // totals include them.
            XML.XmltoBase(context);
            Toast toast = Toast.makeText(context, "Получены файлы", Toast.LENGTH_LONG);
            toast.show();
            setfooter();
        }
        return super.onOptionsItemSelected(item);
    }

    // Проверка на доступность записи во внешнее хранилище
    public boolean isExternalStorageWriteable(){
        // Writing needs the MEDIA_MOUNTED state; a read-only mount does not count.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)){
            return true;
        }
        return false;
    }

    // Проверка на доступность чтения из внешнего хранилища
    public boolean isExternalStorageReadable(){
        // Reading accepts a writable mount or a read-only one.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
            return true;
        }
        return false;
    }

    // Система выдачи разрешений
    private static final int REQUEST_PERMISSION_WRITE = 1001;

    // Метод запроса разрешений
    private boolean checkPermissions() {
        // Returns true only when storage is mounted writable and write permission is already
        // granted. A missing permission starts the prompt and returns false, and VarInstall then
        // runs from onRequestPermissionsResult. Unmounted storage shows a toast and returns false,
        // so VarInstall does not run during this launch.
        if( isExternalStorageReadable() &&  isExternalStorageWriteable()) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE);
                return false;
            }
            return true;
        } else {
            Toast.makeText(this, "Внешнее хранилище не доступно", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // Метод проверки разрешений
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A refusal of either prompt finishes the
        // activity.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                Toast.makeText(this, "GPS включен.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Необходимо дать разрешение.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Every request code other than REQUEST_LOCATION is treated as the storage prompt, and
            // a grant finishes the setup that onCreate skipped.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Разрешения получены.", Toast.LENGTH_SHORT).show();
                VarInstall();
            } else {
                Toast.makeText(this, "Необходимо дать разрешение.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    // ----------------------
    // Google диска
    // ----------------------

    private static final int REQUEST_CODE_SIGN_IN = 1;
    /**
     * Request codes 1, 2 and 3 are distinct so the switch in onActivityResult can route each
     * reply.
     */
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;
    private static final int REQUEST_CODE_SCAN = 3;

    // счет авторизации
    private void requestSignIn() {
        // Does nothing unless Drive mode is on. The sign-in asks for email plus both the full
        // Drive scope and the file-only Drive scope.
        if (Var.isGoogleDrive) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            final GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .requestScopes(new Scope(DriveScopes.DRIVE))
                    .build();

            // The client is kept in Var.client, and its sign-in intent reply is handled under
            // REQUEST_CODE_SIGN_IN.
            Var.client = GoogleSignIn.getClient(this, signInOptions);

            // The result of the sign-in Intent is handled in onActivityResult.
            startActivityForResult(Var.client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    private void requestSignOutn() {
    }

    // Обработчик входа в Google
    private void handleSignInResult(Intent result) {
        // On success, builds a Drive service for the chosen account with the full Drive scope and
        // stores a DriveServiceHelper in Var. It then starts two folder lookups whose ids later
        // Drive exchanges use. Each step runs in an asynchronous listener, so the ids are not
        // ready when this method returns.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    // Use the authenticated account to sign in to the Drive service.
                    Toast.makeText(context, googleAccount.getEmail(), Toast.LENGTH_LONG).show();
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("MarsAgent Google диск")
                                    .build();

                    Var.mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    // Получаем идентификаторы папок
                    if (Var.mDriveServiceHelper != null) {
                        // Получаем папку HomeFolderID
                        Task<FileList> folder = Var.mDriveServiceHelper.queryFolderID(Var.dbHelper.GetMvl("", "BASENAME"));
                        folder
                            .addOnSuccessListener(filelist -> {
                                // If several folders match, the one listed last wins. If none
                                // match, the stored id and Var.HomeFolderID keep their earlier
                                // values.
                                for (com.google.api.services.drive.model.File file : filelist.getFiles()) {
                                    Var.dbHelper.SetMvl(Var.VarID(), "HOMEFOLDERID", file.getId());
                                    Var.HomeFolderID = file.getId();
                                }
                            })
                            .addOnFailureListener(exception -> Log.e(TAG, "Unable to query files.", exception));

                        // Получаем папку ServerFolderID
                        folder = Var.mDriveServiceHelper.queryFolderID(Var.dbHelper.GetMvl("", "SERVERBASE"));
                        folder
                            .addOnSuccessListener(filelist -> {
                                for (com.google.api.services.drive.model.File file : filelist.getFiles()) {
                                    Var.dbHelper.SetMvl(Var.VarID(), "SERVERFOLDERID", file.getId());
                                    Var.ServerFolderID = file.getId();
                                }
                            })
                            .addOnFailureListener(exception -> Log.e(TAG, "Unable to query files.", exception));
                    }
                })
                .addOnFailureListener(exception -> Toast.makeText(this, "Не удалось подключится к Google диску", Toast.LENGTH_SHORT).show());
    }


    // Обработчик выбора open, scan
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Routes each activity reply by its request code. Sign-in needs RESULT_OK and data, scan
        // needs RESULT_OK, and other codes fall through to the superclass call at the end.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                } else {
                    Toast.makeText(this, "Не удалось подключится к Google диску", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_CODE_OPEN_DOCUMENT:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                }
                break;

            case REQUEST_CODE_SCAN:
                if(resultCode == RESULT_OK){
                    // A missing SCAN_RESULT extra is treated as a cancelled scan.
                    String contents = resultData.getStringExtra("SCAN_RESULT");
                    if (contents == null) {
                        Toast.makeText(this, "Сканирование отменено", Toast.LENGTH_LONG).show();
                    } else {
                        LayoutInflater li = LayoutInflater.from(context);
                        final View dlgL = li .inflate(R.layout.scanner_text, null);

                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setView(dlgL);
                        final TextView c_text = (TextView) dlgL.findViewById(R.id.c_scanner);
                        c_text.setText(contents);

                        if (contents.contains("http://"))
                            ad.setPositiveButton("Открыть сайт", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Код для открытия интернета
                                    Intent Intents = new Intent(Intent.ACTION_VIEW, Uri.parse(contents));
                                    startActivity(Intents);
                                }
                            });
                        else {
                            ad.setPositiveButton("Поиск в Google", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Код для открытия интернета в google
                                    Intent Intents1 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.google.com/#q="+contents));
                                    startActivity(Intents1);
                                }
                            });
                            // Text without spaces that matches a local GOODS code also gets a
                            // button that opens that good's card. For example, a scanned barcode
                            // equal to a stored goods code shows search, open card and exit.
                            if (!contents.contains(" ")) {
                                if (Var.dbHelper.ObjectExists("GOODS", contents)) {
                                    ad.setNeutralButton("Открыть карточку", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            String goodsid = Var.dbHelper.ObjectID("GOODS", contents);
                                            Intent intent = new Intent(ACTIONCARDGOODS);
                                            intent.putExtra("goodsid", goodsid);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                        }
                        ad.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        ad.setCancelable(false);
                        AlertDialog dlg = ad.create();
                        dlg.show();
                        Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    /**
     * Sends the activation request off the UI thread behind a progress dialog. The device counts
     * as activated only if the server's reply equals deviceId exactly.
     */
    private class MakeNetworkCall extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        boolean running;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            progressDialog = ProgressDialog.show(context,"Активация программы", "Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);
        };

        @Override
        protected String doInBackground(String... arg) {

            String httpRes;
            // Only arg[0], the full activation URL, is used.
            String URL = arg[0];

            // A null stream, from a non-200 status or an error, becomes a fixed message that can
            // never equal deviceId, so it always leads to the failure branch.
            InputStream is = ByPutMethod(URL);
            if (is != null)
                httpRes = Var.ConvertStreamToString(is);
            else
                httpRes = "Что-то пошло не так";
            return httpRes;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();


            // A match stores deviceId as RUGSAT, which stops the license prompt on later launches.
            // Any other reply shows a message and finishes the activity.
            if (deviceId.equals(result)) {
                Var.dbHelper.SetMvl("", "RUGSAT", deviceId);
                ShowBox("Программа активирована");
            }else{
                ShowBox("Программа не активирована");
                finish();
            }
        }

    }

}
