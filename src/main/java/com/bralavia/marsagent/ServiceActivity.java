/*
 * Settings screen that shows connection values held in Var and options stored through Var.dbHelper
 * (GetMvl/GetLvl for text and boolean keys). Most fields and checkboxes save each change at once
 * through a TextWatcher or checked-change listener, so they have no separate save step. The four
 * server fields are the exception and are saved only by the connection-test button. Button
 * handlers wipe local table data or product photos after a confirmation dialog, sign in to Google
 * Drive and look up folder ids by the stored BASENAME and SERVERBASE names, deactivate the
 * license, and rebuild the local database. Network and file work runs in two AsyncTask inner
 * classes whose onPostExecute can call finish(), and TaskNewBase also schedules a relaunch of this
 * screen through AlarmManager.
 */
package com.bralavia.marsagent;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.util.Collections;

public class ServiceActivity extends AppCompatActivity {

    /**
     * Reference to this activity, kept so anonymous listeners and the inner AsyncTasks can use it
     * as the Context for toasts, dialogs and the relaunch intent.
     */
    final Context context = this;
    /**
     * The two data-source checkboxes are fields rather than locals because each one's listener
     * must uncheck the other.
     */
    CheckBox ch_WiFi, ch_Google;
    Integer typedoc;
    Integer aItem;
    /**
     * Passed to startActivityForResult and matched in onActivityResult to pick out the Google
     * sign-in result from other results.
     */
    private static final int REQUEST_CODE_SIGN_IN = 501;
    private static final String TAG = "ServiceActivity";

    /**
     * c_torgagent is display only and has no listener, while the three EditTexts below save their
     * text to storage on every change.
     */
    private TextView c_torgagent;
    private EditText c_basename;
    private EditText c_serverbasename;
    private EditText c_torgagentpsw;
    Button btnlogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        setTitle("Настройка");
        // These four server fields are filled from the in-memory Var values, not from storage, and
        // are saved only when onBtn_LoginCkick runs.
        EditText C_Txt = findViewById(R.id.c_server);
        C_Txt.setText(Var.server);
        C_Txt = findViewById(R.id.c_base);
        C_Txt.setText(Var.dbname);
        C_Txt = findViewById(R.id.c_userid);
        C_Txt.setText(Var.user);
        C_Txt = findViewById(R.id.c_psw);
        C_Txt.setText(Var.psw);
        TextView c_cntprefix = findViewById(R.id.c_cntprefix);
        // PREFIXCONTRAGENT and TORGAGENTTITLE are read with Var.VarID() as the first argument,
        // while the editable keys below pass an empty first argument; any change must keep the
        // same pair for reads and writes.
        c_cntprefix.setText(Var.dbHelper.GetMvl(Var.VarID(),"PREFIXCONTRAGENT"));

        c_basename = findViewById(R.id.c_basename);
        c_basename.setText(Var.dbHelper.GetMvl("","BASENAME"));
        // The watcher is attached after setText, so loading the saved value does not trigger a
        // write back to storage.
        c_basename.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is saved after every keystroke, so partial input such as
                // "Ba" stays stored if the user stops typing there.
                String txt = s.toString();
                Var.dbHelper.SetMvl("","BASENAME",txt);
            }
        });
        c_serverbasename = findViewById(R.id.c_serverbasename);
        c_serverbasename.setText(Var.dbHelper.GetMvl("","SERVERBASE"));
        c_serverbasename.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // SERVERBASE is later used by handleSignInResult as the name of the Drive folder
                // to look up.
                Var.dbHelper.SetMvl("","SERVERBASE",s.toString());
            }
        });

        c_torgagent = findViewById(R.id.c_torgagent);
        // Read once for display; nothing on this screen writes TORGAGENTTITLE.
        c_torgagent.setText(Var.dbHelper.GetMvl(Var.VarID(),"TORGAGENTTITLE"));

        c_torgagentpsw = findViewById(R.id.c_torgagentpsw);
        c_torgagentpsw.setText(Var.dbHelper.GetMvl("","MOLPSW"));
        c_torgagentpsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                Var.dbHelper.SetMvl("","MOLPSW",txt);
            }
        });

        ch_WiFi = (CheckBox) findViewById(R.id.ch_WiFi);
        ch_Google = (CheckBox) findViewById(R.id.ch_Google);

        // The stored state is restored before the listeners are attached, so nothing is written
        // back. If both TYPEBASE and GOOGLEDRIVE are stored as true, only WiFi is checked, because
        // the else branch is skipped.
        if (Var.dbHelper.GetLvl("","TYPEBASE")) {
            ch_WiFi.setChecked(true);
        } else
            if (Var.dbHelper.GetLvl("", "GOOGLEDRIVE")) {
                ch_Google.setChecked(true);
            }
        // Checking WiFi unchecks Google, which fires the Google listener with false and stores
        // GOOGLEDRIVE=false and Var.isGoogleDrive=false. Unchecking WiFi leaves Google alone, so
        // both boxes may end up off.
        ch_WiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Var.dbHelper.SetLvl("", "TYPEBASE", isChecked);
                if (isChecked) {
                    ch_Google.setChecked(false);
                }
            }
        });
        // Checking Google unchecks WiFi, whose listener stores TYPEBASE=false, and then
        // TYPEBASE=false is written again directly. Var.isGoogleDrive is kept in step with the
        // stored GOOGLEDRIVE flag on every change.
        ch_Google.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Var.dbHelper.SetLvl("", "GOOGLEDRIVE", isChecked);
                Var.isGoogleDrive = isChecked;
                if (isChecked) {
                    ch_WiFi.setChecked(false);
                    Var.dbHelper.SetLvl("", "TYPEBASE", false);
                }
            }
        });

        // For these four boxes the listener is attached before setChecked. Restoring a stored true
        // therefore writes true back, and a stored false writes nothing, because CompoundButton
        // notifies only when the state actually changes.
        CheckBox ch_send = (CheckBox) findViewById(R.id.ch_Send);
        ch_send.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Var.dbHelper.SetLvl("","ISSENDDOC",isChecked);
            }
        });
        ch_send.setChecked(Var.dbHelper.GetLvl("","ISSENDDOC"));

        CheckBox ch_Location = (CheckBox) findViewById(R.id.ch_Location);
        ch_Location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box stores NOTSENDLOCATION as true.
                Var.dbHelper.SetLvl("","NOTSENDLOCATION",isChecked);
            }
        });
        ch_Location.setChecked(Var.dbHelper.GetLvl("","NOTSENDLOCATION"));

        CheckBox ch_zakaz = (CheckBox) findViewById(R.id.ch_zakaz);
        ch_zakaz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Var.dbHelper.SetLvl("","SHOWZAKAZ",isChecked);
            }
        });
        ch_zakaz.setChecked(Var.dbHelper.GetLvl("","SHOWZAKAZ"));

        CheckBox ch_grafic = (CheckBox) findViewById(R.id.ch_grafic);
        ch_grafic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Var.dbHelper.SetLvl("","SHOWGRAFIC",isChecked);
            }
        });
        ch_grafic.setChecked(Var.dbHelper.GetLvl("","SHOWGRAFIC"));

        // Keeps the soft keyboard hidden when the screen opens, even though it contains several
        // EditTexts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Each server field is written both under a Var.VarID() key in storage and into Var before the
     * test connection. The new values therefore stay saved whether the test succeeds or fails.
     */
    public void onBtn_LoginCkick(View view) {
        EditText C_Txt = findViewById(R.id.c_server);
        Var.dbHelper.SetMvl(Var.VarID(),"HOSTNAME", C_Txt.getText().toString());
        Var.server = C_Txt.getText().toString();
        C_Txt = findViewById(R.id.c_base);
        Var.dbHelper.SetMvl(Var.VarID(),"HOSTBASENAME", C_Txt.getText().toString());
        Var.dbname = C_Txt.getText().toString();
        C_Txt = findViewById(R.id.c_userid);
        Var.dbHelper.SetMvl(Var.VarID(),"LOGIN", C_Txt.getText().toString());
        Var.user = C_Txt.getText().toString();
        C_Txt = findViewById(R.id.c_psw);
        Var.dbHelper.SetMvl(Var.VarID(),"PSW", C_Txt.getText().toString());
        Var.psw = C_Txt.getText().toString();

        new MsSql();
        // A null connection is the failure signal here. A connection that is opened is closed
        // straight away, and an exception from close() is shown as a short toast with its message.
        Connection con = Var.mssql.Connect(context);
        try {
            if (con==null) {
                Toast.makeText(context, "Нет подключение к серверу", Toast.LENGTH_LONG).show();
            } else {
                con.close();
                Toast.makeText(context, "Подключение прошла успешно", Toast.LENGTH_LONG).show();

            }
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After confirmation, clears Docheader and StockGoods, plus the Object rows whose ClassID is
     * GROUPGOODS, GOODS, CODETER or CONTRAGENT. Object rows of any other class are left in place.
     */
    public void onBtn_Delete (View view) {
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(context);
        ad.setTitle("Удаление");
        ad.setMessage("Вы уверены что хотите удалить все данные из базы?");
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

                // Each DELETE runs as its own execSQL call outside a transaction. An exception
                // partway through leaves the earlier tables already emptied and skips the toast.
                String sql = "Delete From Docheader ";
                Var.db.execSQL(sql);
                sql = "Delete From StockGoods";
                Var.db.execSQL(sql);
                sql = "Delete From Object where ClassID='GROUPGOODS'";
                Var.db.execSQL(sql);
                sql = "Delete From Object where ClassID='GOODS'";
                Var.db.execSQL(sql);
                Var.db.execSQL(sql);
                sql = "Delete From Object where ClassID='CODETER'";
                Var.db.execSQL(sql);
                sql = "Delete From Object where ClassID='CONTRAGENT'";
                Var.db.execSQL(sql);

                Toast.makeText(context, " Все данные удалены из базы.", Toast.LENGTH_LONG).show();

            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        // Cancelling with back or an outside touch shows the "nothing chosen" toast, while the
        // negative button only closes the dialog.
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, "Вы ничего не выбрали",
                        Toast.LENGTH_LONG).show();
            }
        });
        AlertDialog dlg = ad.create();
        dlg.show();
        // The title and button colors are set after show(), because AlertDialog.getButton returns
        // the buttons only once the dialog has been shown.
        Var.AlertDialogTitlecolor(dlg,getResources().getColor(android.R.color.holo_red_dark));
        // Получаем кнопку
        Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
    }

    /**
     * Var.client must already hold a sign-in client here. The method signs out first and starts a
     * new sign-in only after sign-out completes, so the account chooser is offered again instead
     * of the last account being reused.
     */
    public void onBtn_Google(View view) {
        Var.client.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        requestSignIn();
                    }
                });
    }

    /**
     * Starts a sign-in activity using {@link #REQUEST_CODE_SIGN_IN}.
     */
    private void requestSignIn() {
        // Requests email plus both the full Drive and Drive-file scopes. The new client replaces
        // Var.client, so the next press of this button signs out of this client.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE))
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        Var.client = GoogleSignIn.getClient(this, signInOptions);
        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(Var.client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only REQUEST_CODE_SIGN_IN is handled. A cancelled chooser or null data shows a failure
        // toast, and every result is still passed to super.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleSignInResult(data);
                } else
                    Toast.makeText(this,"Не удалось подключится к Google диску",Toast.LENGTH_SHORT).show();

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(Intent result) {
        // On success this shows the account email, then builds a Drive service whose credential is
        // limited to the DRIVE_FILE scope. It stores a DriveServiceHelper in Var and starts two
        // independent folder queries.
        Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(result);
        signedInAccountFromIntent
                .addOnSuccessListener(googleAccount -> {
                    Toast.makeText(context,googleAccount.getEmail(),Toast.LENGTH_LONG).show();

                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("MarsAgent Google диск")
                                    .build();
                    Var.mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    if (Var.mDriveServiceHelper != null) {
                        // Runs asynchronously with the stored BASENAME as the folder name. If
                        // several files match, the loop leaves the last one's id in HOMEFOLDERID
                        // and Var.HomeFolderID; if none match, the old values are kept.
                        Task<FileList> filelistHF = Var.mDriveServiceHelper.queryFolderID(Var.dbHelper.GetMvl("","BASENAME"));
                        filelistHF
                                .addOnSuccessListener(fileList -> {
                                    for (File file : fileList.getFiles()) {
                                        Var.dbHelper.SetMvl(Var.VarID(),"HOMEFOLDERID",file.getId());
                                        Var.HomeFolderID = file.getId();
                                    }
                                })
                                .addOnFailureListener(exception -> Log.e(TAG, "Unable to query files.", exception));
                        // Same lookup for SERVERBASE, filling SERVERFOLDERID and
                        // Var.ServerFolderID. The two queries do not depend on each other and may
                        // finish in either order.
                        Task<FileList> filelistSF = Var.mDriveServiceHelper.queryFolderID(Var.dbHelper.GetMvl("","SERVERBASE"));
                        filelistSF
                                .addOnSuccessListener(fileList -> {
                                    for (File file : fileList.getFiles()) {
                                        Var.dbHelper.SetMvl(Var.VarID(),"SERVERFOLDERID",file.getId());
                                        Var.ServerFolderID = file.getId();
                                    }
                                })
                                .addOnFailureListener(exception -> Log.e(TAG, "Unable to query files.", exception));
                    }
                })
                .addOnFailureListener(exception -> Toast.makeText(this,"Не удалось подключится к Google диску",Toast.LENGTH_SHORT).show());
    }

    /**
     * After confirmation, deletes the plain files directly inside Var.GetMainPath()+"/Pictures".
     * Subfolders and their contents are kept.
     */
    public void onBtn_Del_Fono (View view) {
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(context);
        ad.setTitle("Удаление");
        ad.setMessage("Вы уверены что хотите удалить все фото товаров?");
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

                // удалить фотки по пути
                String path = Var.GetMainPath() + "/Pictures";
                java.io.File rootFolder = new java.io.File(path);
                java.io.File[] filesArray = rootFolder.listFiles();
                // listFiles returns null when the folder is missing or cannot be read. In that
                // case nothing is deleted but the success toast still appears, and the result of
                // each delete call is not checked.
                if (filesArray != null) {
                    for (java.io.File f : filesArray) {
                        if (f.isFile())
                            f.delete(); // удаляем файл
                    }
                }
                Toast.makeText(context, " Все ото товаров удалены.", Toast.LENGTH_LONG).show();

            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, "Вы ничего не выбрали",
                        Toast.LENGTH_LONG).show();
            }
        });
        AlertDialog dlg = ad.create();
        dlg.show();
        Var.AlertDialogTitlecolor(dlg,getResources().getColor(android.R.color.holo_red_dark));
        // Получаем кнопку
        Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
    }

    /**
     * After confirmation starts TaskNewBase, which deletes and recreates the local database file
     * and then relaunches this screen.
     */
    public void onBtn_newbase (View view) {

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(context);
        ad.setMessage("Вы уверены что хотите обновить базу данных?");
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                TaskNewBase NewBase = new TaskNewBase();
                NewBase.execute();
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.setCancelable(true);
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(context, "Вы ничего не выбрали",
                        Toast.LENGTH_LONG).show();
            }
        });
        AlertDialog dlg = ad.create();
        dlg.show();
        Var.AlertDialogTitlecolor(dlg,getResources().getColor(android.R.color.holo_red_dark));
        // Получаем кнопку
        Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
    }

    /**
     * Opens the license dialog filled with the stored ACHAR key and DEVICETITLE. The positive
     * button chooses a path from the text in the key field at the moment it is pressed.
     */
    public void onBtn_Deactive(View view) {
        View dlgL = LayoutInflater.from(context).inflate(R.layout.dlg_license, null);
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setView(dlgL);

        TextView dlg_title = dlgL.findViewById(R.id.dlg_title);
        dlg_title.setText("Деактивация программы");
        final EditText c_license = dlgL.findViewById(R.id.с_license);
        c_license.setText(Var.dbHelper.GetMvl("","ACHAR"));
        final EditText c_comment = dlgL.findViewById(R.id.c_comment);
        c_comment.setText(Var.dbHelper.GetMvl("","DEVICETITLE"));


        ad.setPositiveButton("Деактивировать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String LL = c_license.getText().toString();
                // Keys that start with "G" go to the activation service. The URL carries the typed
                // key and this device's ANDROID_ID and is sent as a PUT by MakeNetworkCall, whose
                // onPostExecute decides whether to clear RUGSAT.
                if (LL.startsWith("G")) {

                    String HTTP = "https://activation.example/api/v1/activations/clear_serial_number";
                    HTTP += "?token=YOUR_API_TOKEN";
                    HTTP += "&activation_key=" + c_license.getText().toString();
                    HTTP += "&serial_number=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    MakeNetworkCall myCall = new MakeNetworkCall();
                    myCall.execute(HTTP, "Put");
                    dialog.cancel();
                } else if (LL.equals("YOUR_MASTER_CODE")) {
                    Var.dbHelper.SetMvl("", "RUGSAT", "");
                    Toast.makeText(context, "Программа деактивирована.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        ad.setCancelable(true);
        AlertDialog dlg = ad.create();
        dlg.show();
        // Получаем кнопку
        Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
    }

    /**
     * Sends a PUT with 5-second connect and read timeouts and returns the response body stream
     * only for status 200. Any other status or an exception yields null, which MakeNetworkCall
     * turns into its fixed error text.
     */
    InputStream ByPutMethod(String ServerURL) {
        InputStream DataInputStream = null;
        try {
            URL url = new URL(ServerURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("PUT");
            connection.setDoInput(true);
            if (connection.getResponseCode() == 200) {
                DataInputStream = connection.getInputStream();
            }
        } catch (Exception e) {
            // Runs in doInBackground, where a toast cannot be shown; onPostExecute reports it.
            Log.e("ServiceActivity", String.valueOf(e.getMessage()));
        }
        return DataInputStream;
    }

    /**
     * Connects, writes the fixed PostParam body, then returns the body stream for status 200 and
     * null otherwise.
     */
    InputStream ByPostMethod(String ServerURL) {
        InputStream DataInputStream = null;
        try {
            String PostParam = "first_name=android&amp;last_name=pala";
            URL url = new URL(ServerURL);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.connect();
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(PostParam);
            dos.flush();
            dos.close();
            if (connection.getResponseCode() == 200) {
                DataInputStream = connection.getInputStream();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return DataInputStream;
    }

    /**
     * GET with 10-second timeouts. Exceptions are swallowed, so a failure shows up only as a null
     * return.
     */
    InputStream ByGetMethod(String ServerURL) {
        InputStream DataInputStream = null;
        try {
            URL url = new URL(ServerURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            if (connection.getResponseCode() == 200) {

                DataInputStream = connection.getInputStream();
            }
        } catch (Exception e) {
        }
        return DataInputStream;
    }

    /**
     * Runs one HTTP call off the main thread. The arguments are the URL and a method name: "Post",
     * "Put", or anything else for GET. A progress dialog, which an outside touch cannot close,
     * stays up until onPostExecute.
     */
    private class MakeNetworkCall extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        boolean running;
        @Override
        protected String doInBackground(String... arg) {
            String res;
            InputStream is = null;
            String URL = arg[0];
            if (arg[1].equals("Post")) {
                is = ByPostMethod(URL);
            } else if (arg[1].equals("Put")) {
                is = ByPutMethod(URL);
            } else {
                is = ByGetMethod(URL);
            }
            // A null stream (non-200 status or an error) becomes a fixed message, which
            // onPostExecute then shows after the failure prefix.
            if (is != null) {
                res = Var.ConvertStreamToString(is);
            } else {
                res = "Что-то пошло не так";
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            progressDialog = ProgressDialog.show(context,
                    "Диактивация программы",
                    "Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Two exact matches count as deactivated: a response equal to this device's
            // ANDROID_ID, or the text "serial number or activation key wrong". Both clear RUGSAT
            // and close the screen. "no activation key found" gets its own message, and any other
            // text is appended to the failure toast.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId.equals(result)) {
                Var.dbHelper.SetMvl("", "RUGSAT", "");
                Toast.makeText(context, "Программа деактивирована.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (result.equals("serial number or activation key wrong")) {
                    Var.dbHelper.SetMvl("", "RUGSAT", "");
                    Toast.makeText(context, "Программа деактивирована.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (result.equals("no activation key found")) {
                        Toast.makeText(context, "Программу не удалось деактивировать. Не правильный ключ активации", Toast.LENGTH_LONG).show();
                    } else{
                    Toast.makeText(context, "Программу не удалось деактивировать. " + result, Toast.LENGTH_LONG).show();
                }

                }

            }

        }
    }

    /**
     * The work is split across threads. onPreExecute reads ACHAR and RUGSAT and closes Var.db on
     * the main thread, and doInBackground deletes the database file. onPostExecute then recreates
     * and reopens the database, restores the saved values and schedules a relaunch.
     */
    class TaskNewBase extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        String Achar, Rugsat;
        boolean running;

        @Override
        protected Void doInBackground(Void... params) {
            // The result of delete is not checked, so onPostExecute runs the same steps whether or
            // not a file was removed.
            String filename = Environment.getExternalStorageDirectory()+"/MarsAgent/marsbase.s3db";
            java.io.File myFile = new java.io.File(filename);
            myFile.delete();
            return null;
        }
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            // Both values are read before Var.db is closed, because the database cannot be used
            // after close and the file is gone after doInBackground.
            Achar = Var.dbHelper.GetMvl("", "ACHAR");
            Rugsat = Var.dbHelper.GetMvl("", "RUGSAT");
            Var.db.close();
            progressDialog = ProgressDialog.show(context,
                    "Обновление базы данных",
                    "Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A new DatabaseHelper replaces Var.dbHelper so that later calls reach the new file.
            // create_db runs before open, and Var.db is reassigned to the newly opened database.
            Var.dbHelper = new DatabaseHelper(context);
            Var.dbHelper.create_db();
            Var.db = Var.dbHelper.open();
            // Only the two license keys and the four server settings are carried over. Other keys,
            // such as BASENAME, SERVERBASE, MOLPSW and the checkbox flags, start from whatever the
            // new database holds.
            Var.dbHelper.SetMvl("", "ACHAR", Achar);
            Var.dbHelper.SetMvl("", "RUGSAT", Rugsat);
            // The server settings carry over from Var, which still holds the values from before
            // the reset.
            Var.dbHelper.SetMvl("", "HOSTNAME", Var.server);
            Var.dbHelper.SetMvl("", "HOSTBASENAME", Var.dbname);
            Var.dbHelper.SetMvl("", "LOGIN", Var.user);
            Var.dbHelper.SetMvl("", "PSW", Var.psw);

            Intent mStartActivity = new Intent(context, ServiceActivity.class);
            // FLAG_CANCEL_CURRENT replaces any pending intent with this request code, so repeated
            // resets leave one relaunch. The RTC alarm fires about 100 ms later and reopens this
            // screen after finish() closes the current one.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            Toast.makeText(context, "Обновление завершено.", Toast.LENGTH_LONG).show();

            // finish() only schedules teardown and returns, so the progress dialog is still
            // dismissed on the next line.
            finish();
            progressDialog.dismiss();
        }

    }

}
