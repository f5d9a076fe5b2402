/*
 * Handles a dialog button press by sending a balance request to Google Drive: it builds the
 * request XML, names it after the BASENAME setting with the suffix "_Query_13.xml", and uploads it
 * only if no file of that name already exists there. Every outcome is reported by a long toast on
 * the activity's context.
 */
package com.bralavia.marsagent;

import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;

class QuerySaldoClickListener implements DialogInterface.OnClickListener{
    final MainActivity activity;
    QuerySaldoClickListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String query = XML.QueryToForSaldo();
        String filename = Var.dbHelper.GetMvl("", "BASENAME") + "_Query_13.xml";
        // Without a Drive helper no request is attempted and the user is told there is no server
        // connection.
        if (Var.mDriveServiceHelper!=null){
            Var.mDriveServiceHelper.isHasFile(filename)
                    .addOnSuccessListener(ishas -> {
                        // A file of the same name already on Drive stops a second upload, and the
                        // user is told the request was sent before.
                        if (!ishas){
                            // Uploads as plain text into the folder whose ID is stored in the
                            // SERVERFOLDERID setting.
                            Var.mDriveServiceHelper.uploadFile(filename,query, "text/plain",
                                    Var.dbHelper.GetMvl(Var.VarID(), "SERVERFOLDERID"))
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Toast.makeText(activity.context,
                                                    "Запрос на получение остатков отправлен на сервер", Toast.LENGTH_LONG).show();
                                        }
                                    })
                                    .addOnFailureListener(exception -> Toast.makeText(activity.context, "Не удалось отправить запрос на сервер", Toast.LENGTH_LONG).show());
                        }else {
                            Toast.makeText(activity.context, "Запрос ранее уже был отправлен.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnFailureListener(exception -> Toast.makeText(activity.context, "Не удалось отправить запрос на сервер", Toast.LENGTH_LONG).show());
        } else
            Toast.makeText(activity.context, "Нет связи с серверов", Toast.LENGTH_LONG).show();

    }
}
