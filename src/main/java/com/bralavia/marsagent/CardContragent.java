/*
 * Shows and edits one contragent record, chosen by the "cntid" extra, and lists the DocHeader
 * documents whose AgentID matches it within a chosen date range. The name, address and phone
 * fields write to the database on every text change, and the district is picked in a dialog that
 * AdapterDomain fills. The list datav is shared by openList, the list adapter and
 * onActivityResult. openList rebuilds it together with the totals, and a new document appends a
 * placeholder row. Each document editor is started with its list position as the request code, so
 * onActivityResult can re-read just that row. The options menu opens two other screens by action
 * string, passing the same contragent id.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CardContragent extends AppCompatActivity {

    private TextView c_ter;
    TextView title_date;
    Button btn_date;

    Button btn_doc;
    EditText c_title;
    EditText c_code;
    EditText c_telefon;
    ListView mList;
    boolean notFoto;
    EditText c_adress;
    /**
     * A non-empty DocID turns the bottom button into a plain exit button. When it is empty, the
     * button creates a new document for this contragent instead.
     */
    String DocID = "";
    /**
     * f_Sumlist and f_Sanlist show the running totals that openList computes.
     */
    TextView f_Sumlist,f_Sanlist;
    /**
     * These are the totals of DocSum and DocSan over the rows openList loaded. They are reset to
     * zero on each reload and are not changed by adding or deleting a single row.
     */
    Float sumlist,sanlist;
    /**
     * Each map holds string values under the keys rowguid, closed, docdate, docnum, docsan and
     * docsum. New rows also carry "selected". A row's index is both its list position and the
     * request code used when its editor is started.
     */
    List<Map<String, String>> datav;
    AdapterDocList_Contragent AD;
    /**
     * These are implicit-intent action strings, so the system resolves the target activities from
     * them rather than from class names.
     */
    public static final String ACTIONDOC331 = "android.intent.action.DOC331";
    public static final String ACTIONMAPS = "android.intent.action.MAPS";
    public static final String  ACTIONGRAFIC = "android.intent.action.CONTRAGENTGRAFIC";

    Button btn_phone;
    /**
     * CntID is the Rowguid of the Object row being shown. It is the key for every read and write
     * on this screen.
     */
    String CntID = "";

    DatePickerDialog picker;
    /**
     * docDate_1 and docDate_2 are the inclusive period bounds in yyyy-MM-dd text. Both start as
     * today's date.
     */
    String  docDate_1;
    String  docDate_2;

    /**
     * Dialogs built inside anonymous listeners use this field, because inside those listeners
     * "this" is the listener and not the activity.
     */
    final Context context = this;
    //Контекст для диалоговых форм

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_contragent);

        // If the activity is started without extras, CntID and DocID keep their empty initial
        // values.
        final Bundle arguments = getIntent().getExtras();
        if(arguments!=null){
            CntID = arguments.getString("cntid");
            DocID = arguments.getString("docid");
         }

        // Установим диапозон дат -------------------------
        docDate_1 = Var.CurDate("yyyy-MM-dd");
        docDate_2 = Var.CurDate("yyyy-MM-dd");

        // Var.typedoc and Var.vdcID are shared static settings read through Var.VarID().
        // Var.typedoc is later passed on by list clicks, and it falls back to "60" when the stored
        // value is empty.
        Var.typedoc = Var.dbHelper.GetMvl(Var.VarID(), "TYPEDOC");
        Var.vdcID = Var.dbHelper.GetRvl(Var.VarID(), "VDCID");

        if (Var.typedoc.equals("")){
            Var.typedoc = "60";
        }

        title_date = findViewById(R.id.title_date);
        title_date.setText(docDate_1 + " - " + docDate_2);
        // Установим диапозон дат -------------------------

        f_Sumlist = (TextView) findViewById(R.id.c_sumlist);
        f_Sanlist = (TextView) findViewById(R.id.c_sanlist);

        c_title = (EditText) findViewById(R.id.c_title);
        // проблема с вызовом клавиатуры
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // проблема с вызовом клавиатуры

        c_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String query="Update Object set Title=? where Rowguid=?";
                Var.db.execSQL(query, new Object[]{editable.toString(), CntID});
            }
        });

        c_code = (EditText) findViewById(R.id.c_code);

        c_adress = findViewById(R.id.c_adress);
        // Every change to the address is stored at once through SetMvl under the key ADRESS for
        // this CntID. Like the title, it is rewritten once when the field is first filled.
        c_adress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Var.dbHelper.SetMvl(CntID,"ADRESS",editable.toString());
            }
        });

        c_telefon = findViewById(R.id.c_telefon);
        // The phone text is stored the same way under the key TELEFON. The dial button reads the
        // current field text rather than the stored value.
        c_telefon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Var.dbHelper.SetMvl(CntID,"TELEFON",editable.toString());
            }
        });

        c_ter = findViewById(R.id.c_ter);
        // Touching the district field opens a list dialog instead of editing text.
        c_ter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP opens the dialog, so one tap opens it once. Returning true for
                // every event consumes the touch, so the view does not go on to handle the touch
                // itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    ArrayList<Item> ArrayDomain = new ArrayList<Item>();
                    AdapterDomain adapterDomain = new AdapterDomain(context, ArrayDomain, "");
                    // The adapter starts with an empty list and is asked to load the CODETER
                    // domain items before it is attached to the dialog's ListView.
                    adapterDomain.LoadDomain("CODETER");
                    adapterDomain.notifyDataSetChanged();

                    /// Создаем элемент по шаблону
                    LayoutInflater inflater = LayoutInflater.from(context);
                    final View dlglist = inflater.inflate(R.layout.activity_domainitems, null);
                    final ListView pList = (ListView) dlglist.findViewById(R.id.list);
                    pList.setAdapter(adapterDomain);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Because the dialog is not cancelable, back presses and outside taps do not
                    // close it. Only the Cancel button or picking an item closes it.
                    builder.setTitle("Выберите район").setCancelable(false);
                    builder.setView(dlglist);

                    builder.setNegativeButton("Отмена",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    final AlertDialog dlggoods = builder.create();
                    dlggoods.show();

                    // Picking an item stores that item's Rowguid under TERID for this contragent,
                    // shows its title in the field and closes the dialog. The list is wired after
                    // show(), which works because the dialog keeps the same ListView instance.
                    pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                            String RowID = adapterDomain.getRowguid(position);
                            String TitleItem = adapterDomain.getTitle(position);
                            Var.dbHelper.SetRvl(CntID,"TERID",RowID);

                            c_ter.setText(TitleItem);
                            dlggoods.cancel();
                        }
                    });

                    // getButton returns the dialog's buttons only after show(), so the colouring
                    // has to come after showing. The same order is used for every dialog in this
                    // file.
                    Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }
                return true;
            }
        });

        btn_doc = findViewById(R.id.btn_pic);
        // When a document id was passed in, this screen acts as a viewer, and the button only
        // finishes the activity.
        if(!DocID.equals("")){
            btn_doc.setText("Выход");
            btn_doc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CardContragent.this.finish();
                }
            });
        }else{
            // Кнопка для ввода нового документа
            btn_doc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A fresh random id becomes the new document's Rowguid and is also kept in
                    // Var.docID for the editor that is started below.
                    Var.docID = UUID.randomUUID().toString();
                    String typedoc=Var.dbHelper.GetMvl(Var.VarID(),"TYPEDOC");
                    if(typedoc.equals(""))typedoc="60";

                    // Получим новый номер документа-----------------------------
                    Cursor cursor = Var.db.rawQuery("Select DocNum from DocHeader where VdcID=? order by DocNum DESC limit 1", new String[]{Var.dbHelper.GetRvl(Var.VarID(),"VDCID")});
                    cursor.moveToFirst();
                    int docnum = 1;
                    if(cursor.getCount()>0) docnum = cursor.getInt(0)+1;
                    cursor.close();
                    //-----------------------------------------------------------

                    String query = " Insert into DocHeader (Rowguid,VdcID,TypeDoc,TypePay,TypePrice,DocDate,DocNum,AgentID,BaseName,ContragentID)";
                    query = query + " values(?,?,"+typedoc;
                    query = query + ",1,"+Var.dbHelper.GetMvl("","PRICELOAD")+",?";
                    query = query + ","+String.valueOf(docnum)+",?,?";
                    List<Object> insertArgs = new ArrayList<Object>();
                    insertArgs.add(Var.docID);
                    insertArgs.add(Var.dbHelper.GetRvl(Var.VarID(),"VDCID"));
                    insertArgs.add(Var.CurDate("yyyy-MM-dd"));
                    insertArgs.add(CntID);
                    insertArgs.add(Var.dbHelper.GetMvl("","BASENAME"));
                    String query2;
                    if(Var.dbHelper.GetRvl(Var.VarID(),"STOCKID").equals("")){
                        query2 = query + ",null)";
                    }else{
                        query2 = query + ",?)";
                        insertArgs.add(Var.dbHelper.GetRvl(Var.VarID(),"STOCKID"));
                    }
                    Var.db.execSQL(query2, insertArgs.toArray());

                    // The new row goes into the list with empty fields. Its index, datav.size()-1,
                    // is used as the request code, so onActivityResult fills the fields in from
                    // DocHeader when the editor returns.
                    Map<String, String> datanum = new HashMap<String, String>();

                    datanum.put("rowguid",Var.docID);
                    datanum.put("closed","");
                    datanum.put("docdate","");
                    datanum.put("docnum","");
                    datanum.put("client","");
                    datanum.put("docsum","");
                    datanum.put("selected", "0");

                    datav.add(datanum);
                    AD.notifyDataSetChanged();

                    // The editor receives the new document id, the document type and the VDCTITLE
                    // setting as its title.
                    Intent intent = new Intent(ACTIONDOC331);
                    intent.putExtra("docid",Var.docID);
                    intent.putExtra("typedoc",typedoc);
                    intent.putExtra("title",Var.dbHelper.GetMvl(Var.VarID(),"VDCTITLE"));
                    startActivityForResult(intent, datav.size()-1);

                }
            });
        }


        // Выбор периода для формирования списка документов
        btn_date = findViewById(R.id.btn_date);
        // Builds a period dialog with two date fields that are edited only through date pickers.
        btn_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LayoutInflater inflaterq = LayoutInflater.from(context);
                View dlgdate = inflaterq.inflate(R.layout.dlg_date, null);
                AlertDialog.Builder adDate = new AlertDialog.Builder(context);
                adDate.setView(dlgdate);

                final EditText date_1 = dlgdate.findViewById(R.id.date_1);
                final EditText date_2 = dlgdate.findViewById(R.id.date_2);
                date_1.setText(docDate_1.toString());
                date_2.setText(docDate_2.toString());
                // TYPE_NULL keeps the soft keyboard from opening, so the dates can change only
                // through the pickers below.
                date_1.setInputType(InputType.TYPE_NULL);
                date_2.setInputType(InputType.TYPE_NULL);

                date_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The field text is split on "-" into year, month and day. The month is
                        // passed to the picker minus one because DatePickerDialog counts months
                        // from 0, so a month part of 3 is passed as 2.
                        String[] aDate = date_1.getText().toString().split("-");
                        int day = Integer.parseInt(aDate[2]);
                        int month = Integer.parseInt(aDate[1]);
                        int year = Integer.parseInt(aDate[0]);
                        picker = new DatePickerDialog(CardContragent.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The picked date is assembled from unpadded parts, with the month
                                // shifted back to start at 1, for example month index 2 and day 5
                                // give year-3-5. It is then passed through Var.StrDateToStr with
                                // the yyyy-MM-dd pattern.
                                docDate_1 = Var.StrDateToStr(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth,"yyyy-MM-dd");
                                date_1.setText(docDate_1);
                            }
                        }, year, month - 1, day);
                        picker.show();
                        Button positive_button = picker.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negative_button = picker.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    }
                });

                date_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This does the same parsing as the start date, but for the end of the
                        // period.
                        String[] aDate = date_2.getText().toString().split("-");
                        int day = Integer.parseInt(aDate[2]);
                        int month = Integer.parseInt(aDate[1]);
                        int year = Integer.parseInt(aDate[0]);
                        picker = new DatePickerDialog(CardContragent.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                docDate_2 = Var.StrDateToStr(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth,"yyyy-MM-dd");
                                date_2.setText(docDate_2);
                            }
                        }, year, month - 1, day);
                        picker.show();
                        Button positive_button = picker.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negative_button = picker.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    }
                });


                // Picker choices update docDate_1 and docDate_2 as soon as they are made. OK then
                // refreshes the title and reloads the list for the new bounds, while Cancel leaves
                // the title and list as they were.
                adDate.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        title_date.setText(docDate_1 + " - " + docDate_2);
                        openList(Var.typedoc);
                        AD.notifyDataSetChanged();
                    }
                });
                adDate.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                adDate.setCancelable(true);
                AlertDialog dlg = adDate.create();
                dlg.show();

                Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

            }
        });


        // Кнопка вызова телефона
        btn_phone = (Button) findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The phone text is put into a tel: URI. ACTION_DIAL opens the dialer with the
                // number already entered and does not place the call itself.
                String toDial = "tel:"+c_telefon.getText().toString();
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(toDial)));
            }
        });


        //------------------------------------------------------------------------------------------
        String query = "Select Code,Title,GroupID,Price_2";
        query = query + ",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='DATE'),'') Date";
        query = query + " from Object where Rowguid=?";

        Cursor cursor = Var.db.rawQuery(query, new String[]{CntID});
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            c_title.setText(cursor.getString(1));
            c_code.setText(cursor.getString(0));
            c_ter.setText(Var.dbHelper.GetRvlTitle(CntID,"TERID"));
            c_adress.setText(Var.dbHelper.GetMvl(CntID,"ADRESS"));
            c_telefon.setText(Var.dbHelper.GetMvl(CntID,"TELEFON"));

            TextView c_date = (TextView) findViewById(R.id.c_date);
            c_date.setText(cursor.getString(4));

            TextView c_dolg = (TextView) findViewById(R.id.c_dolg);
            // Column 3, Price_2, is shown in c_dolg with two decimals using Var.mFormat.
            c_dolg.setText(Var.mFormat("######0.00",cursor.getFloat(3)));
        }else{
            // Если таких нет то создадим новый код
            c_code.setText(Var.dbHelper.NewCode("CONTRAGENT"));
            // When there is no row, the name, address and phone fields stay empty and only the
            // code field gets a generated value.
            notFoto=true;
        }
        cursor.close();
        //------------------------------------------------------------------------------------------

        sumlist=0f;
        sanlist=0f;

        datav = new ArrayList<Map<String, String>>();
        mList = (ListView) findViewById(R.id.list);

        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setItemsCanFocus(false);

        // openList fills datav and the total views before the adapter exists. It does not touch
        // AD, so AD can then be built over the same list object.
        openList("60");

        // The adapter keeps a reference to datav, so later changes to the list appear after
        // notifyDataSetChanged.
        AD = new AdapterDocList_Contragent(this, "60", datav);
        mList.setAdapter(AD);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                String rowguid,TypeBase;
                TypeBase = "1";
                // The size check ignores clicks on positions the list no longer has.
                if (datav.size()>position) {
                    // Получим номер по порядку
                    Map<String, String> datanum = new HashMap<String, String>();
                    datanum.putAll(datav.get(position));

                    rowguid = datanum.get("rowguid");
                    String Title = datanum.get("Title");

                    Intent intent = new Intent(ACTIONDOC331);
                    Var.docID = rowguid;
                    intent.putExtra("docid",rowguid);
                    intent.putExtra("typebase",TypeBase);
                    intent.putExtra("typedoc",Var.typedoc);
                    // The list position is used as the request code, so onActivityResult knows
                    // which row to re-read when the editor returns.
                    startActivityForResult(intent, position);
                }
            }
        });

        //--------------------------------------------------------------------------
        // удаление документа по долгому нажатию
        //--------------------------------------------------------------------------
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

                // A long press asks for confirmation before deleting the document.
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle("Удаление");
                adb.setMessage("Уверены что хотите удалить заказ?");
                final int positionToRemove = position;
                adb.setNegativeButton("Отмена", null);
                adb.setPositiveButton("Удалить", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Map<String, String> datanum = new HashMap<String, String>();
                        datanum.putAll(datav.get(positionToRemove));
                        String rowguid = datanum.get("rowguid");

                        // Only the DocHeader row is deleted, and the totals stay as they were
                        // until openList runs again.
                        Var.db.execSQL("Delete from DocHeader where Rowguid=?", new Object[]{rowguid});
                        datav.remove(positionToRemove);
                        AD.notifyDataSetChanged();
                    }
                });
                AlertDialog dlg = adb.create();
                dlg.show();
                Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                // Returning true marks the long press as handled, so the list does not also
                // deliver a normal item click.
                return true;
            }
        });


        mList.findFocus();

    }


    /**
     * Rebuilds datav and both totals from DocHeader for this contragent and the current period.
     * Any exception is shown as a short toast, and the rows added before it stay in the list.
     */
    public void openList(String typedoc){

        // Открываем список
        try {
            datav.clear();
            sumlist=0f;
            sanlist=0f;
            Cursor cursor;
            String query;

            query = "select Closed,Rowguid, DocDate,DocNum,DocSum";
            // DocSan is the sum of San over the document's DocAction rows, and 0 when the document
            // has none.
            query = query + ",ifNull((Select Sum(San) from DocAction O where DocID=H.Rowguid),0) DocSan";
            query = query + " from DocHeader H  ";

            // The bounds are compared as text, which is inclusive. For example, with both bounds
            // set to the same day, only documents dated that day are selected.
            query = query + " where  DocDate>=? and DocDate<=?";
            query = query + " and AgentID=?";
            query = query + " order by DocDate,DocNum";

            cursor = Var.db.rawQuery(query,new String[]{docDate_1, docDate_2, CntID});
            cursor.moveToFirst();

            while(cursor.isAfterLast() == false){
                // Получим номер по порядку
                Map<String, String> datanum = new HashMap<String, String>();

                datanum.put("rowguid",cursor.getString(cursor.getColumnIndex("Rowguid")));
                datanum.put("closed",cursor.getString(cursor.getColumnIndex("Closed")));
                datanum.put("docdate",cursor.getString(cursor.getColumnIndex("DocDate")));
                datanum.put("docnum",cursor.getString(cursor.getColumnIndex("DocNum")));
                // docsan uses Var.mFormat with up to three decimals, while docsum uses
                // String.format with two decimals in the default locale.
                datanum.put("docsan", Var.mFormat("#########.###", cursor.getFloat(cursor.getColumnIndex("DocSan"))));
                datanum.put("docsum",String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("DocSum"))));

                sanlist=sanlist+cursor.getFloat(cursor.getColumnIndex("DocSan"));
                sumlist=sumlist+cursor.getFloat(cursor.getColumnIndex("DocSum"));

                datav.add(datanum);
                cursor.moveToNext();
            }
            cursor.close();

            // The null checks allow this method to run even if the layout lacks either total view.
            if(f_Sumlist!=null)f_Sumlist.setText(String.format("%.2f",sumlist));
            if(f_Sanlist!=null)f_Sanlist.setText(Var.mFormat("#########.###",sanlist));

        }catch(Exception ex ){
            Toast toast = Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Integer pos=requestCode;

        Map<String, String> datanum = new HashMap<String, String>();
        datanum.putAll(datav.get(pos));
        String rowguid = datanum.get("rowguid");

        String query = "select Closed,Rowguid, DocDate,DocNum,DocSum";
        query = query + ",ifNull((Select Sum(San) from DocAction O where DocID=H.Rowguid),0) DocSan";
        query = query + " from DocHeader H Where Rowguid=?";
        Cursor cursor = Var.db.rawQuery(query,new String[]{rowguid});

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false){

            datanum.put("rowguid",cursor.getString(cursor.getColumnIndex("Rowguid")));
            datanum.put("closed",cursor.getString(cursor.getColumnIndex("Closed")));
            datanum.put("docdate",cursor.getString(cursor.getColumnIndex("DocDate")));
            datanum.put("docnum",cursor.getString(cursor.getColumnIndex("DocNum")));
            datanum.put("docsan", Var.mFormat("#########.###", cursor.getFloat(cursor.getColumnIndex("DocSan"))));
            datanum.put("docsum",String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("DocSum"))));
            cursor.moveToNext();
        }
        cursor.close();

        // Replacing the map at the same index keeps list positions, and therefore request codes,
        // aligned with datav.
        datav.set(pos,datanum);

        AD.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contragentcard_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Returning true shows the menu unchanged every time it is opened.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.grafic: {
                Intent intent = new Intent(ACTIONGRAFIC);
                intent.putExtra("cntid",CntID);
                startActivity(intent);
                return true;
            }

            case R.id.map: {
                Intent inten = new Intent(ACTIONMAPS);
                inten.putExtra("mode","1");
                inten.putExtra("cntid",CntID);
                startActivity(inten);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
