/*
 * Shows a modal dialog for entering a new counterparty with four fields (code, name, address and
 * phone) and, on save, writes them to the database under the given row id. The field descriptors
 * are maps in one list: EnterAdapter renders them as rows, and the save handler walks them to read
 * each row's EditText by position. Code and name go into the Object table with class CONTRAGENT,
 * while address and phone go through Var.dbHelper.SetMvl. The method returns true as soon as the
 * dialog is shown, before the user presses anything.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CNO{

    public static boolean NewCnt(Context cxt,String cntID){

        // Final copies let the anonymous click listeners below capture the id and context.
        final String CntID=cntID;
        final Context context =cxt;
        // List order fixes row order in the list view, because the save handler treats row i of
        // mList as entry i of this list.
        final List<Map<String, String>> data=new ArrayList<>();
        Map<String, String> datanum=new HashMap<>();
        datanum.put("Type","0");
        datanum.put("Fieldname","Code");
        datanum.put("Title","Код");
        datanum.put("Value","");
        data.add(datanum);

        datanum=new HashMap<>();
        datanum.put("Type","0");
        datanum.put("Fieldname","Title");
        datanum.put("Title","Наименование");
        datanum.put("Value","");
        data.add(datanum);

        datanum=new HashMap<>();
        datanum.put("Type","0");
        datanum.put("Fieldname","Adress");
        datanum.put("Title","Адрес");
        datanum.put("Value","");
        data.add(datanum);

        datanum=new HashMap<>();
        datanum.put("Type","2");
        datanum.put("Fieldname","Telefon");
        datanum.put("Title","Телефон");
        datanum.put("Value","");
        data.add(datanum);

        ArrayList<Item> ArrayDomain=new ArrayList<>();
        AdapterDomain adapterDomain=new AdapterDomain(context,ArrayDomain,"");
        adapterDomain.LoadDomain("CONTRAGENT");
        adapterDomain.notifyDataSetChanged();

        View dlglist = LayoutInflater.from(context).inflate(R.layout.dlg_list, null);
        final ListView mList = (ListView) dlglist.findViewById(R.id.list);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Ввод нового контрагента")
                .setCancelable(false);
        builder.setView(dlglist);
        builder.setPositiveButton("Сохранить",
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Values default to empty strings, so a field whose name matches no branch is
                // saved as "".
                Integer k=data.size();
                String code="", title="", adress="", telefon="";
                Integer i;
                View v;
                EditText editText;
                String fieldName;
                // One map is reused across iterations; putAll overwrites its keys each time
                // because every entry has the same four keys.
                Map<String, String> datanum=new HashMap<>();
                for (i=0;i<k;i++) {
                    datanum.putAll(data.get(i));
                    fieldName=datanum.get("Fieldname");
                    v=Var.getViewByPosition(i,mList);
                    editText= (EditText) v.findViewById(R.id.value);
                    // Fields are matched by Fieldname rather than by index, so reordering the
                    // entries above needs no change here.
                    if (fieldName.equals("Code")) code=editText.getText().toString();
                    if (fieldName.equals("Title")) title=editText.getText().toString();
                    if (fieldName.equals("Adress")) adress=editText.getText().toString();
                    if (fieldName.equals("Telefon")) telefon=editText.getText().toString();
                }
                // The placeholders bind CntID, code and title in that order, and ClassID is fixed
                // to CONTRAGENT.
                String Sql="Insert into Object (Rowguid,ClassID,Code,Title)";
                Sql=Sql + " Values(?,'CONTRAGENT',?,?)";
                Var.db.execSQL(Sql, new Object[]{CntID, code, title});
                // Address and phone are stored per row id under the attribute names ADRESS and
                // TELEFON.
                Var.dbHelper.SetMvl(CntID,"ADRESS",adress);
                Var.dbHelper.SetMvl(CntID,"TELEFON",telefon);
                // The dialog closes only after all three writes have run.
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
        });
        EnterAdapter eAdapter=new EnterAdapter(context,data);
        mList.setAdapter(eAdapter);
        final AlertDialog dlggoods=builder.create();

        // Posting the flag change defers it until the list's next message-loop pass, which runs
        // after show() below.
        mList.post(new Runnable() {
            @Override
            public void run() {
                // allow the soft keyboard for the edit fields inside the dialog
                dlggoods.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            }
        });
        dlggoods.show();

        // getButton is called after show() because the dialog's buttons are only available once it
        // has been shown.
        Button positive_button = dlggoods.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));


        // The result is true on every path and says nothing about whether the user saved.
        return true;

    }

}
