/*
 * Shows the client list (objects of class CONTRAGENT) and lets the agent search it, filter it, add
 * clients, open a client card or start an order. QueryString builds one SELECT that can add
 * per-day order and visit-plan columns, and setdata copies one result row into a string map. Every
 * load clears and refills the shared datav list, then notifies AD so the ListView redraws. Card
 * and order screens are started with the row position as request code, and onActivityResult uses
 * that code to re-read or drop that one row. All database work goes through Var.db and
 * Var.dbHelper, and settings are read on each call.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each element of datav maps lower-case keys such as rowguid, title, dolg, day_N and gra_N to
 * strings, and a row's position in the list also serves as the request code for child screens.
 */
public class ContragentActivity extends AppCompatActivity {

    private DatabaseHelper dbHelper;
    ListView mList;
    SimpleCursorAdapter mAdapter;

    Cursor q_doc;
    /**
     * Kept so the anonymous listeners below can build dialogs and inflaters from the activity
     * rather than from their own this.
     */
    final Context context = this;

    /**
     * Backing list for AD. It is changed in place (clear, add, set, remove) and never replaced, so
     * the adapter keeps working on the same instance.
     */
    List<Map<String, String>> datav;
    /**
     * The adapter is given the SHOWZAKAZ and SHOWGRAFIC flags once at creation; they match the
     * settings QueryString checks when it decides whether to add the Day and Gra columns.
     */
    AdapterCnt AD;


    /**
     * Action strings used to open the client card, the order document and the map screen through
     * implicit intents.
     */
    public static final String ACTIONCARDCONTRAGENT = "android.intent.action.CardContragent";
    public static final String ACTIONDOC331 = "android.intent.action.DOC331";
    public static final String ACTIONMAPS = "android.intent.action.MAPS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contragent);

        //заносим данные
        datav = new ArrayList<Map<String, String>>();

        mList = findViewById(R.id.list);

        // The adapter is attached while datav is still empty; the first rows are loaded at the end
        // of onCreate.
        AD = new AdapterCnt(context, datav,
                Var.dbHelper.GetLvl(Var.VarID(), "SHOWZAKAZ"),
                Var.dbHelper.GetLvl(Var.VarID(), "SHOWGRAFIC"));
        mList.setAdapter(AD);

        // The search button opens one dialog with three ways to reload the list: text search (OK),
        // district filter and today's visit plan.
        FloatingActionButton fab_n = (FloatingActionButton) findViewById(R.id.fab_search);
        fab_n.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //диалог для указания кода контрагента или доп.реквизитов для поиска
                final View dlg_text = LayoutInflater.from(context).inflate(R.layout.dlg_enter_text, null);
                // The typed text is read only when OK is pressed, not while the dialog is open.
                final EditText c_code = (EditText) dlg_text.findViewById(R.id.с_text);
                AlertDialog.Builder ad;
                ad = new AlertDialog.Builder(context);
                ad.setView(dlg_text);
                TextView dlgtitle = dlg_text.findViewById(R.id.dlgtitle);
                dlgtitle.setText("Поиск клиента");
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setTitle("Клиенты");
                        String code = c_code.getText().toString();
                        String query = QueryString();
                        String[] args = null;
                        // Empty input lists every client, including those not marked Active,
                        // unlike the first load in onCreate.
                        if (code.equals("") ) {
                            query += " order by Title";
                        } else {
                            // With text, a client matches on an exact code, a title containing the
                            // text, or a TELEFON value ending with it. For example, 4567 matches
                            // code 4567, any title with 4567 in it and a phone ending in 4567, but
                            // not a phone with 4567 in the middle.
                            query +=  " and (code=?";
                            query += " or   Title like ?";
                            query += " or   ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='TELEFON'),'') like ?)";
                            query += " order by title";
                            // The three parameters are bound in order: the code as typed, then
                            // %text% for the title, then %text for the phone suffix.
                            args = new String[]{code, "%" + code + "%", "%" + code};
                        }
                        // On an empty result moveToFirst leaves isAfterLast true, so the loop adds
                        // nothing and the list ends up empty.
                        Cursor cursor = Var.db.rawQuery(query, args);
                        cursor.moveToFirst();
                        datav.clear();
                        while (!cursor.isAfterLast()) {
                            Map<String, String> datanum = new HashMap<String, String>();
                            datanum = setdata(cursor,datanum);
                            datav.add(datanum);
                            cursor.moveToNext();
                        }
                        cursor.close();
                        // Every load ends the same way: clear datav, fill it through setdata,
                        // close the cursor, then notify the adapter so it redraws from datav.
                        AD.notifyDataSetChanged();
                    }
                });

                //выбор района для фильтра списка
                ad.setNegativeButton("Районы", new DialogInterface.OnClickListener() {
                    // District filter: a second dialog lists the CODETER objects. Picking one
                    // shows only clients whose TERID reference equals that district's rowguid.
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The adapter starts with an empty list, and LoadDomain("CODETER") is then
                        // called on it before it is attached to the list view.
                        ArrayList<Item> ArrayDomain = new ArrayList<Item>();
                        final AdapterDomain adapterDomain = new AdapterDomain(context, ArrayDomain, "");
                        adapterDomain.LoadDomain("CODETER");
                        adapterDomain.notifyDataSetChanged();
                        View dlglist = LayoutInflater.from(context).inflate(R.layout.activity_domainitems, null);
                        ListView pList = dlglist.findViewById(R.id.list);
                        pList.setAdapter(adapterDomain);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Выберите район")
                                .setCancelable(false);
                        builder.setView(dlglist);
                        builder.setNegativeButton("Выход",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        // The dialog is shown before the item listener is set, and the listener
                        // closes it through dlggoods. Dialog buttons exist only after show, so the
                        // button colour is set last.
                        final AlertDialog dlggoods = builder.create();
                        dlggoods.show();
                        pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                adapterDomain.clickOnItem(position);
                                String GroupID = adapterDomain.getRowguid(position);
                                // The window title shows the district's name, looked up by its id.
                                setTitle("Район - "+Var.dbHelper.TitleByID(GroupID));
                                String query = QueryString();
                                // TERID is read from VarRvl for the outer row H. A client with no
                                // TERID row gives NULL, which never equals the chosen id, so such
                                // clients are left out.
                                query +=  " and (Select RVL From VarRvl where MasterID=H.Rowguid and FieldName='TERID')=?";
                                query += " order by title";
                                Cursor cursor = Var.db.rawQuery(query, new String[]{GroupID});
                                cursor.moveToFirst();
                                datav.clear();
                                while (!cursor.isAfterLast()) {
                                    Map<String, String> datanum = new HashMap<String, String>();

                                    // The row is mapped with the same keys and flag checks as
                                    // setdata, so AD sees these rows the same way as rows from the
                                    // other loads.
                                    datanum.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
                                    datanum.put("code", cursor.getString(cursor.getColumnIndex("Code")));
                                    datanum.put("title", cursor.getString(cursor.getColumnIndex("Title")));
                                    datanum.put("adress", cursor.getString(cursor.getColumnIndex("Adress")));
                                    datanum.put("telefon", cursor.getString(cursor.getColumnIndex("Telefon")));
                                    datanum.put("date", cursor.getString(cursor.getColumnIndex("Date")));
                                    // The debt is formatted with the same ######0.00 pattern used
                                    // in setdata.
                                    datanum.put("dolg", Var.mFormat("######0.00", cursor.getFloat(cursor.getColumnIndex("Dolg"))));
                                    // The SHOWZAKAZ and SHOWGRAFIC settings decide which extra
                                    // keys exist. They have to stay in step with QueryString,
                                    // which adds the matching Day and Gra columns under the same
                                    // checks.
                                    if (Var.dbHelper.GetLvl(Var.VarID(),"SHOWZAKAZ")) {
                                        datanum.put("day_1", cursor.getString(cursor.getColumnIndex("Day_1")));
                                        datanum.put("day_2", cursor.getString(cursor.getColumnIndex("Day_2")));
                                        datanum.put("day_3", cursor.getString(cursor.getColumnIndex("Day_3")));
                                        datanum.put("day_4", cursor.getString(cursor.getColumnIndex("Day_4")));
                                        datanum.put("day_5", cursor.getString(cursor.getColumnIndex("Day_5")));
                                        datanum.put("day_6", cursor.getString(cursor.getColumnIndex("Day_6")));
                                        datanum.put("day_7", cursor.getString(cursor.getColumnIndex("Day_7")));
                                        datanum.put("day_8", cursor.getString(cursor.getColumnIndex("Day_8")));
                                        datanum.put("day_9", cursor.getString(cursor.getColumnIndex("Day_9")));
                                        datanum.put("day_10", cursor.getString(cursor.getColumnIndex("Day_10")));
                                        datanum.put("day_11", cursor.getString(cursor.getColumnIndex("Day_11")));
                                        datanum.put("day_12", cursor.getString(cursor.getColumnIndex("Day_12")));
                                        datanum.put("day_13", cursor.getString(cursor.getColumnIndex("Day_13")));
                                        datanum.put("day_14", cursor.getString(cursor.getColumnIndex("Day_14")));
                                        datanum.put("day_15", cursor.getString(cursor.getColumnIndex("Day_15")));
                                    }
                                    if (Var.dbHelper.GetLvl(Var.VarID(),"SHOWGRAFIC")) {
                                        datanum.put("gra_1", cursor.getString(cursor.getColumnIndex("Gra_1")));
                                        datanum.put("gra_2", cursor.getString(cursor.getColumnIndex("Gra_2")));
                                        datanum.put("gra_3", cursor.getString(cursor.getColumnIndex("Gra_3")));
                                        datanum.put("gra_4", cursor.getString(cursor.getColumnIndex("Gra_4")));
                                        datanum.put("gra_5", cursor.getString(cursor.getColumnIndex("Gra_5")));
                                        datanum.put("gra_6", cursor.getString(cursor.getColumnIndex("Gra_6")));
                                        datanum.put("gra_7", cursor.getString(cursor.getColumnIndex("Gra_7")));
                                        datanum.put("gra_8", cursor.getString(cursor.getColumnIndex("Gra_8")));
                                        datanum.put("gra_9", cursor.getString(cursor.getColumnIndex("Gra_9")));
                                        datanum.put("gra_10", cursor.getString(cursor.getColumnIndex("Gra_10")));
                                        datanum.put("gra_11", cursor.getString(cursor.getColumnIndex("Gra_11")));
                                        datanum.put("gra_12", cursor.getString(cursor.getColumnIndex("Gra_12")));
                                        datanum.put("gra_13", cursor.getString(cursor.getColumnIndex("Gra_13")));
                                        datanum.put("gra_14", cursor.getString(cursor.getColumnIndex("Gra_14")));
                                        datanum.put("gra_15", cursor.getString(cursor.getColumnIndex("Gra_15")));
                                    }
                                    datav.add(datanum);
                                    cursor.moveToNext();
                                }
                                cursor.close();
                                AD.notifyDataSetChanged();
                                // Closes the district dialog after the list is refilled. The
                                // search dialog was already dismissed when its own button was
                                // pressed.
                                dlggoods.cancel();
                            }
                        });
                        // getButton returns a button only after the dialog is shown, so this runs
                        // after dlggoods.show().
                        Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));

                    }
                });

                // Today's visit plan keeps clients that have a PlanT row for the current date with
                // Val equal to 1. A missing row counts as 0 through IfNull and is left out.
                ad.setNeutralButton("График посещений", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        setTitle("График посещений");
                        String query = QueryString();
                        // The date is formatted as yyyy-MM-dd and written into the SQL as a
                        // literal, so pDate must be stored in that same text form to match.
                        query +=  " and IfNull((select Val from PlanT where pDate='"+Var.CurDate("yyyy-MM-dd")+"'" +
                                        " and CntID=H.Rowguid) ,0) =1";
                        query += " order by Title";
                        Cursor cursor = Var.db.rawQuery(query, null);
                        cursor.moveToFirst();
                        datav.clear();
                        while (!cursor.isAfterLast()) {
                            Map<String, String> datanum = new HashMap<String, String>();
                            datanum = setdata(cursor,datanum);
                            datav.add(datanum);
                            cursor.moveToNext();
                        }
                        cursor.close();
                        AD.notifyDataSetChanged();
                    }
                });


                // Tapping outside the dialog closes it without reloading the list.
                ad.setCancelable(true);
                AlertDialog dlg = ad.create();
                dlg.show();
                // All three buttons are coloured only after dlg.show(); before that getButton
                // returns null.
                Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button neutral_button = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                neutral_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        });


        // A tap opens the client card with an empty docid. The position is passed as the request
        // code so onActivityResult can refresh that row.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, String> datanum = new HashMap<String, String>();
                Integer pos = position;
                // The stored row is copied; only its rowguid is used.
                datanum.putAll(datav.get(position));
                String CntID = datanum.get("rowguid");
                Intent intent = new Intent(ACTIONCARDCONTRAGENT);
                intent.putExtra("cntid", CntID);
                intent.putExtra("docid", "");
                startActivityForResult(intent, position);
            }
        });

        // A long press creates a new order header for the client at once, then opens the order
        // screen on it.
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                int i = position;
                Map<String, String> datanum = new HashMap<String, String>();
                datanum.putAll(datav.get(i));
                String rowguid = datanum.get("rowguid");

                // The new id is stored in the shared Var.docID. The header row below is inserted
                // with this id before the intent is sent.
                Var.docID = UUID.randomUUID().toString();  //предустанавливаем номер заказа
                // TYPEDOC comes from the settings. An empty value falls back to type 60, which the
                // insert casts to a number.
                Var.typedoc = Var.dbHelper.GetMvl(Var.VarID(), "TYPEDOC");
                if (Var.typedoc.equals("")) {
                    Var.typedoc = "60";
                }

                // The next number is the highest DocNum for this VdcID plus one. For example, if
                // the last order is 41, the new one is 42; with no earlier orders the count is 0
                // and Num stays 1.
                int Num =1;
                String vdcID = Var.dbHelper.GetRvl(Var.VarID(), "VDCID");
                Cursor cursor = Var.db.rawQuery("Select DocNum from DocHeader where VdcID=? order by DocNum DESC limit 1", new String[]{vdcID});
                cursor.moveToFirst();
                // The row count, not the result of moveToFirst, decides whether an earlier number
                // exists.
                if (cursor.getCount() > 0) {
                    Num = cursor.getInt(0) + 1;
                }
                cursor.close();
                // The values fill the columns in order: TypeDoc and TypePrice go through CAST to
                // NUMERIC, TypePay is the literal 1, AgentID gets the client's rowguid, BaseName
                // gets the BASENAME setting and ContragentID gets the STOCKID setting.
                // QueryString's Day columns look orders up by this AgentID.
                String query = " Insert into DocHeader (Rowguid,VdcID,TypeDoc,TypePay,TypePrice,DocDate,DocNum,AgentID,BaseName,ContragentID)";
                query += " values(?,?,CAST(? AS NUMERIC)";
                query += ",1,CAST(? AS NUMERIC),?";
                query += ",?,?,?";
                query += ",?)";
                // An empty STOCKID is stored as NULL rather than as an empty string.
                String stockID = Var.dbHelper.GetRvl(Var.VarID(), "STOCKID");
                Var.db.execSQL(query, new Object[]{Var.docID, vdcID, Var.typedoc,
                        Var.dbHelper.GetMvl("", "PRICELOAD"), Var.CurDate("yyyy-MM-dd"),
                        Num, rowguid, Var.dbHelper.GetMvl("", "BASENAME"),
                        stockID.equals("") ? null : stockID});
                // The order screen receives the new doc id, its type and the VDCTITLE setting to
                // use as a title.
                Intent intent = new Intent(ACTIONDOC331);
                intent.putExtra("docid",Var.docID);
                intent.putExtra("typedoc",Var.typedoc);
                intent.putExtra("title",Var.dbHelper.GetMvl(Var.VarID(), "VDCTITLE"));
                // Uses the same request-code scheme as a tap. When the order screen returns, the
                // row is re-read, so its day_N values can include the new order.
                startActivityForResult(intent, position);


                // Returning true consumes the long press, so the normal tap handler does not also
                // fire.
                return true;
            }
        });

         //сразу делаем сортировку по алфавиту
        String query = QueryString();
        // The first load shows only clients with Active=1, sorted by title.
        query += " and Active=1";
        query += " order by Title";
        // The arguments are null because QueryString and these clauses contain no parameters.
        Cursor cursor = Var.db.rawQuery(query, null);
        cursor.moveToFirst();
        datav.clear();
        while (!cursor.isAfterLast()) {
            Map<String, String> datanum = new HashMap<String, String>();
            datanum = setdata(cursor,datanum);
            datav.add(datanum);
            cursor.moveToNext();
        }
        cursor.close();
        AD.notifyDataSetChanged();

    }


    /**
     * Inflates the client menu; onOptionsItemSelected handles its map and new_cnt items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contragent_menu, menu);
        return true;
    }
    /**
     * Always returns true, so the menu is shown unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The map item opens the map screen in mode "2" with an empty client id.
        if (id==R.id.map) {
            Intent inten = new Intent(ACTIONMAPS);
            inten.putExtra("mode", "2");
            inten.putExtra("cntid", "");
            startActivity(inten);
            return true;
        }

        //добавляет нового контрагента
        if (id == R.id.new_cnt) {
            //Dialog
            View dlgL = LayoutInflater.from(context).inflate(R.layout.dlg_new_contragent, null);
            // The new-client dialog collects a title, a phone and an address. Nothing is written
            // until the save button is pressed.
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(context);
            ad.setTitle("Ввод нового клиента");

            ad.setView(dlgL);
            final EditText c_title = (EditText) dlgL.findViewById(R.id.c_title);
            final EditText c_phone =(EditText) dlgL.findViewById(R.id.c_phone);
            final EditText c_adress =(EditText) dlgL.findViewById(R.id.c_adress);

            // Save writes the Object row and the ADRESS and TELEFON values first. It then may ask
            // for a district, and finally appends a partial row and opens the card.
            ad.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The id comes from Var.newID and the code from NewCode for class CONTRAGENT.
                    // Both are final so the nested district listeners can reuse them.
                    final String CntID = Var.newID();
                    final String Code = Var.dbHelper.NewCode("CONTRAGENT");
                    String query = "Insert into Object (Rowguid,ClassID,Code,Title)";
                    query += " Values(?,'CONTRAGENT',?,?)";
                    // The title is stored as typed, even when it is empty.
                    Var.db.execSQL(query, new Object[]{CntID, Code, c_title.getText().toString()});
                    Var.dbHelper.SetMvl(CntID,"ADRESS",c_adress.getText().toString());
                    Var.dbHelper.SetMvl(CntID,"TELEFON",c_phone.getText().toString());
                    //получаем список районов
                    Cursor dt = Var.db.rawQuery("Select * from Object where ClassID='CODETER'",null);
                    dt.moveToFirst();
                    // With districts, the cursor is closed here before the picker is built; the
                    // else branch closes it as well, so each path closes it once.
                    if (dt.getCount()>0) {
                        dt.close();
                        ArrayList<Item> ArrayDomain = new ArrayList<Item>();
                        final AdapterDomain adapterDomain = new AdapterDomain(context, ArrayDomain, "");
                        adapterDomain.LoadDomain("CODETER");
                        adapterDomain.notifyDataSetChanged();
                        final View dlglist = LayoutInflater.from(context).inflate(R.layout.activity_domainitems, null);
                        final ListView pList = dlglist.findViewById(R.id.list);
                        pList.setAdapter(adapterDomain);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Выберите район")
                                .setCancelable(false);
                        builder.setView(dlglist);
                        // Cancel in the district picker stores no TERID, but it still adds the
                        // list row and opens the card for the new client.
                        builder.setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The partial row has no adress key and empty telefon,
                                        // date and dolg. onActivityResult replaces it with the
                                        // full row from the database when the card returns.
                                        Map<String, String> datanum = new HashMap<String, String>();
                                        datanum.put("rowguid", CntID);
                                        datanum.put("code", Code);
                                        datanum.put("title", c_title.getText().toString());
                                        datanum.put("telefon", "");
                                        datanum.put("date", "");
                                        datanum.put("dolg", "");
                                        datav.add(datanum);
                                        Intent intent = new Intent(ACTIONCARDCONTRAGENT);
                                        intent.putExtra("cntid", CntID);
                                        intent.putExtra("docid", "");
                                        // The request code is the index of the row just appended,
                                        // size minus 1. For example, with 20 rows before, the new
                                        // row sits at index 20.
                                        startActivityForResult(intent, datav.size()-1);
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog dlggoods = builder.create();
                        dlggoods.show();
                        pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String RowID = adapterDomain.getRowguid(position);
                                String Title = adapterDomain.getTitle(position);
                                //запишем район
                                Var.dbHelper.SetRvl(CntID,"TERID",RowID);
                                // Builds the same partial row as the cancel branch, so the card
                                // opens the same way whether or not a district was chosen.
                                Map<String, String> datanum = new HashMap<String, String>();
                                datanum.put("rowguid", CntID);
                                datanum.put("code", Code);
                                datanum.put("title", c_title.getText().toString());
                                datanum.put("telefon", "");
                                datanum.put("date", "");
                                datanum.put("dolg", "");
                                //положим все это в лист
                                datav.add(datanum);
                                //собственно переход на карточку
                                Intent intent = new Intent(ACTIONCARDCONTRAGENT);
                                intent.putExtra("cntid", CntID);
                                intent.putExtra("docid", "");
                                // Same as the cancel branch: the index of the appended row is the
                                // request code.
                                startActivityForResult(intent, datav.size()-1);
                                dlggoods.cancel();
                            }});

                        // Colours the picker's cancel button after show, once getButton can return
                        // it.
                        Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    } else {
                        dt.close();
                        // With no districts defined, the partial row is built at once and the card
                        // opens directly.
                        Map<String, String> datanum = new HashMap<String, String>();
                        datanum.put("rowguid", CntID);
                        datanum.put("code", Code);
                        datanum.put("title", c_title.getText().toString());
                        datanum.put("telefon", "");
                        datanum.put("date", "");
                        datanum.put("dolg", "");
                        //положим все это в лист
                        datav.add(datanum);
                        //собственно переход на карточку
                        Intent intent = new Intent(ACTIONCARDCONTRAGENT);
                        intent.putExtra("cntid", CntID);
                        intent.putExtra("docid", "");
                        startActivityForResult(intent, datav.size()-1);
                    }

                    // Dismisses the new-client dialog. The district picker, if one was opened,
                    // stays up as a separate dialog.
                    dialog.cancel();
                }
            });

            // Cancel writes nothing; the dialog simply closes.
            ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            // Not cancelable, so only the two buttons close the dialog and a back press does not
            // drop the typed input.
            ad.setCancelable(false);
            AlertDialog dlg = ad.create();
            dlg.show();
            Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs for every result from the card or order screen, whatever the resultCode, and treats
     * requestCode as the index of the row to refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // pos must still point at the same row. That holds only if datav was not reloaded or
            // reordered while the child screen was open.
            int pos = requestCode;
            Map<String, String> datanum = new HashMap<String, String>();
            // The old row is copied so setdata overwrites keys on a new map, which then replaces
            // the old one in datav.
            datanum.putAll(datav.get(pos));
            String rowguid = datanum.get("rowguid");
            String query = QueryString();
            query += " and Rowguid=?";
            // Re-runs the full list query limited to this rowguid, so the Day, Gra and Dolg values
            // are recomputed for the current date. No Active filter is added here.
            Cursor cursor = Var.db.rawQuery(query, new String[]{rowguid});
            cursor.moveToFirst();
            // If the row is found, it is updated in place. If no CONTRAGENT object with that
            // rowguid remains, the row is removed, which shifts every later position down by one.
            if (cursor.getCount()>0) {
                 datanum = setdata(cursor, datanum);
                 datav.set(pos, datanum);
            } else {
                 //удаляем из списка
                 datav.remove(pos);
            }

            cursor.close();
            // Notifies the adapter after either branch so the list redraws.
            AD.notifyDataSetChanged();
    }


    /**
     * Returns the select list plus "from Object H where ClassID='CONTRAGENT'" with no ORDER BY.
     * Callers append " and ..." conditions and an order clause, so the string must keep ending
     * with that WHERE condition.
     */
    public String QueryString() {
        Date Date_1;
        Calendar cal =  GregorianCalendar.getInstance();
        // Rowguid, Code and Title come straight from Object. Address, phone and date come from
        // VarMvl text values looked up by fieldname, with '' when missing.
        String query = " select Rowguid,Code,Title";
        query += ",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='ADRESS'),'')  Adress";
        query += ",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='TELEFON'),'') Telefon";
        query += ",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='DATE'),'')    Date";
        // Order history: fifteen columns, Day_1 to Day_15, cover the fifteen days ending today.
        // Each holds the DocNum of an order dated that day for this client, or 0 if there is none.
        if (Var.dbHelper.GetLvl(Var.VarID(),"SHOWZAKAZ")) {

            // The calendar starts 14 days back. With today as D, Day_1 is D-14, Day_2 is D-13 and
            // Day_15 is D.
            cal.add(Calendar.DAY_OF_YEAR,-14);
            Date_1 = cal.getTime();
            // If several orders share a date, the scalar subquery yields the first row SQLite
            // returns. Dates are written into the SQL as yyyy-MM-dd literals.
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_1";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_2";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_3";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_4";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_5";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_6";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_7";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_8";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_9";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_10";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_11";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_12";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_13";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_14";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select DocNum from DocHeader where DocDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and AgentID=H.Rowguid),0) Day_15";
        } else {
            // Without the order columns the calendar stays at today, so in both branches the plan
            // columns below start from today.
            Date_1 = cal.getTime();
        }
        // Visit plan: Gra_1 to Gra_15 are 1 when PlanT has Val=1 for that day and client, else 0.
        // Gra_1 reuses Date_1, which is today in both branches.
        if (Var.dbHelper.GetLvl(Var.VarID(),"SHOWGRAFIC")) {
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_1";
            // Each later column moves one day ahead: Gra_2 is D+1 and Gra_15 is D+14.
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_2";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_3";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_4";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_5";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_6";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_7";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_8";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_9";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_10";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_11";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_12";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_13";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_14";
            cal.add(Calendar.DAY_OF_YEAR,+1);
            Date_1 = cal.getTime();
            query += ",ifnull((Select Val from PlanT where pDate = '"+Var.DateToStr(Date_1,"yyyy-MM-dd")+"' and CntID=H.Rowguid and Val=1),0) Gra_15";

        }

        //Дебиторка
        query += ",Price_2 Dolg ";
        // The debt column Dolg is Object.Price_2. The alias H is what the subqueries' H.Rowguid
        // refers to.
        query += " from Object H where  ClassID='CONTRAGENT'";
        return query;

    }


    /**
     * Fills datanum from the cursor's current row and returns the same map. The cursor must sit on
     * a row of a query built by QueryString.
     */
    public Map<String, String> setdata(Cursor cursor,Map<String, String> datanum) {
        // These column names must match the aliases in QueryString; getColumnIndex returns -1 for
        // a name that is not in the result.
        datanum.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
        datanum.put("code", cursor.getString(cursor.getColumnIndex("Code")));
        datanum.put("title", cursor.getString(cursor.getColumnIndex("Title")));
        datanum.put("adress", cursor.getString(cursor.getColumnIndex("Adress")));
        datanum.put("telefon", cursor.getString(cursor.getColumnIndex("Telefon")));
        datanum.put("date", cursor.getString(cursor.getColumnIndex("Date")));
        // The debt is read as a float and formatted by Var.mFormat with the pattern ######0.00.
        datanum.put("dolg", Var.mFormat("######0.00", cursor.getFloat(cursor.getColumnIndex("Dolg"))));
        // The settings are read again here, so these checks must give the same answers as in
        // QueryString. Otherwise this code would look for Day or Gra columns that were never
        // selected.
        if (Var.dbHelper.GetLvl(Var.VarID(),"SHOWZAKAZ")) {
            datanum.put("day_1", cursor.getString(cursor.getColumnIndex("Day_1")));
            datanum.put("day_2", cursor.getString(cursor.getColumnIndex("Day_2")));
            datanum.put("day_3", cursor.getString(cursor.getColumnIndex("Day_3")));
            datanum.put("day_4", cursor.getString(cursor.getColumnIndex("Day_4")));
            datanum.put("day_5", cursor.getString(cursor.getColumnIndex("Day_5")));
            datanum.put("day_6", cursor.getString(cursor.getColumnIndex("Day_6")));
            datanum.put("day_7", cursor.getString(cursor.getColumnIndex("Day_7")));
            datanum.put("day_8", cursor.getString(cursor.getColumnIndex("Day_8")));
            datanum.put("day_9", cursor.getString(cursor.getColumnIndex("Day_9")));
            datanum.put("day_10", cursor.getString(cursor.getColumnIndex("Day_10")));
            datanum.put("day_11", cursor.getString(cursor.getColumnIndex("Day_11")));
            datanum.put("day_12", cursor.getString(cursor.getColumnIndex("Day_12")));
            datanum.put("day_13", cursor.getString(cursor.getColumnIndex("Day_13")));
            datanum.put("day_14", cursor.getString(cursor.getColumnIndex("Day_14")));
            datanum.put("day_15", cursor.getString(cursor.getColumnIndex("Day_15")));
        }
        // Same rule for the plan columns: gra_N keys are read only when SHOWGRAFIC is on, matching
        // the Gra columns QueryString adds.
        if (Var.dbHelper.GetLvl(Var.VarID(),"SHOWGRAFIC")) {
            datanum.put("gra_1", cursor.getString(cursor.getColumnIndex("Gra_1")));
            datanum.put("gra_2", cursor.getString(cursor.getColumnIndex("Gra_2")));
            datanum.put("gra_3", cursor.getString(cursor.getColumnIndex("Gra_3")));
            datanum.put("gra_4", cursor.getString(cursor.getColumnIndex("Gra_4")));
            datanum.put("gra_5", cursor.getString(cursor.getColumnIndex("Gra_5")));
            datanum.put("gra_6", cursor.getString(cursor.getColumnIndex("Gra_6")));
            datanum.put("gra_7", cursor.getString(cursor.getColumnIndex("Gra_7")));
            datanum.put("gra_8", cursor.getString(cursor.getColumnIndex("Gra_8")));
            datanum.put("gra_9", cursor.getString(cursor.getColumnIndex("Gra_9")));
            datanum.put("gra_10", cursor.getString(cursor.getColumnIndex("Gra_10")));
            datanum.put("gra_11", cursor.getString(cursor.getColumnIndex("Gra_11")));
            datanum.put("gra_12", cursor.getString(cursor.getColumnIndex("Gra_12")));
            datanum.put("gra_13", cursor.getString(cursor.getColumnIndex("Gra_13")));
            datanum.put("gra_14", cursor.getString(cursor.getColumnIndex("Gra_14")));
            datanum.put("gra_15", cursor.getString(cursor.getColumnIndex("Gra_15")));
        }

        // Returning the passed map lets callers either assign the result or keep using their own
        // reference.
        return datanum;
    }

    /**
     * Only delegates to super. Each load closes its own cursor, so nothing is left open here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
