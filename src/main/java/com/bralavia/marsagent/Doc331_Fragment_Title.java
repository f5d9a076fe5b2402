/*
 * Shows the header of the document named by Var.docID as a two-column list, lets the user change
 * its state, date and buyer, prints it to PDF and exports it. LoadDocHeader reads the local
 * DocHeader row into the shared list data, and the SimpleAdapter AD displays that list. Row clicks
 * are routed by each row's Fieldname. Edits are written to Var.db first, and then the row is
 * either patched in place or the whole header is reloaded. SelectContragent builds a buyer picker.
 * Its path for a new buyer opens a card activity, and onActivityResult binds the stored CntID to
 * the document. The send button runs one of two background tasks, chosen by the TYPEBASE flag: one
 * writes an XML file, the other copies the header and its lines to a remote database.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;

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

/**
 * The fields below are shared by the dialog callbacks, the picker and the background tasks, so
 * they live on the fragment instead of in local variables.
 */
public class Doc331_Fragment_Title extends Fragment
{
    /**
     * Kept because the dialog callbacks and onActivityResult need it, both for a Context and to
     * reload the header.
     */
    View rootView;
    ListView mList;
    DatePickerDialog picker;
    String query;
    private Toolbar toolbar;
    /**
     * TypeDoc of the loaded header, set by LoadDocHeader and passed to PDF.PrintDoc; it stays 0 if
     * no header row was found.
     */
    int typedoc;

    Context context;
    /**
     * Guid of the contragent last created through the "new" dialog; onActivityResult reads it, and
     * it is null until one has been created.
     */
    private String CntID;

    /**
     * Backing list of AD, one map per row with keys Fieldname, Title and Value, plus Code on the
     * buyer row; LoadDocHeader adds rows in a fixed order: Closed, DocDate, DocNum, Title_Agent,
     * DocSum.
     */
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * Rows of the buyer picker, replaced on each SelectContragent call; the index of an appended
     * row is also used as a request code.
     */
    List<Map<String, String>> datav;
    SimpleAdapter AD;
    /**
     * Index checked in the state dialog, 0 for inactive and 1 for active; the same number is
     * written into DocHeader.Closed.
     */
    Integer aItem;
    AdapterCnt CntAdapter;
    /**
     * Intent action used to open the contragent card, with extras cntid and docid.
     */
    static final public String ACTIONCARDCONTRAGENT = "android.intent.action.CardContragent";

    /**
     * Wires up the list and the buttons before calling LoadDocHeader, so that AD exists when rows
     * are added and notifyDataSetChanged is called.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.doc331_fragment_title, container, false);
        context=rootView.getContext();

        mList = (ListView) rootView.findViewById(R.id.list);
        // Only the Title and Value keys are shown; Fieldname and Code stay hidden in the map and
        // are read by the click handler.
        String[] fromwhere = new String[] {"Title","Value"};
        AD = new SimpleAdapter(rootView.getContext(),data,R.layout.doc_listview,fromwhere,
                new int[] {R.id.title,R.id.value});
        mList.setAdapter(AD);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView,View view,int position,long l)
            {
                // Edits go into a copy of the clicked row, which is then put back at pos with
                // data.set; the DocNum and DocSum rows match no branch and do nothing.
                Map<String,String> datanum = new HashMap<String,String>();
                final Integer pos=position;
                datanum.putAll(data.get(position));
                String Fieldname=datanum.get("Fieldname");
                final String Value=datanum.get("Value");

                if(Fieldname.equals("Closed")){
                    // Preselects the current state: a Var.closed of "0" checks index 0, and any
                    // other value checks index 1.
                    if(Var.closed.equals("0")){
                        aItem=0;
                    }else{aItem=1;}
                    String[] mChooseCats = {"Не активный", "Активный"};
                    final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                    builder.setTitle("Состояние документа").setCancelable(false);
                    builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int id){
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id){
                            // OK stores the state checked in the list; Var.closed and the row text
                            // follow it.
                            String query="Update DocHeader set Closed = ? where Rowguid=?";
                            Var.db.execSQL(query, new Object[]{aItem, Var.docID});
                            Toast.makeText(rootView.getContext(),"Состояние изменено", Toast.LENGTH_SHORT).show();
                            // The local row text and Var.closed are updated only after the SQL
                            // update has run, so an exception from execSQL leaves both unchanged.
                            if(aItem==1){
                                datanum.put("Value","Активный");
                                Var.closed="1";
                            }else{
                                datanum.put("Value","Не активный");
                                Var.closed="0";
                            }
                            data.set(pos,datanum);
                            AD.notifyDataSetChanged();
                        }
                    });
                    // Picking an item only changes aItem and writes nothing; Cancel leaves the
                    // database alone, and aItem is set again from Var.closed the next time the
                    // dialog opens.
                    builder.setSingleChoiceItems(mChooseCats,aItem,new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int item){
                            aItem=item;
                        }
                    });
                    AlertDialog dlg=builder.create();
                    dlg.show();
                    // The buttons are coloured after show(), because an AlertDialog creates its
                    // buttons only once it has been shown.
                    Var.AlertDialogTitlecolor(dlg, rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
                    final Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    final Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                    positive_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
                }else if(Fieldname.equals("DocDate")){
                    // The Value is split on '-' into year, month and day, and the month is passed
                    // to the picker as month-1 because DatePickerDialog counts months from zero;
                    // Value must have at least three numeric parts, or parsing throws.
                    String [] aDate=Value.split("-");
                    int day=Integer.parseInt(aDate[2]);
                    int month=Integer.parseInt(aDate[1]);
                    int year=Integer.parseInt(aDate[0]);
                    picker=new DatePickerDialog(rootView.getContext(),
                            new DatePickerDialog.OnDateSetListener(){
                                @Override
                                public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
                                    // monthOfYear+1 turns the zero-based month back into a
                                    // calendar month before the string goes to Var.StrDateToStr
                                    // with the pattern yyyy-MM-dd.
                                    String date = Var.StrDateToStr(year + "-" + (monthOfYear + 1) + "-" +dayOfMonth,"yyyy-MM-dd");
                                    Var.con = Var.mssql.Connect(null);
                                    String query = "Update DocHeader set DocDate = ? where Rowguid=?";
                                    // If the update throws, the row keeps its old date and only a
                                    // toast is shown.
                                    try{
                                        Var.db.execSQL(query, new Object[]{date, Var.docID});
                                        datanum.put("Value",date);
                                        data.set(pos,datanum);
                                        AD.notifyDataSetChanged();
                                    }catch (Exception e){
                                        Toast.makeText(rootView.getContext(),"Ошибка. Дата не изменена", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, year, month-1,day);
                    picker.show();
                    Button positive_button = picker.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negative_button = picker.getButton(DialogInterface.BUTTON_NEGATIVE);
                    positive_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
                }else if(Fieldname.equals("Title_Agent")){
                    // An empty filter makes the picker list every contragent.
                    SelectContragent("");
                }
            }
        });


        Button btn_report = (Button) rootView.findViewById(R.id.btn_report);
        btn_report.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Each report goes to the same file, Download/order1.pdf under external storage,
                // and replaces the previous one.
                PDF.PrintDoc(rootView.getContext(), typedoc, Var.docID, Environment.getExternalStorageDirectory() + "/Download/order1.pdf");
            }
        });

        Button btn_send = (Button) rootView.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // When the TYPEBASE flag is false the document is exported to an XML file
                // (SendToCloud); otherwise it is sent to the server (SendToServer).
                if(!Var.dbHelper.GetLvl("","TYPEBASE")){
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("Экспорт документов");
                    ad.setMessage("Хотите отправить документы в облоко?");
                    ad.setPositiveButton("Да",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int arg1){
                            SendToCloud SendCloud=new SendToCloud();
                            // Only the first parameter is read, as typebase; the other two are
                            // never read.
                            SendCloud.execute(new String[]{"0","",""});
                        }
                    });
                    ad.setNegativeButton("Нет",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int arg1){
                            return;
                        }
                    });
                    ad.setCancelable(false);
                    AlertDialog dlg=ad.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg, context.getResources().getColor(android.R.color.holo_red_dark));
                    final Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    final Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }else{
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("Экспорт документов");
                    ad.setMessage("Хотите отправить документы на сервер?");
                    ad.setPositiveButton("Да",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int arg1){
                            SendToServer SendDoc=new SendToServer();
                            SendDoc.execute(new String[]{"0","",""});
                        }
                    });
                    ad.setNegativeButton("Нет",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int arg1){
                            return;
                        }
                    });
                    ad.setCancelable(false);
                    AlertDialog dlg=ad.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg, context.getResources().getColor(android.R.color.holo_red_dark));
                    final Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    final Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }
            }
        });
        LoadDocHeader(rootView);
        return rootView;
    }

    /**
     * Builds the buyer picker from the local contragent objects, optionally filtered by a title
     * substring, and shows it with three buttons. Clicking a row stores its guid as the document's
     * AgentID and reloads the header. "Search" asks for text and calls this method again. "New"
     * creates a contragent and opens its card.
     */
    public void SelectContragent(String Cnt){
        //Отабражаем список контрагентов
        datav = new ArrayList<Map<String,String>>();
        CntAdapter = new AdapterCnt(context,datav,false,false);

        // Each correlated subquery fetches one Mvl property of the contragent by field name, and
        // ifnull turns a missing property into ''; Price_2 is returned as Dolg.
        String query =" select Rowguid,Code,Title";
        query +=",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='ADRESS'),'') Adress";
        query +=",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='TELEFON'),'') Telefon";
        query +=",ifnull((Select Mvl from VarMvl where MasterID=Rowguid and fieldname='DATE'),'') Date";
        query +=",Price_2 Dolg ";
        query +=" from Object H where ClassID='CONTRAGENT'";
        String[] args=null;
        // Cnt "ab" binds "%ab%", which matches any title containing ab; an empty Cnt adds no
        // condition and no arguments.
        if(!Cnt.equals("")){
            query+=" and Title like ?";
            args=new String[]{"%"+Cnt+"%"};
        }
        query+=" order by title";

        Cursor cursor = Var.db.rawQuery(query,args);
        // With no matching rows, moveToFirst fails, isAfterLast is already true, the loop is
        // skipped and the dialog shows an empty list.
        cursor.moveToFirst();
        datav.clear();
        while(!cursor.isAfterLast())
        {
            Map<String,String> datacnt = new HashMap<String,String>();
            datacnt.put("rowguid",cursor.getString(cursor.getColumnIndex("Rowguid")));
            datacnt.put("code",cursor.getString(cursor.getColumnIndex("Code")));
            datacnt.put("title",cursor.getString(cursor.getColumnIndex("Title")));
            datacnt.put("adress",cursor.getString(cursor.getColumnIndex("Adress")));
            datacnt.put("telefon",cursor.getString(cursor.getColumnIndex("Telefon")));
            datacnt.put("date",cursor.getString(cursor.getColumnIndex("Date")));
            // Dolg is read as a float and passed with the pattern ######0.00 to Var.mFormat.
            datacnt.put("dolg",Var.mFormat("######0.00",cursor.getFloat(cursor.getColumnIndex("Dolg"))));
            datav.add(datacnt);
            cursor.moveToNext();
        }
        cursor.close();
        CntAdapter.notifyDataSetChanged();

        View dlglist=LayoutInflater.from(context).inflate(R.layout.search_contragent,null);
        final ListView pList = (ListView) dlglist.findViewById(R.id.list);
        pList.setAdapter(CntAdapter);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Выберите клиента").setCancelable(false);
        builder.setView(dlglist);

        // Like any AlertDialog button, "Search" closes the picker before the text dialog opens; OK
        // in that dialog then opens a new filtered picker.
        builder.setNeutralButton("Поиск",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int id){
                final View dlg_text = LayoutInflater.from(context).inflate(R.layout.dlg_enter_text, null);

                final EditText c_code=(EditText)dlg_text.findViewById(R.id.с_text);
                AlertDialog.Builder ad=new AlertDialog.Builder(context);
                ad.setView(dlg_text);
                TextView title=(TextView)dlg_text.findViewById(R.id.dlgtitle);
                title.setText("Поиск покупателя");
                ad.setPositiveButton("OK",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id){
                        // The recursive call builds a new datav, a new CntAdapter and a new
                        // dialog, so nothing from the previous picker is reused.
                        SelectContragent(c_code.getText().toString());
                    }
                });
                ad.setNegativeButton("Отмена",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id){
                        return;
                    }
                });
                ad.setCancelable(true);
                AlertDialog dlg=ad.create();
                dlg.show();
                final Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                final Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        });
        builder.setPositiveButton("Выход",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int id){
                dialog.cancel();
            }
        });
        // "New" asks for title, phone and address, then stores the object before any card activity
        // is started.
        builder.setNegativeButton("Новый",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int id){
                View dlgL = LayoutInflater.from(context).inflate(R.layout.dlg_new_contragent, null);
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("Ввод нового клиента");
                ad.setView(dlgL);
                final EditText c_title=(EditText)dlgL.findViewById(R.id.c_title);
                final EditText c_phone=(EditText)dlgL.findViewById(R.id.c_phone);
                final EditText c_adress=(EditText)dlgL.findViewById(R.id.c_adress);

                ad.setPositiveButton("Сохранить",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id){
                        // Kept in the CntID field rather than a local variable so onActivityResult
                        // can bind this contragent once the card returns.
                        CntID = Var.newID();
                        final String Code = Var.dbHelper.NewCode("CONTRAGENT");
                        String query = "Insert into Object (Rowguid,ClassID,Code,Title)";
                        query += " Values(?,'CONTRAGENT',?,?)";
                        // The object row holds only guid, class, code and title; address and phone
                        // go into per-object Mvl properties just below.
                        Var.db.execSQL(query, new Object[]{CntID, Code, c_title.getText().toString()});
                        Var.dbHelper.SetMvl(CntID, "ADRESS", c_adress.getText().toString());
                        Var.dbHelper.SetMvl(CntID, "TELEFON", c_phone.getText().toString());

                        // If any CODETER objects exist, a district must be chosen (or skipped)
                        // before the card opens; with none, the card opens straight away.
                        Cursor cursor=Var.db.rawQuery("Select * from Object where ClassID='CODETER'",null);
                        cursor.moveToFirst();
                        if(cursor.getCount()>0){
                            cursor.close();
                            final ArrayList<Item> ArrayDomain = new ArrayList<Item>();
                            final AdapterDomain adapterDomain = new AdapterDomain(context,ArrayDomain,"");
                            adapterDomain.LoadDomain("CODETER");
                            adapterDomain.notifyDataSetChanged();

                            View dlglist=LayoutInflater.from(context).inflate(R.layout.activity_domainitems,null);
                            final ListView pList = (ListView) dlglist.findViewById(R.id.list);
                            pList.setAdapter(adapterDomain);

                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Выберите район").setCancelable(false);
                            builder.setView(dlglist);
                            // Cancelling the district choice still appends the row and opens the
                            // card; only the TERID property is left unset.
                            builder.setNegativeButton("Отмена",new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int id){
                                    Map<String,String> datanum = new HashMap<String,String>();
                                    datanum.put("rowguid",CntID);
                                    datanum.put("code",Code);
                                    datanum.put("title",c_title.getText().toString());
                                    datanum.put("telefon","");
                                    datanum.put("date","");
                                    datanum.put("dolg","");
                                    // The row is appended so that datav.size()-1 is its index, and
                                    // that index is the request code; it carries no adress key.
                                    datav.add(datanum);
                                    Intent intent=new Intent(ACTIONCARDCONTRAGENT);
                                    intent.putExtra("cntid",CntID);
                                    intent.putExtra("docid",Var.docID);
                                    // onActivityResult ignores the request code and works from
                                    // CntID alone.
                                    startActivityForResult(intent,datav.size()-1);
                                    dialog.cancel();
                                }
                            });
                            final AlertDialog dlggoods=builder.create();
                            dlggoods.show();
                            pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    String RowID = adapterDomain.getRowguid(position);
                                    String Title = adapterDomain.getTitle(position);
                                    // Stores the chosen district's guid as the TERID reference of
                                    // the new contragent.
                                    Var.dbHelper.SetRvl(CntID, "TERID", RowID);

                                    Map<String,String> datanum = new HashMap<String,String>();
                                    datanum.put("rowguid",CntID);
                                    datanum.put("code",Code);
                                    datanum.put("title",c_title.getText().toString());
                                    datanum.put("telefon","");
                                    datanum.put("date","");
                                    datanum.put("dolg","");
                                    datav.add(datanum);
                                    Intent intent=new Intent(ACTIONCARDCONTRAGENT);
                                    intent.putExtra("cntid",CntID);
                                    intent.putExtra("docid",Var.docID);
                                    startActivityForResult(intent,datav.size()-1);
                                    dlggoods.cancel();
                                }
                            });
                            // The district dialog has only a negative button, so it closes through
                            // a list click or Cancel.
                            Button negative_button = dlggoods.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                        }else{
                            cursor.close();
                            Map<String,String> datanum = new HashMap<String,String>();
                            datanum.put("rowguid",CntID);
                            datanum.put("code",Code);
                            datanum.put("title",c_title.getText().toString());
                            datanum.put("telefon","");
                            datanum.put("date","");
                            datanum.put("dolg","");
                            datav.add(datanum);
                            Intent intent=new Intent(ACTIONCARDCONTRAGENT);
                            intent.putExtra("cntid",CntID);
                            intent.putExtra("docid",Var.docID);
                            startActivityForResult(intent,datav.size()-1);
                        }
                        // Closes the entry dialog; the picker was already closed by the button
                        // click that opened it.
                        dialog.cancel();
                    }
                });
                ad.setNegativeButton("Отмена",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int id){
                        return;
                    }
                });
                ad.setCancelable(false);
                AlertDialog dlg=ad.create();
                dlg.show();
                final Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                final Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        });

        final AlertDialog dlggoods=builder.create();
        dlggoods.show();
        // The listener is attached after show(); it still applies to every later click, because
        // the list view stays the same object.
        pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,String> datanum = new HashMap<String,String>();
                final Integer pos=position;
                // Copies the clicked row and writes its rowguid into DocHeader.AgentID of the
                // current document.
                datanum.putAll(datav.get(position));

                String query="Update DocHeader set AgentID=? where Rowguid =?";
                Var.db.execSQL(query, new Object[]{datanum.get("rowguid"), Var.docID});

                //Обновили окно шапка документа
                LoadDocHeader(rootView);
                // LoadDocHeader has already rebuilt data with the new buyer's title, so closing
                // the picker is all that is left.
                dlggoods.cancel();
            }
        });
        Button negative_button = dlggoods.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));

    }

    /**
     * Clears data and rebuilds it from the local DocHeader row of Var.docID, adding five display
     * rows per row found. It also sets Var.closed and typedoc as side effects. If the document has
     * no buyer yet, it opens the buyer picker at once. Several of the selected columns are not
     * read here.
     */
    public void LoadDocHeader(View rootView) {
        // data is cleared before the query, so a missing header row leaves the list empty and
        // Var.closed as it was.
        data.clear();
        Cursor cursor=Var.db.rawQuery("Select Closed,DocDate,DocNum,TypeDoc,AgentID, (select Title from Object O where O.Rowguid=AgentID) Client,ContragentID, (select Title from Object O where O.Rowguid=ContragentID) Title_Contragent,MolID,TypePay,TypePrice,(select Title from Object O where ClassID='PRICETYPE' and Code=TypePrice) Title_Price,Sum_1,DocSum,Sum_S from DocHeader where Rowguid=?",new String[]{Var.docID});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Var.closed=cursor.getString(cursor.getColumnIndex("Closed"));
            //Вытаскиваем тип документа (для последующего вывода в отчет)
            typedoc=cursor.getInt(cursor.getColumnIndex("TypeDoc"));

            Map<String,String> datanum = new HashMap<String,String>();
            datanum.put("Fieldname","Closed");
            datanum.put("Title","Состояние");
            // Only the exact string "0" shows as inactive; every other Closed value shows as
            // active.
            if(Var.closed.equals("0")){
                datanum.put("Value","Не активный");
            }else{datanum.put("Value","Активный");}
            data.add(datanum);

            //docdate,numdoc
            datanum = new HashMap<String,String>();
            datanum.put("Fieldname","DocDate");
            datanum.put("Title","Дата");
            datanum.put("Value",cursor.getString(cursor.getColumnIndex("DocDate")));
            data.add(datanum);

            datanum = new HashMap<String,String>();
            datanum.put("Fieldname","DocNum");
            datanum.put("Title","Номер документа");
            datanum.put("Value",cursor.getString(cursor.getColumnIndex("DocNum")));
            data.add(datanum);

            //buyer
            datanum = new HashMap<String,String>();
            datanum.put("Fieldname","Title_Agent");
            datanum.put("Title","Покупатель");
            datanum.put("Code",cursor.getString(cursor.getColumnIndex("AgentID")));
            datanum.put("Value",cursor.getString(cursor.getColumnIndex("Client")));
            data.add(datanum);

            // A document without AgentID opens the picker during loading; picking a buyer updates
            // AgentID and calls this method again, and by then the buyer row has a value.
            if(cursor.getString(cursor.getColumnIndex("AgentID"))==null){
                SelectContragent("");
            }

            datanum = new HashMap<String,String>();
            datanum.put("Fieldname","DocSum");
            datanum.put("Title","Сумма документа");
            datanum.put("Value",cursor.getString(cursor.getColumnIndex("DocSum")));
            data.add(datanum);

            cursor.moveToNext();
        }
        // The adapter is told once, after all rows are in place.
        AD.notifyDataSetChanged();
        cursor.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Asks the runtime for a garbage collection after the fragment is destroyed; the runtime
        // may ignore the request.
        Runtime.getRuntime().gc();
    }

    /**
     * Ignores requestCode, resultCode and the returned intent. Because the new Object row is
     * inserted before the card opens, the buyer is bound whenever ObjectExists reports CntID as a
     * stored object, whatever the card returned.
     */
    @Override public void onActivityResult(int requestCode,int resultCode,Intent data){
        if (Var.dbHelper.ObjectExists(CntID)) {
                String query = "Update DocHeader set AgentID=? where Rowguid =?";
                Var.db.execSQL(query, new Object[]{CntID, Var.docID});
            //Обновили окно шапка документа
            LoadDocHeader(rootView);
        }
    }

    /**
     * Writes the current document as an XML file into MarsAgent/Server on external storage and,
     * once written, marks it EXPORTED. The file name is BASENAME_stamp_TypeDoc_DocNum.xml, so base "B1", TypeDoc
     * 3 and DocNum "17" give B1_<stamp>_3_17.xml.
     */
    class SendToCloud extends AsyncTask<String,Void,Void> {
        ProgressDialog progressDialog;
        /**
         * Set from the first execute parameter.
         */
        String typebase = "0";
        /**
         * Set only after the file is written and the document is flagged, and read on the main
         * thread in onPostExecute to pick the message.
         */
        boolean written = false;

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the progress dialog can be shown here
            // before the background work starts.
            progressDialog = ProgressDialog.show(context,"Выгрузка документа в оболоко","Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Chooses between the "prepared" and "not written" messages according to written.
            Toast.makeText(context,written ? "Документы подготовлены для отправки" : "Файл для отправки не записан", Toast.LENGTH_LONG).show();
            AD.notifyDataSetChanged();
        }

        @Override protected Void doInBackground(String... params){
            typebase=params[0];
                Cursor cursor = Var.db.rawQuery("Select * from DocHeader where Rowguid=?", new String[]{Var.docID});
                cursor.moveToFirst();
                // With no local header row nothing is written, and written stays false.
                if (cursor.getCount() > 0) {

                        // The XML text comes from XML.WriteDoctoXml for this document's TypeDoc
                        // and guid, and is built before the file is opened.
                        String str = XML.WriteDoctoXml(cursor.getInt(cursor.getColumnIndex("TypeDoc")), Var.docID);
                        File dir = new File(Environment.getExternalStorageDirectory() + "/MarsAgent/", "Server");
                        // If the directory cannot be created, the FileWriter below throws an
                        // IOException, which the catch handles, so written stays false.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        String _date = Var.CurDate("yyyyMMdd_hhmmss");
                        String filename =
                                Var.dbHelper.GetMvl("", "BASENAME") + "_" + _date + "_" + cursor.getInt(cursor.getColumnIndex("TypeDoc")) + "_" + cursor.getString(cursor.getColumnIndex("DocNum")) + ".xml";
                        File sdFile = new File(dir.getPath(), filename);
                        // Only a written file marks the document EXPORTED.
                        try {
                            BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                            bw.write(str);
                            bw.close();
                            Var.dbHelper.SetLvl(Var.docID, "EXPORTED", true);
                            written = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
            return null;
        }
    }

    /**
     * Copies the current document to the remote database through the JDBC connection Var.con, on a
     * background thread. Any server header with the same guid is removed first. The buyer object
     * and its address, phone and district are made sure of on the server. Then the header and each
     * DocAction line are inserted, Closed is restored last, and the document is flagged EXPORTED
     * locally. An exception in the outer try shows its message and skips the EXPORTED flag.
     */
    class SendToServer extends AsyncTask<String,Void,Void>{
        ProgressDialog progressDialog;
        /**
         * Set from the first execute parameter.
         */
        String typebase="0";
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog=ProgressDialog.show(context,"Выгрузка документа на сервер","Ждите!");
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Runs on the main thread after doInBackground, whether or not the export succeeded,
            // so the progress dialog is always dismissed.
            AD.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(String... params) {
            typebase=params[0];
            String rowguid=Var.docID;
            // A null connection means the server could not be reached; then only the toast is
            // shown and nothing is exported or flagged.
            Var.con=Var.mssql.Connect(null);
            if(Var.con==null){
                // Toasts must be shown on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run(){
                        Toast.makeText(context,"Сервер не доступен.",Toast.LENGTH_LONG).show();
                    }
                });
            }else{
                try{
                    String query="select * from DocHeader H  where Rowguid=?";
                    boolean docsave=true;
                    // Errors while looking up or deleting an existing server header only show a
                    // toast; the insert below still runs.
                    try{
                        PreparedStatement stmt=Var.con.prepareStatement(query);
                        stmt.setString(1,rowguid);
                        ResultSet rs=stmt.executeQuery();
                        if(rs.next()){
                            // Two statements in one batch: the old header's Closed is set to 0,
                            // then the header is deleted; both placeholders take the same rowguid.
                            query="Update DocHeader Set Closed=0 where Rowguid=?";
                            query+=" Delete DocHeader where Rowguid=?";
                            PreparedStatement stmt2=Var.con.prepareStatement(query);
                            stmt2.setString(1,rowguid);
                            stmt2.setString(2,rowguid);
                            stmt2.execute();
                        }
                    }catch(final Exception e){
                        new Handler(Looper.getMainLooper()).post(new Runnable(){
                            @Override
                            public void run(){
                                Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if(docsave==true){
                        // Reads the local header again; the code expects the row to exist, because
                        // the cursor is read right after moveToFirst.
                        Cursor cursor=Var.db.rawQuery("Select * from DocHeader where Rowguid=?",new String[]{rowguid});
                        cursor.moveToFirst();
                        // Runs only when the document has a buyer: the server object is created
                        // from the local code and title if it is missing, and its ADRESS, TELEFON
                        // and TERID are written either way.
                        if(cursor.getString(cursor.getColumnIndex("AgentID"))!=null) {
                            boolean isExists = Var.mssql.ObjectExists(Var.con,cursor.getString(cursor.getColumnIndex("AgentID")));
                            if(isExists==false){
                                Var.mssql.ObjectCreate(Var.con,"CONTRAGENT",cursor.getString(cursor.getColumnIndex("AgentID")),Var.dbHelper.CodeByID(cursor.getString(cursor.getColumnIndex("AgentID"))),Var.dbHelper.TitleByID(cursor.getString(cursor.getColumnIndex("AgentID"))));
                            }
                            Var.mssql.SetMVL(Var.con,cursor.getString(cursor.getColumnIndex("AgentID")),"ADRESS",Var.dbHelper.GetMvl(cursor.getString(cursor.getColumnIndex("AgentID")),"ADRESS"));
                            Var.mssql.SetMVL(Var.con,cursor.getString(cursor.getColumnIndex("AgentID")),"TELEFON",Var.dbHelper.GetMvl(cursor.getString(cursor.getColumnIndex("AgentID")),"TELEFON"));
                            Var.mssql.SetRVL(Var.con,cursor.getString(cursor.getColumnIndex("AgentID")),"TERID",Var.dbHelper.GetRvl(cursor.getString(cursor.getColumnIndex("AgentID")),"TERID"));
                        }

                        String VdcID=cursor.getString(cursor.getColumnIndex("VDCID"));
                        String pul=cursor.getString(cursor.getColumnIndex("DocSum"));

                        List<String> args=new ArrayList<String>();
                        // The T-SQL variables hold the guid, VdcID and date once, so the insert
                        // can reuse them, for example to derive Date_Up with
                        // dbo.DateFirst('m',@DocDate).
                        query=" Declare @Rowguid uniqueidentifier Set @Rowguid=? ";
                        args.add(rowguid);
                        query+=" Declare @VdcID uniqueidentifier Set @VdcID=? ";
                        args.add(VdcID);
                        query+=" Declare @DocDate datetime Set @DocDate=Convert(datetime,?,102)";
                        args.add(cursor.getString(cursor.getColumnIndex("DocDate")));
                        query+=" Declare @Date_Up datetime Set @Date_Up=dbo.DateFirst('m',@DocDate)";

                        // args must stay in the same order as the '?' marks. A null AgentID or
                        // ContragentID is written as a literal null with no argument, so both set
                        // gives 12 arguments and one null gives 11.
                        query+=" Insert into DocHeader (Rowguid,TypeDoc,VdcID,AgentID,ContragentID,MolID,TypePay,TypePrice,Date_Up,DocDate,DocNum,DocSum,BaseName)";
                        // Closed is recorded now but not inserted; it is applied by a separate
                        // update after all lines are in.
                        boolean closed=false;
                        if(cursor.getString(cursor.getColumnIndex("Closed")).equals("1")){
                            closed=true;
                        }
                        query+=" values(?";
                        args.add(rowguid);
                        query+=",?,@VdcID";
                        args.add(cursor.getString(cursor.getColumnIndex("TypeDoc")));
                        if(cursor.getString(cursor.getColumnIndex("AgentID"))==null){
                            query+=",null";
                        }else{
                            query+=",?";
                            args.add(cursor.getString(cursor.getColumnIndex("AgentID")));
                        }
                        if(cursor.getString(cursor.getColumnIndex("ContragentID"))==null){
                            query+=",null";
                        }else{
                            query+=",?";
                            args.add(cursor.getString(cursor.getColumnIndex("ContragentID")));
                        }
                        query+=",?";
                        // The MolID column receives the TORGAGENTID reference of Var.VarID(),
                        // passed through Var.GuidToStr, not the local MolID value.
                        args.add(Var.GuidToStr(Var.dbHelper.GetRvl(Var.VarID(),"TORGAGENTID")));
                        query+=",?";
                        args.add(cursor.getString(cursor.getColumnIndex("TypePay")));
                        query+=",?";
                        args.add(cursor.getString(cursor.getColumnIndex("TypePrice")));
                        query+=",@Date_Up";
                        query+=",@DocDate";
                        // The server computes the document number with dbo.DocNum from VdcID and
                        // the date as an integer, so the local DocNum is not sent.
                        query+=",dbo.DocNum(@VdcID,dbo.DateToint(@DocDate))";
                        query+=",?";
                        // Decimal commas become dots before binding, so "12,50" is sent as
                        // "12.50".
                        args.add(pul.replace(",","."));
                        query+=",? )";
                        args.add(cursor.getString(cursor.getColumnIndex("BaseName")));

                        PreparedStatement stmt=Var.con.prepareStatement(query);
                        // Every argument is bound as a string, and JDBC indexes start at 1, hence
                        // i+1.
                        for(int i=0;i<args.size();i++){
                            stmt.setString(i+1,args.get(i));
                        }
                        stmt.execute();

                        cursor.close();
                        //заносим табличную часть
                        cursor=Var.db.rawQuery("select * from DocAction where DocID=?",new String[]{rowguid});
                        cursor.moveToFirst();
                        // One insert per local DocAction line: GoodsID goes to Cor_2_ID, San fills
                        // both San_1 and CountAction, and Pul fills SumAction.
                        while(!cursor.isAfterLast()) {
                            String price=cursor.getString(cursor.getColumnIndex("Price")).replace(",",".");
                            String san=cursor.getString(cursor.getColumnIndex("San")).replace(",",".");
                            String prc=cursor.getString(cursor.getColumnIndex("Prc")).replace(",",".");
                            pul=cursor.getString(cursor.getColumnIndex("Pul")).replace(",",".");
                            query="Insert into DocAction (MasterID,VdcID,Ord,Cor_2_ID,Price,Prc,San_1,CountAction,SumAction) values(?,?,?,?,?,?,?,?,?) ";
                            PreparedStatement stmtaction=Var.con.prepareStatement(query);
                            stmtaction.setString(1,rowguid);
                            stmtaction.setString(2,VdcID);
                            stmtaction.setString(3,cursor.getString(cursor.getColumnIndex("Ord")));
                            stmtaction.setString(4,cursor.getString(cursor.getColumnIndex("GoodsID")));
                            stmtaction.setString(5,price);
                            stmtaction.setString(6,prc);
                            stmtaction.setString(7,san);
                            stmtaction.setString(8,san);
                            stmtaction.setString(9,pul);
                            stmtaction.execute();
                            cursor.moveToNext();
                        }
                        // Applied only to documents that were closed locally; the guid is passed
                        // through Var.GuidToStr before binding.
                        if(closed){
                            query="Update DocHeader Set Closed=1 where Rowguid=?";
                            PreparedStatement stmt2=Var.con.prepareStatement(query);
                            stmt2.setString(1,Var.GuidToStr(rowguid));
                            stmt2.execute();
                        }
                        // The connection is closed here, after the header, the lines and the
                        // Closed update have all been sent.
                        Var.con.close();
                    }//end if docsave
                    // Reached only when no exception left the outer try, but errors in the earlier
                    // lookup-and-delete step do not prevent it.
                    Var.dbHelper.SetLvl(rowguid,"EXPORTED",true);
                }catch(final Exception e){
                    // doInBackground runs off the main thread, so the message is posted to the
                    // main Looper before the Toast is shown.
                    new Handler(Looper.getMainLooper()).post(new Runnable(){
                        @Override
                        public void run(){
                            Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return null;
        }
    }
}
