/*
 * Lists the line items of the current document (rows of DocAction whose DocID is Var.docID) and
 * lets the user edit, zero, delete or add them. onCreateView and onActivityResult load the rows
 * into the shared `data` list behind the adapter AD. The long-press, tap and edit-dialog handlers
 * then change the database first and afterwards patch the matching map in `data` at the same
 * position. After each change, the sum of Pul over the document is read back from the database,
 * written to DocHeader.DocSum minus that header's Sum_S, and shown in f_SumAction. onCreateView
 * must run before any handler, since they all use rootView, mList and AD.
 */
package com.bralavia.marsagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Doc331_Fragment_Goods extends Fragment {
    
    /**
     * Adapter currently attached to mList. Every handler calls notifyDataSetChanged on it after
     * changing `data`, so onActivityResult reassigns it whenever it attaches a new adapter.
     */
    SimpleAdapter AD;
    View rootView;
    ListView mList;
    /**
     * One map per DocAction row, with keys rowguid, ord, cor_2, title, san, price, prc and
     * sumaction. Indexes match ListView positions, which the dialog handlers rely on when they
     * replace or remove an entry by position.
     */
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    Context context;
    /**
     * Document total of Pul. onCreateView and the request-99 reload add it up row by row; the
     * other handlers reread it with sum(Pul) from the database.
     */
    Float sumAction;
    Integer aItem;
    /**
     * May be null if the layout has no c_sumPul view, so every write to it is guarded.
     */
    TextView f_SumAction;
    String query;
    /**
     * Price level read from DocHeader.TypePrice in the scan branch of onActivityResult; it decides
     * which Price_n column a scanned item gets.
     */
    String typeprice;

    public static final String ACTIONSCAN = "android.intent.action.SCAN";
    /**
     * Action for the goods card screen, started with the row's GoodsID in the "goodsid" extra.
     */
    public static final String ACTIONCARDGOODS = "android.intent.action.CardGoods";
    /**
     * Action for the goods picker, started for result with request code 99 so onActivityResult
     * reloads the list on return.
     */
    public static final String ACTIONGOODS = "android.intent.action.GOODS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is stored in a field because the dialog handlers, InsertGoods and
        // onActivityResult take their Context from it.
        rootView = inflater.inflate(R.layout.doc331_fragment_goods, container, false);
        sumAction = 0.0f;
        // A view built again for the same fragment starts its rows afresh.
        data.clear();
        // The two correlated subselects fetch the goods Code and Title from Object for each row's
        // GoodsID. Ordering by Ord keeps list positions in line with the document's line numbers.
        Cursor cursor = Var.db.rawQuery("select Rowguid,Ord,(select Code  from Object O where O.Rowguid=GoodsID) Cor_2,(select Title from Object O where O.Rowguid=GoodsID) Title,Price,Prc,San,Pul from DocAction A where DocID='" + Var.docID + "' order by Ord", null);
        // On an empty result, isAfterLast is already true, so the loop is skipped and the list and
        // total stay empty and 0.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Map<String, String> datanum;
            datanum = new HashMap<String, String>();
            datanum.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
            datanum.put("ord", cursor.getString(cursor.getColumnIndex("Ord")));
            datanum.put("cor_2", cursor.getString(cursor.getColumnIndex("Cor_2")));
            datanum.put("title", cursor.getString(cursor.getColumnIndex("Title")));
            datanum.put("san", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("San"))));
            // String.format uses the default locale, so the decimal separator may be a comma.
            // Later parsing replaces commas with dots for that reason.
            datanum.put("price", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Price"))));
            datanum.put("prc", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("Prc"))));

            // The sumaction column follows this rule. A nonzero Pul shows the amount, e.g. 150
            // gives "150.00". A zero Pul with a nonzero San shows the "акция" label, and both zero
            // give a blank cell.
            if (cursor.getFloat(cursor.getColumnIndex("Pul")) == 0) {
                if (cursor.getFloat(cursor.getColumnIndex("San")) == 0) {
                    datanum.put("sumaction", "");
                } else {
                    datanum.put("sumaction", "акция");
                }
            } else {
                datanum.put("sumaction", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Pul"))));
            }
            // Zero-Pul rows add nothing, so the total equals the database's sum(Pul) for the
            // document.
            sumAction = sumAction + cursor.getFloat(cursor.getColumnIndex("Pul"));
            data.add(datanum);
            cursor.moveToNext();
        }

        cursor.close();

        mList = (ListView) rootView.findViewById(R.id.list);
        f_SumAction = (TextView) rootView.findViewById(R.id.c_sumPul);

        // Keys are matched in order to the view ids in the next line, so both arrays must stay the
        // same length and in the same order.
        String[] fromwhere = {"ord", "cor_2", "title", "san", "price", "sumaction"};

        SimpleAdapter adapter = AD = new SimpleAdapter(rootView.getContext(), data, R.layout.docgoods, fromwhere, new int[]{R.id.ord, R.id.cor_2, R.id.title, R.id.san, R.id.price, R.id.sumaction});

        mList.setAdapter(adapter);

        // Long-press opens a three-button dialog for the pressed row: zero its amount, delete it,
        // or open its goods card.
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Captured as final for the button listeners. They all index `data` with it, so
                // the list must not change between the long-press and the button press.
                final int positionToRemove = position;
                AlertDialog.Builder adb = new AlertDialog.Builder(rootView.getContext());
                adb.setMessage("Операции над строкой");
                // Sets the row's Pul to 0 but keeps its quantity, so the row then shows the
                // "акция" label.
                adb.setNegativeButton("Акция", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> datanum = new HashMap<String, String>();
                        // The row is copied into a new map and then swapped in with data.set,
                        // rather than edited in place.
                        datanum.putAll(data.get(positionToRemove));
                        String rowguid = datanum.get("rowguid");
                        Var.db.execSQL("Update DocAction set Pul=0 where Rowguid='" + rowguid + "'");
                        // The total is reread from the database after the update rather than
                        // adjusted locally, so it always matches the stored rows.
                        Cursor cursor = Var.db.rawQuery("Select sum(Pul) from DocAction where DocID='" + Var.docID + "'", null);
                        cursor.moveToFirst();

                        sumAction = cursor.getFloat(0);
                        cursor.close();

                        // DocSum is the sum of Pul minus the header's Sum_S. For example, row
                        // amounts of 300 and 200 with Sum_S 20 give a DocSum of 480.
                        Var.db.execSQL("Update DocHeader set DocSum=" + Var.FloatToSql(sumAction) + "-Sum_S where Rowguid='" + Var.docID + "'");

                        if (f_SumAction != null) {
                            f_SumAction.setText(String.format("%.2f", sumAction));
                        }

                        // Same rule as the list: without a quantity the row shows nothing.
                        datanum.put("sumaction", Var.StrToFloat(datanum.get("san")) == 0 ? "" : "акция");
                        // Replacing the entry at the same index keeps the list position of the row
                        // unchanged.
                        data.set(positionToRemove, datanum);

                        AD.notifyDataSetChanged();

                    }
                });
                // Deletes the row from DocAction, refreshes the totals, then drops it from `data`.
                // The Ord values of the remaining rows are left as they are, so gaps in numbering
                // can appear.
                adb.setPositiveButton("Удалить", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> datanum = new HashMap<String, String>();
                        datanum.putAll(data.get(positionToRemove));
                        String rowguid = datanum.get("rowguid");
                        Var.db.execSQL("Delete from DocAction where Rowguid='" + rowguid + "'");
                        Cursor cursor = Var.db.rawQuery("Select sum(Pul) from DocAction where DocID='" + Var.docID + "'", null);
                        cursor.moveToFirst();

                        sumAction = cursor.getFloat(0);
                        cursor.close();

                        Var.db.execSQL("Update DocHeader set DocSum=" + Var.FloatToSql(sumAction) + "-Sum_S where Rowguid='" + Var.docID + "'");

                        if (f_SumAction != null) {
                            f_SumAction.setText(String.format("%.2f", sumAction));
                        }
                        // Removal from `data` comes after the database work so that
                        // positionToRemove still points at this row while its rowguid is read.
                        data.remove(positionToRemove);

                        AD.notifyDataSetChanged();
                    }
                });
                // Looks up the row's GoodsID in DocAction, since the list map does not hold it,
                // and opens the goods card for that item.
                adb.setNeutralButton("Карточка", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Map<String, String> datanum = new HashMap<String, String>();
                        datanum.putAll(data.get(positionToRemove));
                        String rowguid = datanum.get("rowguid");
                        Cursor cursor = Var.db.rawQuery("Select GoodsID from DocAction where Rowguid='" + rowguid + "'", null);
                        cursor.moveToFirst();
                        String GoodsID = cursor.getString(0);
                        cursor.close();
                        Intent intent = new Intent(ACTIONCARDGOODS);
                        intent.putExtra("goodsid", GoodsID);
                        startActivity(intent);

                    }
                });

                AlertDialog dlg = adb.create();
                dlg.show();
                // AlertDialog.getButton only returns the buttons once the dialog has been shown,
                // which is why the colouring follows show().
                Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                positive_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));

                // Returning true consumes the long-press, so the item click listener does not also
                // fire and open the edit dialog.
                return true;
            }
        });

        // A short tap opens the edit dialog for the tapped row, passing its position so the dialog
        // can update the same entry in `data`.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, String> datanum = new HashMap<String, String>();
                final Integer pos = position;
                datanum.putAll(data.get(position));
                String RowID = datanum.get("rowguid");

                SetDocCount(rootView, RowID, pos);

            }

        });

        if (f_SumAction != null) {
            f_SumAction.setText(String.format("%.2f", sumAction));
        }

        // Opens the goods picker. The result returns to onActivityResult with request code 99,
        // which reloads every row rather than adding one.
        FloatingActionButton fab_n = (FloatingActionButton) rootView.findViewById(R.id.fab_new);
        fab_n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACTIONGOODS);
                intent.putExtra("docid", Var.docID);
                intent.putExtra("issaldo", "0");

                startActivityForResult(intent, 99);

            }
        });

        return rootView;
    }

    /**
     * Appends a new DocAction row for GoodsID at the next Ord, adds it to the end of `data`, then
     * opens the edit dialog on it. RowID must be a new unique Rowguid; the scan branch passes a
     * random UUID.
     */
    public void InsertGoods(final View rootView, String RowID, final String GoodsID, final String Price) {

        Cursor cursor = Var.db.rawQuery("Select Ord from DocAction where DocID='" + Var.docID + "' order by Ord DESC limit 1", null);
        cursor.moveToFirst();

        final Integer ord;

        // The query returns the highest Ord in the document. For example, existing Ords 1, 2 and 5
        // give a new Ord of 6; an empty document gives 1.
        if (cursor.getCount() > 0) {
            ord = cursor.getInt(0) + 1;
        } else {
            ord = 1;
        }

        cursor.close();

        // Commas in Price are turned into dots so the value parses as an SQL number literal, e.g.
        // "12,50" becomes 12.50. San and Pul are not set here and keep the table's defaults.
        Var.db.execSQL("Insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price) values('" + RowID.toString() + "','" + Var.docID + "'," + String.valueOf(ord) + ",'" + GoodsID.toString() + "'," + Price.replace(",", ".") + ") ");

        // The inserted row is read back so the new list entry shows the stored values, including
        // the defaults for San and Pul, along with Code and Title from Object.
        cursor = Var.db.rawQuery("Select *,(Select Code from Object O where O.Rowguid=GoodsID) Cor_2,(Select Title from Object O where O.Rowguid=GoodsID) Title from DocAction where  Rowguid='" + RowID.toString() + "'", null);
        cursor.moveToFirst();

        Map<String, String> datanumIns = new HashMap<String, String>();
        datanumIns.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
        datanumIns.put("ord", cursor.getString(cursor.getColumnIndex("Ord")));
        datanumIns.put("cor_2", cursor.getString(cursor.getColumnIndex("Cor_2")));
        datanumIns.put("title", cursor.getString(cursor.getColumnIndex("Title")));
        datanumIns.put("san", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("San"))));
        datanumIns.put("price", Var.mFormat("#####0.00", cursor.getFloat(cursor.getColumnIndex("Price"))));
        // Here sumaction always shows Pul as an amount, without the blank/label rule used when the
        // list is loaded.
        datanumIns.put("sumaction", Var.mFormat("######0.00", cursor.getFloat(cursor.getColumnIndex("Pul"))));

        data.add(datanumIns);
        cursor.close();

        AD.notifyDataSetChanged();

        // The new row was appended last, so its position is data.size() - 1.
        SetDocCount(rootView, RowID, data.size() - 1);

    }

    /**
     * Shows a modal dialog with editable fields for one DocAction row. Price and percent appear
     * only when the agent has the matching permission; quantity always appears. On save it checks
     * stock, computes the row amount, writes the row, refreshes the document total and updates
     * `data` at `position`.
     */
    public void SetDocCount(final View rootView, final String RowID, final Integer position) {

        final String rowAction = RowID;
        final Integer pos = position;

        String titleGoods = "";

        Cursor cursor = Var.db.rawQuery("Select * ,(select Title from Object O where O.Rowguid=GoodsID) Title From DocAction where Rowguid='" + rowAction + "'", null);

        // On a fresh cursor, moveToNext lands on the first row. The values read here are the row's
        // stored values before editing; save uses them as fallbacks and in the stock check.
        cursor.moveToNext();
        final Float PriceAction = cursor.getFloat(cursor.getColumnIndex("Price"));
        final Float PrcAction = cursor.getFloat(cursor.getColumnIndex("Prc"));
        final Float SanAction = cursor.getFloat(cursor.getColumnIndex("San"));
        final String GoodsID = cursor.getString(cursor.getColumnIndex("GoodsID"));

        List<Map<String, String>> dataG = new ArrayList<Map<String, String>>();

        // Each matching row adds its fields to dataG. Title is taken from the last row read and
        // becomes the dialog title.
        while (!cursor.isAfterLast()) {
            titleGoods = cursor.getString(cursor.getColumnIndex("Title"));

            Map<String, String> datanum = new HashMap<String, String>();

            Map<String, String> datanum1;

            // The Price field is offered only when GetLvl allows TORGAGENTPRICECHANGE. Otherwise
            // save keeps the stored price.
            if (Var.dbHelper.GetLvl(Var.VarID(),"TORGAGENTPRICECHANGE")) {

                datanum = new HashMap<String, String>();
                datanum.put("Type", "2");
                datanum.put("Fieldname", "Price");
                datanum.put("Title", "Цена");
                datanum.put("Value", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Price"))));

                dataG.add(datanum);
            }

            if (Var.dbHelper.GetLvl(Var.VarID(),"TORGAGENTSETPRC")) {
                datanum = new HashMap<String, String>();
                datanum.put("Type", "1");
                datanum.put("Fieldname", "Prc");
                datanum.put("Title", "Процент");

                // A zero percent is shown as an empty field rather than "0".
                if (cursor.getFloat(cursor.getColumnIndex("Prc")) == 0) {
                    datanum.put("Value", "");
                } else {
                    datanum.put("Value", Var.mFormat("###", cursor.getFloat(cursor.getColumnIndex("Prc"))));
                }

                dataG.add(datanum);

            }

            // The quantity field is added on every pass, so dataG always ends with it.
            datanum1 = new HashMap<String, String>();
            datanum1.put("Type", "1");
            datanum1.put("Fieldname", "CountAction");
            datanum1.put("Title", "Количество");

            if (cursor.getFloat(cursor.getColumnIndex("San")) == 0) {
                datanum1.put("Value", "");
            } else {
                datanum1.put("Value", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("San"))));
            }

            dataG.add(datanum1);
            cursor.moveToNext();

        }

        cursor.close();

        View dlglist = (LayoutInflater.from(rootView.getContext())).inflate(R.layout.dlg_list, null);

        final ListView mListG = (ListView) dlglist.findViewById(R.id.list);

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

        // With setCancelable(false), back and outside taps do not close the dialog; only its
        // buttons do.
        builder.setTitle(titleGoods).setCancelable(false);

        builder.setView(dlglist);
        builder.setNegativeButton("Отмена", null);

        final ListView mListG1 = mListG;
        final List<Map<String, String>> dataG1 = dataG;

        DialogInterface.OnClickListener saveListener = null;
        saveListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {

                String price = "";
                String prc = "";
                String countAction = "";

                // Each dataG entry lines up by index with a row of mListG. Its Fieldname decides
                // which of the three strings receives that row's EditText text. Fields not shown
                // stay "".
                Integer k = dataG.size();

                Map<String, String> datanum = new HashMap<String, String>();

                for (Integer i=0;i<k;i++) {
                     datanum.putAll(dataG.get(i));
                     String fieldName = datanum.get("Fieldname");

                     // Reads the text from the row view at index i. See getViewByPosition for how
                     // rows outside the visible range are obtained.
                     EditText editText = (EditText) getViewByPosition(i,mListG).findViewById(R.id.value);

                     if (fieldName.equals("Prc")) {
                        prc = editText.getText().toString();
                     }
                     if (fieldName.equals("Price")) {
                        price = editText.getText().toString();
                     }
                     if (fieldName.equals("CountAction")) {
                         countAction = editText.getText().toString();
                     }
                 }

                String sumS;

                // An empty quantity means 0. A comma is turned into a dot so Float.valueOf accepts
                // it, e.g. "1,5" becomes 1.5.
                if (countAction.equals("")) {
                    countAction = "0";
                } else {
                    countAction = countAction.replace(",",".");
                }

                Boolean ok;

                // The row's old quantity is added back before subtracting the new one. For
                // example, GetRealSaldo 3, old San 2 and new quantity 6 give 3 + 2 - 6 = -1.
                Float sanost = Var.dbHelper.GetRealSaldo(GoodsID) + SanAction - Float.valueOf(countAction);

                // A save is refused only when the result is negative and the MOBILESALDO level
                // from GetIvl is below 2; at level 2 or above a negative result is allowed.
                ok = (sanost < 0) & (Var.dbHelper.GetIvl(Var.VarID(), "MOBILESALDO") < 2);

                // On refusal nothing is written; a notification sound and a toast are the only
                // feedback, and the dialog still closes below.
                if (ok) {
                    Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(rootView.getContext(), notify);
                    r.play();

                    Toast.makeText(rootView.getContext(), "Нет остатка", Toast.LENGTH_SHORT).show();
                } else {

                    Float sumAction;

                    // Fields hidden by permission take the row's stored values captured before the
                    // dialog opened, so hiding a field never overwrites it with 0.
                    if (Var.dbHelper.GetLvl(Var.VarID(), "TORGAGENTPRICECHANGE")) {
                        if (price.equals("")) {
                            price = "0";
                        } else {
                            price = price.replace(",", ".");
                        }
                    } else {
                        price = String.valueOf(PriceAction);
                    }

                    if (Var.dbHelper.GetLvl(Var.VarID(), "TORGAGENTSETPRC")) {
                        if (prc.equals("")) {
                            prc = "0";
                        } else {
                            prc = prc.replace(",", ".");
                        }
                    } else {
                        prc = String.valueOf(PrcAction);
                    }

                    // With no percent, the amount is price × quantity. Otherwise the percent is
                    // taken off the price first; for example, price 100, percent 10 and quantity 3
                    // give (100 - 10) × 3 = 270.
                    if (Float.valueOf(prc)==0) {
                        sumAction = (Float.valueOf(price) * Float.valueOf(countAction));
                    } else {
                        sumAction = (Float.valueOf(price) - (Float.valueOf(price) * Float.valueOf(prc) / 100)) * Float.valueOf(countAction);
                    }

                    sumS = String.valueOf(sumAction);
                    // All values go in as bound parameters, so the dot-form strings only need to
                    // parse as numbers, not form SQL text.
                    Var.db.execSQL("Update DocAction set San=?,Prc=?,price=?,Pul=? where rowguid=?",
                            new Object[]{Double.valueOf(countAction), Double.valueOf(prc), Double.valueOf(price), Double.valueOf(sumS), rowAction.toString()});

                    // The document total is reread after the update so it includes the new Pul,
                    // then written to DocSum as in the long-press handlers.
                    Cursor cursor = Var.db.rawQuery("Select sum(Pul) from DocAction where DocID='" + Var.docID + "'", null);
                    cursor.moveToNext();

                    sumAction = cursor.getFloat(0);

                    cursor.close();

                    Var.db.execSQL("Update DocHeader set DocSum= " + Var.FloatToSql(sumAction) + "-Sum_S where rowguid='" + Var.docID + "'");

                    // The saved row is fetched again and turned into display strings with the same
                    // sumaction rule used when the list is loaded.
                    cursor = Var.db.rawQuery("select Rowguid,Ord,(select Code  from Object O where O.Rowguid=GoodsID) Cor_2,(select Title from Object O where O.Rowguid=GoodsID) Title,Price,Prc,San,Pul from DocAction A where Rowguid='" + rowAction.toString() + "'", null);
                    cursor.moveToFirst();

                    Map<String, String> datapos = new HashMap<String, String>();
                    // The existing map at pos is copied first, so any key not refreshed by the
                    // loop keeps its old value.
                    datapos.putAll(data.get(pos));

                    while (!cursor.isAfterLast()) {
                        datapos.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
                        datapos.put("ord", cursor.getString(cursor.getColumnIndex("Ord")));
                        datapos.put("cor_2", cursor.getString(cursor.getColumnIndex("Cor_2")));
                        datapos.put("title", cursor.getString(cursor.getColumnIndex("Title")));
                        datapos.put("san", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("San"))));
                        datapos.put("price", Var.mFormat("#####0.00", cursor.getFloat(cursor.getColumnIndex("Price"))));
                        datapos.put("prc", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("Prc"))));

                        if (cursor.getFloat(cursor.getColumnIndex("Pul")) == 0) {
                            if (cursor.getFloat(cursor.getColumnIndex("San")) == 0) {
                                datapos.put("sumaction", "");
                            } else {
                                datapos.put("sumaction", "акция");
                            }
                        } else {
                            datapos.put("sumaction", Var.mFormat("#####0.00", cursor.getFloat(cursor.getColumnIndex("Pul"))));
                        }

                        cursor.moveToNext();
                    }

                    data.set(pos, datapos);

                    if (f_SumAction != null) {
                        f_SumAction.setText(String.format("%.2f", sumAction));
                    }

                    AD.notifyDataSetChanged();
                    cursor.close();
                }

                // Closes the dialog on both the saved and the refused path.
                dialog.cancel();
            }
        };

        builder.setPositiveButton("Сохранить", saveListener);

        // The field list is attached before create() so the dialog shows all fields as soon as it
        // opens.
        EnterAdapter eAdapter = new EnterAdapter(rootView.getContext(), dataG1);
        mListG1.setAdapter(eAdapter);

        final AlertDialog dlggoods = builder.create();

        // let the EditTexts inside the dialog receive focus and show the keyboard
        mListG1.post(new Runnable() {
            @Override
            public void run() {
                dlggoods.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        });

        // The buttons are fetched after show(), when getButton can return them.
        dlggoods.show();
        Button positive_button = dlggoods.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
        positive_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(rootView.getContext().getResources().getColor(android.R.color.holo_red_dark));

    }

    /**
     * Returns the view for a list position. For a visible row it is the on-screen child, holding
     * what the user typed; any other position gets a new view built by the adapter. For example,
     * with first visible 3 and 4 children, positions 3 to 6 are visible, so position 5 gives child
     * 2 and position 8 gives a new view.
     */
    public View getViewByPosition(int pos, ListView listView) {

        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the goods screen always reloads, whatever the result code; any other
        // request that ends with RESULT_OK is read as a barcode scan.
        if (requestCode == 99) {

            // This reload matches onCreateView, so rows added or changed in the goods picker
            // appear in Ord order.
            sumAction = 0.0f;
            data.clear();
            Cursor cursor = Var.db.rawQuery("select Rowguid,Ord,(select Code  from Object O where O.Rowguid=GoodsID) Cor_2,(select Title from Object O where O.Rowguid=GoodsID) Title,Price,Prc,San,Pul from DocAction A where DocID='" + Var.docID + "' order by Ord", null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Map<String, String> datanum;
                datanum = new HashMap<String, String>();
                datanum.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
                datanum.put("ord", cursor.getString(cursor.getColumnIndex("Ord")));
                datanum.put("cor_2", cursor.getString(cursor.getColumnIndex("Cor_2")));
                datanum.put("title", cursor.getString(cursor.getColumnIndex("Title")));
                datanum.put("san", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("San"))));
                datanum.put("price", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Price"))));
                datanum.put("prc", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("Prc"))));

                if (cursor.getFloat(cursor.getColumnIndex("Pul")) == 0) {
                    if (cursor.getFloat(cursor.getColumnIndex("San")) == 0) {
                        datanum.put("sumaction", "");
                    } else {
                        datanum.put("sumaction", "акция");
                    }
                } else {
                    datanum.put("sumaction", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Pul"))));
                }
                sumAction = sumAction + cursor.getFloat(cursor.getColumnIndex("Pul"));
                data.add(datanum);
                cursor.moveToNext();
            }

            cursor.close();

            String[] fromwhere = {"ord", "cor_2", "title", "san", "price", "sumaction"};

            // A new adapter replaces the old one, and AD is reassigned so later
            // notifyDataSetChanged calls reach the adapter on screen.
            SimpleAdapter adapter = AD = new SimpleAdapter(rootView.getContext(), data, R.layout.docgoods, fromwhere, new int[]{R.id.ord, R.id.cor_2, R.id.title, R.id.san, R.id.price, R.id.sumaction});

            mList.setAdapter(adapter);

            if (f_SumAction != null) {
                f_SumAction.setText(String.format("%.2f", sumAction));
            }

            // The total is reread from the database and written to DocSum, bringing the header up
            // to date with whatever the picker changed.
            Cursor cursor1 = Var.db.rawQuery("Select sum(Pul) from DocAction where DocID='" + Var.docID + "'", null);
            cursor1.moveToNext();

            sumAction = cursor1.getFloat(0);
            cursor1.close();
            Var.db.execSQL("Update DocHeader set DocSum= " + Var.FloatToSql(sumAction) + "-Sum_S where rowguid='" + Var.docID + "'");

        } else if (resultCode == Activity.RESULT_OK) {

            // The scan result is looked up as a goods Code in Object among rows with ClassID
            // GOODS; a code matching several rows uses the first.
            String contents = intent.getStringExtra("SCAN_RESULT");
            String price;

            query = "Select Rowguid,Code,Title,Price_1,Price_2,Price_3 From Object where ClassID='GOODS' and code=?";

            Cursor cursor = Var.db.rawQuery(query, new String[]{String.valueOf(contents)});
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {

                // The document's TypePrice chooses the price column. "1", "2" and "3" pick
                // Price_1, Price_2 and Price_3; a missing header ("0") or any other value falls
                // back to Price_2.
                query = "select TypePrice from DocHeader where Rowguid='" + Var.docID + "'";
                Cursor cursorPrice = Var.db.rawQuery(query, null);
                cursorPrice.moveToFirst();

                if (cursorPrice.getCount() > 0) {
                    typeprice = cursorPrice.getString(0);
                } else {
                    typeprice = "0";
                }

                cursorPrice.close();

                if (typeprice.equals("1")) {
                    price = cursor.getString(cursor.getColumnIndex("Price_1"));
                } else if (typeprice.equals("2")) {
                    price = cursor.getString(cursor.getColumnIndex("Price_2"));
                } else if (typeprice.equals("3")) {
                    price = cursor.getString(cursor.getColumnIndex("Price_3"));
                } else {
                    price = cursor.getString(cursor.getColumnIndex("Price_2"));
                }

                // A fresh random UUID serves as the new row's Rowguid.
                String rowID = UUID.randomUUID().toString();

                InsertGoods(rootView, rowID, cursor.getString(cursor.getColumnIndex("Rowguid")), price);

            } else {

                Toast.makeText(rootView.getContext(), "Баркод " + contents + " не найден", Toast.LENGTH_LONG).show();

            }

            cursor.close();

        } else {
            // Reached for any request other than 99 whose result code is not RESULT_OK.
            Toast.makeText(rootView.getContext(), "Сканирование отменено", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runtime.gc only asks the virtual machine to collect garbage; it need not run.
        Runtime.getRuntime().gc();

    }



}
