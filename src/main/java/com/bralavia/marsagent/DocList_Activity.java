/*
 * Shows the local document headers of one document type for a chosen date range. From this list
 * the user can create, open, multi-select, delete and export documents, and the screen keeps
 * running totals of the document sums and quantities. The datav list of string maps is the shared
 * model: openList refills it from SQLite, click handlers edit or remove entries, and every change
 * ends with AD.notifyDataSetChanged. Opening a document starts another activity for a result, with
 * the row's datav index as the request code, and onActivityResult re-reads that one row. Export
 * runs in an AsyncTask, chosen by the TYPEBASE flag: SendToCloud writes an XML file to external
 * storage, and SendToServer copies each header and its lines over a JDBC connection. The current
 * type, division id and document id are shared through static Var fields.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DocList_Activity extends AppCompatActivity {
    /**
     * Set to multiple-choice mode in onCreate; selection itself is tracked through the "selected"
     * key of each datav map, not through the ListView's checked state.
     */
    ListView mList;
    /**
     * Built in onCreate right after the first openList and before any listener can fire, so every
     * handler below may assume it is non-null.
     */
    AdapterDocList AD;
    TextView c_object, c_docsum;
    String rowguid,vdcTitle;
    /**
     * Each map carries rowguid, closed, docdate, docnum, agent, contragent, docsan, docsum and
     * selected ("0" or "1"). A map's index is both its list position and the request code used
     * when its document is opened. openList refills this list in place instead of replacing it,
     * and the adapter was built with this same list.
     */
    List<Map<String, String>> datav;
    TextView title_date;
    TextView f_Sumlist,f_Sanlist;
    /**
     * Sum of DocSum over the rows loaded by openList; DocSumList recomputes it from SQL.
     */
    Float sumlist;
    /**
     * Sum of DocSan, the line quantities, over the rows loaded by openList; only openList
     * recomputes it.
     */
    Float sanlist;
    /**
     * Inclusive range bounds as yyyy-MM-dd strings, compared as text in SQL; the zero-padded
     * fixed-width format makes text order match date order.
     */
    String  docDate_1, docDate_2;
    Button btn_new, btn_date, btn_typedoc;
    Button btn_del, btn_send;
    /**
     * Select-all checkbox; clicking it sets or clears "selected" on every row.
     */
    CheckBox selected;
    private Menu menu_action;
    /**
     * Intent actions used to start the shift screen (DOC01) and the document editor (DOC331).
     */
    public static final String ACTIONDOC01 = "android.intent.action.DOC01";
    public static final String ACTIONDOC331 = "android.intent.action.DOC331";
    final Context context = this;
    /**
     * One picker field is shared by both date inputs; each tap replaces it with a new dialog.
     */
    DatePickerDialog picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doclist_activity);

        // Title, document type and VdcID are read for the key returned by Var.VarID(); an empty
        // stored type falls back to "60".
        setTitle(Var.dbHelper.GetMvl(Var.VarID(), "VDCTITLE"));
        vdcTitle=Var.dbHelper.GetMvl(Var.VarID(), "VDCTITLE");
        Var.typedoc=Var.dbHelper.GetMvl(Var.VarID(), "TYPEDOC");
        Var.vdcID=Var.dbHelper.GetRvl(Var.VarID(), "VDCID");
        if (Var.typedoc.equals(""))Var.typedoc="60";

        sumlist=0f;
        sanlist=0f;

        datav = new ArrayList<>();
        // Selection mode starts off; the action_select menu item toggles this static flag.
        Var.docSelect=false;

        mList = findViewById(R.id.list);
        mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Keeps row children from taking focus, so taps on a row reach the OnItemClickListener set
        // below.
        mList.setItemsCanFocus(false);

        // Both bounds start at today, so the first list shows only today's documents.
        docDate_1= Var.CurDate("yyyy-MM-dd");
        docDate_2= Var.CurDate("yyyy-MM-dd");

        // The service panel is hidden and given zero height so it takes no space until selection
        // mode turns it on.
        LinearLayout C_Service = findViewById(R.id.service);
        C_Service.setVisibility(View.INVISIBLE);
        C_Service.setLayoutParams(new LinearLayout.LayoutParams(30, 0));

        title_date = findViewById(R.id.title_date);

        // A one-day range shows a single date; otherwise the title shows "start - end".
        if (docDate_1.equals(docDate_2)) {
            title_date.setText(docDate_1);
        }else {
            title_date.setText(docDate_1+" - "+docDate_2);
        }

        f_Sumlist=findViewById(R.id.c_sumlist);
        f_Sanlist=findViewById(R.id.c_sanlist);


        btn_new=findViewById(R.id.btn_new);
        btn_date=findViewById(R.id.btn_date);
        btn_typedoc=findViewById(R.id.btn_typedoc);
        selected=findViewById(R.id.selected);

        // Replaces each row map with an edited copy carrying the checkbox state. On an empty datav
        // the loop does nothing and only the notify runs.
        selected.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String>datanum =null;
                int k=datav.size()-1;
                String sel = selected.isChecked()?"1":"0";

                for (int i=k;i>-1;i--) {
                    datanum=new HashMap<>();
                    datanum.putAll(datav.get(i));
                    datanum.put("selected",sel);
                    datav.set(i,datanum);
                }
                AD.notifyDataSetChanged();
            }
        });

        btn_new.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A document may only be created while the GPS provider is on. Otherwise a toast
                // says creation is refused and the whole activity closes.
                LocationManager service = (LocationManager) context.getSystemService(LOCATION_SERVICE);
                boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!enabled){
                    Toast.makeText(context, "Запрешено создание документа если отключена геолокация", Toast.LENGTH_LONG).show();
                    finish();
                }else {
                    // The new header's id is a random UUID, and it is also stored in Var.docID for
                    // the editor and for the location values below.
                    Var.docID= UUID.randomUUID().toString();

                    // The next number is the highest DocNum of this type plus one, across all
                    // dates, or 1 if none exist. If the highest is 41, the new document gets 42.
                    Cursor c = Var.db.rawQuery("Select DocNum from DocHeader where TypeDoc=" + Var.typedoc + " order by DocNum DESC limit 1", null);
                    c.moveToFirst();
                    int docnum = 1;
                    if (c.getCount() > 0) {
                        docnum = c.getInt(0) + 1;
                    }
                    c.close();

                    // Type 60 stores the current VdcID; other types store an empty string. TypePay
                    // is 1, TypePrice is 0, DocDate is today, BaseName is the stored BASENAME, and
                    // ContragentID is the STOCKID value or NULL when that is empty.
                    String tx = " Insert into DocHeader (Rowguid,TypeDoc,VdcID,TypePay,TypePrice,DocDate,DocNum,BaseName,ContragentID)";
                    if (Var.typedoc.equals("60")){
                        tx +=" values('" + Var.docID + "'," + Var.typedoc + ",'" + Var.vdcID + "',1,0";
                    }else{
                        tx +=" values('" + Var.docID + "'," + Var.typedoc + ",'',1,0";
                    }
                    tx +=",'"+Var.CurDate("yyyy-MM-dd")+"'";
                    tx +="," + String.valueOf(docnum);
                    tx +=",'"+Var.dbHelper.GetMvl("","BASENAME")+"'";
                    String sCont = Var.dbHelper.GetRvl(Var.VarID(), "STOCKID");
                    if (sCont.equals("")) tx +=",null)"; else tx +=",'"+Var.dbHelper.GetRvl(Var.VarID(), "STOCKID")+"')";
                    Var.db.execSQL(tx);

                    // Type 60 documents record the position from Var.imHere as float LAT and LNG,
                    // plus a timestamp, under the new document id.
                    if (Var.typedoc.equals("60")){
                        float lat=(float) Var.imHere.getLatitude();
                        float lng=(float) Var.imHere.getLongitude();
                        Var.dbHelper.SetFvl(Var.docID,"LAT",lat);
                        Var.dbHelper.SetFvl(Var.docID,"LNG",lng);
                        Var.dbHelper.SetMvl(Var.docID, "DATELOCATION", Var.CurDate("yyyy-MM-dd:HH.mm"));
                    }

                    // Adds a placeholder row with empty fields so the new document owns a datav
                    // index; onActivityResult fills it from the database when the editor returns.
                    Map<String, String> datanum = new HashMap<>();
                    datanum.put("rowguid", Var.docID);
                    datanum.put("closed", "");
                    datanum.put("docdate", "");
                    datanum.put("docnum", "");
                    datanum.put("client", "");
                    datanum.put("docsum", "");
                    datanum.put("selected", "0");
                    datav.add(datanum);
                    AD.notifyDataSetChanged();

                    Intent intent = new Intent(DocList_Activity.ACTIONDOC331);
                    intent.putExtra("typebase", "1");
                    intent.putExtra("docid", Var.docID.toString());
                    intent.putExtra("typedoc", Var.typedoc.toString());
                    intent.putExtra("title", vdcTitle.toString());
                    // The request code is the placeholder's index. With 5 rows already present,
                    // the new row sits at index 5 and the request code is 5.
                    startActivityForResult(intent, datav.size()-1);
                }
            }
        });

        btn_del= findViewById(R.id.btn_del);
        btn_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("Удаление");  // заголовок
                ad.setMessage("Хотите удалить заказы?"); // сообщение
                ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        Map<String, String>datanum =null;
                        // Walks from the end so that remove(i) only shifts rows already visited.
                        // With rows 0 to 3 and rows 1 and 3 selected, row 3 goes first, then row
                        // 1, and both indexes stay correct.
                        int k=datav.size()-1;

                        for (int i=k;i>-1;i--) {
                            datanum=new HashMap<>();
                            datanum.putAll(datav.get(i));
                            if (datanum.get("selected" ).equals("1")) {
                                String rowid = datanum.get("rowguid");
                                try {
                                    // If the SQL delete throws, the row stays in datav and its
                                    // error message is shown.
                                    Var.db.execSQL("Delete from DocHeader where Rowguid='" + rowid + "'");

                                    datav.remove(i);
                                } catch (Exception ex) {
                                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        // After deletion no rows are marked, so the select-all box is cleared, and
                        // the sum label is recomputed for the remaining headers.
                        selected.setChecked(false);
                        AD.notifyDataSetChanged();
                        DocSumList(Var.typedoc);
                    }
                });
                ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
                ad.setCancelable(false); // возможность закрыть окно кнопкой back
                AlertDialog dlg=ad.create();
                dlg.show();
                // Button colours are applied after show() because AlertDialog.getButton returns
                // the buttons only once the dialog has been shown.
                Var.AlertDialogTitlecolor(dlg,context.getResources().getColor(android.R.color.holo_red_dark));

                Button positive_button=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negative_button=dlg.getButton(DialogInterface.BUTTON_NEGATIVE);

                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));

            }
        });

        btn_send= findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The TYPEBASE flag chooses the route: false writes an XML file through
                // SendToCloud, and true pushes documents to the SQL server through SendToServer.
                // In both, only the first execute argument is read.
                boolean cloud=Var.dbHelper.GetLvl("","TYPEBASE");
                if (!cloud) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("Экспорт документов");  // заголовок
                    ad.setMessage("Хотите отправить документы в облоко?"); // сообщение
                    ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            SendToCloud SendCloud = new SendToCloud();
                            SendCloud.execute("0", "", "");
                        }
                    });
                    ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    });
                    ad.setCancelable(false); // возможность закрыть окно кнопкой back
                    AlertDialog dlg=ad.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg,context.getResources().getColor(android.R.color.holo_red_dark));

                    Button positive_button=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negative_button=dlg.getButton(DialogInterface.BUTTON_NEGATIVE);

                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));

                }else{

                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("Экспорт документов");  // заголовок
                    ad.setMessage("Хотите отправить документы на сервер?"); // сообщение
                    ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            SendToServer SendDoc= new SendToServer();
                            SendDoc.execute("0", "", "");
                        }
                    });
                    ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    });
                    ad.setCancelable(false); // возможность закрыть окно кнопкой back
                    AlertDialog dlg=ad.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg,context.getResources().getColor(android.R.color.holo_red_dark));

                    Button positive_button=dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negative_button=dlg.getButton(DialogInterface.BUTTON_NEGATIVE);

                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));

                }
            }
        });

        btn_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Inflates a dialog with two date fields, each pre-filled with the current range
                // bound.
                View dlgdate = LayoutInflater.from(context).inflate(R.layout.dlg_date, null);
                AlertDialog.Builder adDate = new AlertDialog.Builder(context);
                adDate.setView(dlgdate);

                final EditText date_1 = dlgdate.findViewById(R.id.date_1);
                final EditText date_2 = dlgdate.findViewById(R.id.date_2);

                date_1.setText(docDate_1.toString());
                date_2.setText(docDate_2.toString());

                // With TYPE_NULL no keyboard opens, so a tap only triggers the click listener that
                // shows the picker.
                date_1.setInputType(InputType.TYPE_NULL);
                date_2.setInputType(InputType.TYPE_NULL);

                date_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String S = date_1.getText().toString();
                        // Splits the field's yyyy-MM-dd text on '-' into year (0), month (1) and
                        // day (2); text in any other shape makes the split or parse throw.
                        String[] aDate = S.split("-");

                        int day = Integer.parseInt(aDate[2]);
                        int month = Integer.parseInt(aDate[1]);
                        int year = Integer.parseInt(aDate[0]);

                        // DatePickerDialog months are zero-based, so month - 1 goes in and
                        // monthOfYear + 1 comes back; picker month 2 becomes "3" before
                        // Var.StrDateToStr reformats it with the yyyy-MM-dd pattern.
                        picker = new DatePickerDialog(DocList_Activity.this,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // docDate_1 changes as soon as a date is picked. The list
                                        // and the title only follow when the outer dialog's OK is
                                        // pressed.
                                        docDate_1 = Var.StrDateToStr(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, "yyyy-MM-dd");
                                        date_1.setText(docDate_1);
                                    }
                                }, year, month - 1, day);
                        picker.show();
                        Button positive_button = picker.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button negative_button = picker.getButton(DialogInterface.BUTTON_NEGATIVE);

                        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    }

                });

                date_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String S = date_2.getText().toString();
                        String[] aDate = S.split("-");

                        int day = Integer.parseInt(aDate[2]);
                        int month = Integer.parseInt(aDate[1]);
                        int year = Integer.parseInt(aDate[0]);

                        picker = new DatePickerDialog(DocList_Activity.this,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // Same as the start date above, but for the end bound
                                        // docDate_2.
                                        docDate_2 = Var.StrDateToStr(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, "yyyy-MM-dd");
                                        date_2.setText(docDate_2);
                                    }
                                }, year, month - 1, day);
                        picker.show();
                        Button positive_button = picker.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button negative_button = picker.getButton(DialogInterface.BUTTON_NEGATIVE);

                        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    }

                });

                // Applies the range: updates the title and reloads datav with openList. Because
                // the list is refilled in place, the adapter only needs a notify.
                adDate.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (docDate_1.equals(docDate_2)){
                            title_date.setText(docDate_1);
                        }else{
                            title_date.setText(docDate_1+" - "+docDate_2);
                        }

                        openList(Var.typedoc);
                        AD.notifyDataSetChanged();
                    }
                });

                adDate.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Unlike the confirm dialogs, this one may be dismissed with back or by tapping
                // outside.
                adDate.setCancelable(true);

                AlertDialog dlg=adDate.create();
                dlg.show();

                Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);

                positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

            }
        });

        btn_typedoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 // Toggles between type 60 and type 313, which is shown under the returns title.
                 // The button label always names the other mode.
                 if (Var.typedoc.equals("60")) {
                     btn_typedoc.setText("Заказы");
                     setTitle("Возврат товаров");
                     vdcTitle="Возврат товаров";
                     Var.typedoc="313";
                     // Type 313 documents are listed and created without a VdcID, which matches
                     // the empty VdcID inserted for non-60 types.
                     Var.vdcID="";
                     openList(Var.typedoc);
                     AD.notifyDataSetChanged();
                     DocSumList(Var.typedoc);
                }else {

                     btn_typedoc.setText("Возврат");
                     setTitle(Var.dbHelper.GetMvl(Var.VarID(), "VDCTITLE"));
                     vdcTitle=Var.dbHelper.GetMvl(Var.VarID(), "VDCTITLE");
                     // Whatever TYPEDOC holds, the next line sets the type to "60", so this branch
                     // always returns to type 60.
                     Var.typedoc=Var.dbHelper.GetMvl(Var.VarID(), "TYPEDOC");
                     Var.vdcID=Var.dbHelper.GetRvl(Var.VarID(), "VDCID");
                     Var.typedoc="60";
                     openList(Var.typedoc);
                     AD.notifyDataSetChanged();
                     DocSumList(Var.typedoc);

                 }
            }

        });

        // datav and the totals are filled before the adapter exists, so the adapter's first bind
        // already has the rows.
        openList(Var.typedoc);

        AD = new AdapterDocList(context,Var.typedoc,datav);
        mList.setAdapter(AD);


        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Guards against a position past the end of datav. The opened document's id also
                // goes into Var.docID, and the position is the request code onActivityResult uses.
                if (datav.size()>position) {
                    Map<String, String> datanum = new HashMap<>();
                    datanum.putAll(datav.get(position));
                    String rowguid = datanum.get("rowguid");

                        Intent intent = new Intent(DocList_Activity.ACTIONDOC331);
                        Var.docID=rowguid;
                        intent.putExtra("docid", rowguid);
                        intent.putExtra("title",vdcTitle);
                        startActivityForResult(intent, position);

                }

            }
        });

    }

    /**
     * Loads all headers of the given type in the range into datav and recomputes both totals. On
     * any exception only a toast is shown, and datav keeps whatever rows were added before the
     * failure.
     */
    public void openList(String typedoc) {
        try {
            datav.clear();
            // totals are recomputed for the rows being loaded
            sumlist=0f;
            sanlist=0f;

            String query="select Closed,Rowguid, DocDate,DocNum,DocSum";
            // DocSan is the sum of San over the document's DocAction lines, or 0 for a document
            // without lines. The agent and contragent names come from Object by id and are stored
            // as strings through Var.NullToStr.
            query += ",ifNull((Select Sum(San) from DocAction O where DocID=H.Rowguid),0) DocSan";
            query += ",(Select Title from Object O where O.Rowguid=AgentID) Title_Agent";
            query += ",(Select Title from Object O where O.Rowguid=ContragentID) Title_Contragent";
            query += ",(Select Title from Object O where O.Rowguid=MolID) Title_Mol";
            query += " from DocHeader H  ";
            // Both bounds are inclusive, and rows are ordered by date and then by number.
            query += " where  DocDate>='" + docDate_1 +"' and DocDate<='" + docDate_2 +"'" + " and TypeDoc=" + typedoc;
            query += " order by DocDate,DocNum";

            Cursor c = Var.db.rawQuery(query, null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                Map<String, String> datanum = new HashMap<>();

                datanum.put("rowguid", c.getString(c.getColumnIndex("Rowguid")));
                datanum.put("closed", c.getString(c.getColumnIndex("Closed")));
                datanum.put("docdate", c.getString(c.getColumnIndex("DocDate")));
                datanum.put("docnum", c.getString(c.getColumnIndex("DocNum")));
                datanum.put("agent", Var.NullToStr(c.getString(c.getColumnIndex("Title_Agent"))));
                datanum.put("contragent", Var.NullToStr(c.getString(c.getColumnIndex("Title_Contragent"))));
                datanum.put("docsan", c.getString(c.getColumnIndex("DocSan")));
                // Shown with two decimals, while the raw float is added to the total. Sums of 10.5
                // and 4.25 give sumlist 14.75, displayed as "14.75".
                datanum.put("docsum", String.format("%.2f", c.getFloat(c.getColumnIndex("DocSum"))));
                datanum.put("selected", "0");
                sumlist=sumlist+c.getFloat(c.getColumnIndex("DocSum"));
                sanlist=sanlist+c.getFloat(c.getColumnIndex("DocSan"));

                datav.add(datanum);
                c.moveToNext();
            }
            c.close();

            // The null checks guard the total labels in case they are absent from the layout.
            if (f_Sumlist != null) {
                f_Sumlist.setText(String.format("%.2f", sumlist));
            }

            if (f_Sanlist != null) {
                f_Sanlist.setText(Var.mFormat("#########.###", sanlist));
            }

        } catch (Exception ex) {
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the one row whose index was passed as the request code. Both
     * startActivityForResult calls pass a datav index. resultCode and data are not read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Integer pos =requestCode;
        Map<String, String> datanum = new HashMap<>();
        // Starts from a copy of the old map, so if the header no longer exists and the query
        // returns no rows, the row keeps its previous values.
        datanum.putAll(datav.get(pos));
        String rowguid = datanum.get("rowguid");

        String query="select Closed,Rowguid, DocDate,DocNum,DocSum";
        query += ",ifNull((Select Sum(San) from DocAction O where DocID=H.Rowguid),0) DocSan";
        query += ",(Select Title from Object O where O.Rowguid=AgentID) Title_Agent";
        query += ",(Select Title from Object O where O.Rowguid=ContragentID) Title_Contragent";
        query += ",(Select Title from Object O where O.Rowguid=MolID) Title_Mol";
        query += " from DocHeader H Where Rowguid='"+rowguid+"'";


        Cursor c = Var.db.rawQuery(query, null);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            datanum.put("rowguid", c.getString(c.getColumnIndex("Rowguid")));
            datanum.put("closed", c.getString(c.getColumnIndex("Closed")));
            datanum.put("docdate", c.getString(c.getColumnIndex("DocDate")));
            datanum.put("docnum", c.getString(c.getColumnIndex("DocNum")));
            datanum.put("agent", Var.NullToStr(c.getString(c.getColumnIndex("Title_Agent"))));
            datanum.put("contragent", Var.NullToStr(c.getString(c.getColumnIndex("Title_Contragent"))));
            datanum.put("docsan", c.getString(c.getColumnIndex("DocSan")));

            datanum.put("docsum", String.format("%.2f", c.getFloat(c.getColumnIndex("DocSum"))));
            // A refreshed row always comes back unmarked.
            datanum.put("selected", "0");

            c.moveToNext();
        }
        c.close();

        // Puts the merged map back at the same index, then recomputes the sum label, since the
        // editor may have changed DocSum.
        datav.set(pos, datanum);
        AD.notifyDataSetChanged();
        DocSumList(Var.typedoc);
    }

    /**
     * Recomputes the sum label with one aggregate query over the same range and type as openList.
     * The quantity label is redrawn from sanlist as openList last computed it.
     */
    public void DocSumList(String typedoc) {
        try {

            Cursor c = Var.db.rawQuery("select sum(DocSum) DocSum ,ifNull((Select Sum(San) from DocAction O where DocID=H.Rowguid),0) DocSan from DocHeader H where DocDate>='" + docDate_1 + "' and DocDate<='" + docDate_2 + "' and TypeDoc=" + typedoc, null);
            c.moveToFirst();
            // An aggregate query without GROUP BY returns one row even when no header matches.
            if (c.getCount() > 0) {
                sumlist = c.getFloat(c.getColumnIndex("DocSum"));
            } else {
                sumlist = 0f;
            }
            c.close();

            if (f_Sumlist != null) {
                f_Sumlist.setText(String.format("%.2f", sumlist));
            }

            if (f_Sanlist != null) {
                f_Sanlist.setText(Var.mFormat("#########.###", sanlist));
            }

        } catch (Exception ex) {
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater mi= getMenuInflater();
        mi.inflate(R.menu.doclist_menu, menu);
        // Kept so later code can reach the inflated menu.
        menu_action=menu;
        return true;
    }

    /**
     * Each time the menu is prepared, the select-all box and the service panel are hidden, and the
     * panel is collapsed to zero height.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
        selected.setVisibility(View.INVISIBLE);
        LinearLayout C_Service = findViewById(R.id.service);
        C_Service.setVisibility(View.INVISIBLE);
        C_Service.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , 0));

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id= menuItem.getItemId();

        if (id == R.id.action_select) {
            // Flips selection mode, and the notify lets the adapter redraw its rows for the new
            // mode.
            Var.docSelect=!Var.docSelect;
            AD.notifyDataSetChanged();

            if (Var.docSelect) {
                selected.setVisibility(View.VISIBLE);

                // INVISIBLE alone would keep the panel's space, so height 0 removes it. In
                // selection mode the tool panel collapses and the service panel gets wrap-content
                // height; leaving the mode reverses both.
                LinearLayout C_tool = findViewById(R.id.tool);
                C_tool.setVisibility(View.INVISIBLE);
                C_tool.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

                LinearLayout C_Service = findViewById(R.id.service);
                C_Service.setVisibility(View.VISIBLE);
                C_Service.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            }else {
                selected.setVisibility(View.INVISIBLE);

                LinearLayout C_Service = findViewById(R.id.service);
                C_Service.setVisibility(View.INVISIBLE);
                C_Service.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

                LinearLayout C_tool = findViewById(R.id.tool);
                C_tool.setVisibility(View.VISIBLE);
                C_tool.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return true;
        }

        // Today's shift of this login, read from the server
        if (id == R.id.action_doc01) {
            // The shift screen gets typebase "0" and a fixed title. It is started without a
            // result, so the list is not refreshed when it returns.
            Intent intent = new Intent(ACTIONDOC01);
            intent.putExtra("docid", MsSql.F_SmenaID(null));
            intent.putExtra("typebase", "0");
            intent.putExtra("title", "Смена");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    //////////////////////Экспорт в облако/////////////////////////////////////////////////////
    class SendToCloud extends AsyncTask<String, Void, Void> {
        String typebase = "0";
        ProgressDialog progressDialog;
        /**
         * Result code for onPostExecute: a count above 0 means the file was written, 0 means
         * nothing was marked, and -1 means writing failed.
         */
        int coldoc=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the work starts; touches outside it do not close it.
            progressDialog = ProgressDialog.show(context,
                    "Выгрузка заказов в оболоко", "Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);

        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            // Picks the toast by the sign of coldoc; the list is only redrawn when a file was
            // written.
            if (coldoc>0) {
                Toast.makeText(context, "Заказы подготовлены для отправки", Toast.LENGTH_LONG).show();
                AD.notifyDataSetChanged();
            }else if (coldoc<0) {
                Toast.makeText(context, "Файл для отправки не записан", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, "Нет отмечаных заказов", Toast.LENGTH_LONG).show();
            }

        }
        @Override
        protected Void doInBackground(String... params) {
            typebase=params[0];
            Map<String, String> datanum = null;
            int k = datav.size() - 1;
            // Counts rows whose "selected" value is "1"; no file is produced when the count is
            // zero.
            for (int i = 0; i <= k; i++) {
                datanum = new HashMap<>();
                datanum.putAll(datav.get(i));
                if (datanum.get("selected").equals("1")) {
                    coldoc++;
                }
            }

            if (coldoc>0){
                String xml = XML.WriteDocstoXml(Var.typedoc, datav);
                // Files go to MarsAgent/Server under external storage, and the folder is created
                // with mkdirs if it is missing.
                File dir = new File(Environment.getExternalStorageDirectory() + "/MarsAgent/", "Server");
                boolean isDirectoryCreated = dir.exists();
                if (!isDirectoryCreated) dir.mkdirs();

                // The file name is BASENAME, then the timestamp from Var.CurDate, then the
                // document type, with ".xml" appended.
                String filename=Var.dbHelper.GetMvl("","BASENAME")+"_"+Var.CurDate("yyyyMMdd_hhmmss")+"_"+Var.typedoc+".xml";

                File sdFile = new File(dir.getPath(), filename );
                try {
                    // Writes the whole XML string at once.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                    bw.write(xml);
                    bw.close();
                } catch(IOException e) {
                    // No file: the marks WriteDocstoXml set are taken back and onPostExecute
                    // tells the user.
                    e.printStackTrace();
                    for (Map<String, String> row : datav)
                        if (row.get("selected").equals("1")) Var.dbHelper.SetLvl(row.get("rowguid"), "EXPORTED", false);
                    coldoc = -1;
                }
            }

            return null;
        }
    }
    //////////////////////////////////////////////////////////////////////////////

    /////////////////////////////Экспорт заказов на сервер
    class SendToServer extends AsyncTask<String, Void, Void> {
        String typebase = "0";
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context,
                    "Выгрузка документа на сервер", "Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);

        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Closes the progress dialog and redraws the list; per-document errors were already
            // shown as toasts.
            progressDialog.dismiss();
            AD.notifyDataSetChanged();

        }
        @Override
        protected Void doInBackground(String... params) {

            typebase=params[0];
            Map<String, String> datanum = null;
            int k = datav.size() - 1;

            for (int i = 0; i <= k; i++) {
                datanum = new HashMap<>();
                datanum.putAll(datav.get(i));

                // Unmarked rows are skipped, and each marked row opens its own connection.
                if (datanum.get("selected").equals("1")) {

                    String rowguid = datanum.get("rowguid");

                    Var.con= Var.mssql.Connect(null);
                    if (Var.con==null){
                        // Toasts are posted through runOnUiThread because this code runs on the
                        // AsyncTask worker thread.
                        runOnUiThread(() -> Toast.makeText(context,"Сервер не доступен.", Toast.LENGTH_LONG).show());

                    }else {
                        try {

                            // ZakID is the id of any server header whose DocID points at this
                            // document. With no such header, the server copy is reopened and
                            // deleted so it can be inserted again. If one exists, docsave becomes
                            // false and the document is not resent. If the server has no row at
                            // all, docsave stays true.
                            String query = "select (Select DocID from DocHeader where DocID=H.Rowguid) ZakID from DocHeader H  where Rowguid=?";

                            boolean docsave=true;
                            try {
                                PreparedStatement stmt = Var.con.prepareStatement(query);
                                stmt.setString(1, rowguid);
                                ResultSet rs = stmt.executeQuery();
                                if (rs.next()) {
                                    if (rs.getString("ZakID") == null) {
                                        query = "Update DocHeader Set Closed=0 where Rowguid=?";
                                        // One batch carries two statements, each with its own
                                        // placeholder, and both are bound to the same rowguid.
                                        query += " Delete DocHeader where Rowguid=?";
                                        PreparedStatement delStmt = Var.con.prepareStatement(query);
                                        delStmt.setString(1, rowguid);
                                        delStmt.setString(2, rowguid);
                                        delStmt.execute();
                                    }else{
                                        docsave=false;
                                    }
                                }

                            } catch (Exception ex) {
                                runOnUiThread(() -> Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show());
                            }

                            //////////////////////////////////////////////////////////////////////
                            if (docsave) {

                                // Reads the full local header again, including the columns not
                                // kept in datav.
                                Cursor c = Var.db.rawQuery("Select * from DocHeader where Rowguid=?", new String[]{rowguid});
                                c.moveToFirst();
                                //////////////////////////////Проверка на существование агента
                                if (c.getString(c.getColumnIndex("AgentID")) != null) {
                                    if (!Var.mssql.ObjectExists(Var.con, c.getString(c.getColumnIndex("AgentID")))) {

                                        Var.mssql.ObjectCreate(Var.con,"CONTRAGENT", c.getString(c.getColumnIndex("AgentID")), Var.dbHelper.CodeByID(c.getString(c.getColumnIndex("AgentID"))), Var.dbHelper.TitleByID(c.getString(c.getColumnIndex("AgentID"))));
                                        Var.mssql.SetMVL(Var.con,c.getString(c.getColumnIndex("AgentID")), "ADRESS", Var.dbHelper.GetMvl(c.getString(c.getColumnIndex("AgentID")), "ADRESS"));
                                        Var.mssql.SetMVL(Var.con,c.getString(c.getColumnIndex("AgentID")), "TELEFON", Var.dbHelper.GetMvl(c.getString(c.getColumnIndex("AgentID")), "TELEFON"));

                                    }
                                }
                                //////////////////////////////////////////////////////////////////
                                String pul = c.getString( c.getColumnIndex("DocSum"));
                                String closed = c.getString(c.getColumnIndex("Closed"));

                                // The first three placeholders fill the T-SQL variables: the id,
                                // VdcID and DocDate, which is converted with style 102. Date_Up
                                // and the server-side DocNum are derived from @DocDate, so the
                                // local DocNum is not sent.
                                query = " Declare @Rowguid uniqueidentifier Set @Rowguid=? ";
                                query += " Declare @VdcID uniqueidentifier Set @VdcID=? ";
                                query += " Declare @DocDate datetime Set @DocDate=Convert(datetime,?,102)";
                                query += " Declare @Date_Up datetime Set @Date_Up=dbo.DateFirst('m',@DocDate)";
                                query += " Insert into DocHeader (Rowguid,TypeDoc,VdcID,AgentID,ContragentID,MolID,TypePay,TypePrice,Date_Up,DocDate,DocNum,DocSum,BaseName)";
                                query += " values(?";
                                query += ",?,@VdcID";
                                query += ",?";
                                query += ",?";
                                query += ",?";
                                query += ",?";
                                query += ",?";
                                query += ",@Date_Up";
                                query += ",@DocDate";
                                query += ",dbo.DocNum(@VdcID,dbo.DateToint(@DocDate))";
                                query += ",?";
                                query += ",? )";
                                PreparedStatement insHeader = Var.con.prepareStatement(query);
                                // Bind order: 1 to 3 feed the variables, and 4 to 12 follow the
                                // remaining values placeholders (Rowguid, TypeDoc, AgentID,
                                // ContragentID, MolID, TypePay, TypePrice, DocSum, BaseName). The
                                // rowguid is bound twice, at 1 and 4.
                                insHeader.setString(1, rowguid);
                                insHeader.setString(2, Var.vdcID);
                                insHeader.setString(3, c.getString(c.getColumnIndex("DocDate")));
                                insHeader.setString(4, rowguid);
                                insHeader.setString(5, Var.typedoc);
                                insHeader.setString(6, c.getString(c.getColumnIndex("AgentID")));
                                insHeader.setString(7, c.getString(c.getColumnIndex("ContragentID")));
                                // MolID is sent as the stored TORGAGENTID value, passed through
                                // Var.GuidToStr.
                                insHeader.setString(8, Var.GuidToStr(Var.dbHelper.GetRvl(Var.VarID(), "TORGAGENTID")));
                                insHeader.setString(9, c.getString(c.getColumnIndex("TypePay")));
                                insHeader.setString(10, c.getString(c.getColumnIndex("TypePrice")));
                                // Decimal commas become dots for the server, so "12,50" is sent as
                                // "12.50".
                                insHeader.setString(11, pul.replace(",", "."));
                                insHeader.setString(12, Var.NullToStr(c.getString(c.getColumnIndex("BaseName"))));
                                insHeader.execute();

                                c.close();

                                // Sends every local line of this document, with MasterID set to
                                // the header's id.
                                c = Var.db.rawQuery("select * from DocAction where DocID=?", new String[]{rowguid});
                                c.moveToFirst();
                                while (c.isAfterLast() == false) {
                                    String price = c.getString(c.getColumnIndex("Price")).replace(",", ".");
                                    String san = c.getString(c.getColumnIndex("San")).replace(",", ".");
                                    String prc = c.getString(c.getColumnIndex("Prc")).replace(",", ".");
                                    String pul1 = c.getString(c.getColumnIndex("Pul")).replace(",", ".");

                                    query = "Insert into DocAction (MasterID,VdcID,Ord,Cor_2_ID,Price,Prc,San_1,CountAction,SumAction) values(?,?,?,?,?,?,?,?,?) ";
                                    PreparedStatement insAction = Var.con.prepareStatement(query);
                                    insAction.setString(1, rowguid);
                                    insAction.setString(2, Var.vdcID);
                                    insAction.setString(3, c.getString(c.getColumnIndex("Ord")));
                                    insAction.setString(4, c.getString(c.getColumnIndex("GoodsID")));
                                    insAction.setString(5, price);
                                    insAction.setString(6, prc);
                                    insAction.setString(7, san);
                                    // The line's San value fills both San_1 and CountAction, and
                                    // Pul is sent as SumAction.
                                    insAction.setString(8, san);
                                    insAction.setString(9, pul1);
                                    insAction.execute();
                                    c.moveToNext();
                                }
                                c.close();

                                // The header is inserted without a Closed value, so a closed local
                                // document is closed on the server only after all its lines are
                                // in.
                                if (closed.equals("1")) {
                                    query = "Update DocHeader Set Closed=1 where Rowguid=?";
                                    PreparedStatement closeStmt = Var.con.prepareStatement(query);
                                    closeStmt.setString(1, rowguid);
                                    closeStmt.execute();
                                }

                                // Closes the connection opened for this row; the next marked row
                                // calls Connect again.
                                Var.con.close();

                            }

                            // Also reached when the server already holds the document (docsave
                            // false); not reached when the connection failed or the block threw.
                            Var.dbHelper.SetLvl(rowguid, "EXPORTED", true);

                        } catch (Exception ex) {
                            runOnUiThread(() -> Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show());
                        }
                    }
                }
            }

            return null;
        }
    }

}
