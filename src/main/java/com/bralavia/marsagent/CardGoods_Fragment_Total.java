/*
 * Builds the summary tab for the goods item Var.GoodsID. A first query fills the header fields:
 * title, code, measure, group, producer, model, price, stock quantity (Kwota), quantity sold since
 * the DATESALDO setting (Prodano), and the balance between them. A second query lists the
 * documents of type 60 containing the item into data. SimpleAdapter shows that list, and the Pul
 * amounts are summed into sumAction for the total field. Tapping a row records the document id in
 * Var.docID and starts the ACTIONDOC331 intent. data and sumAction are fields, so each view build
 * clears them before refilling.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardGoods_Fragment_Total extends Fragment {
    View rootView;
    Context context;

    private TextView c_code, c_title, c_group, c_kwota, c_prodano, c_saldo, c_price, c_msrcol, c_msr, c_producer, c_model;
    private ImageView c_pic;
    private Button btn_pic, btn_clear;

    /**
     * Intent action used to open a document from the list.
     */
    public static final String ACTIONDOC331 = "android.intent.action.DOC331";
    /**
     * Backing list of the adapter; the row click handler reads the same list by position, so it
     * must stay in adapter order.
     */
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    ListView mList;
    /**
     * Running total of the Pul column over the listed rows.
     */
    float sumAction = 0;
    TextView f_SumAction;
    SimpleAdapter AD;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cardgoods_fragment_total, container, false);
        context = rootView.getContext();

        c_title = rootView.findViewById(R.id.c_title);
        c_code = rootView.findViewById(R.id.c_code);
        c_msrcol = rootView.findViewById(R.id.c_msrcol);
        c_group = rootView.findViewById(R.id.c_group);
        c_kwota = rootView.findViewById(R.id.c_kwota);
        c_price = rootView.findViewById(R.id.c_price);
        c_prodano = rootView.findViewById(R.id.c_prodano);
        c_saldo = rootView.findViewById(R.id.c_saldo);
        c_model = rootView.findViewById(R.id.c_model);
        c_producer = rootView.findViewById(R.id.c_producer);
        c_msr = rootView.findViewById(R.id.c_msr);

        // DATESALDO from the Var.VarID() settings is the lower bound of DocDate in the Prodano
        // subquery.
        String DateSaldo = Var.dbHelper.GetMvl(Var.VarID(), "DATESALDO");
        String query = "select Rowguid,Code,Title,GroupID,Price_2 ";
        // Kwota sums San over every StockGoods row of the item.
        query += ",(Select sum(San) from StockGoods where GoodsID=O.Rowguid) Kwota";
        // Prodano sums San of document lines dated on or after DateSaldo, across all document
        // types; ifnull turns "no lines" into 0.
        query += ",ifnull((Select sum(San) from DocHeader H inner join DocAction A on H.Rowguid=A.DocID where DocDate>=? and GoodsID=O.Rowguid),0) Prodano";
        query += " from Object O where Rowguid=?";
        Cursor cursor = Var.db.rawQuery(query, new String[]{String.valueOf(DateSaldo), String.valueOf(Var.GoodsID)});
        cursor.moveToFirst();
        // Header fields are filled only when the Object row exists; otherwise they keep their
        // layout values.
        if (cursor.getCount() > 0) {
            c_title.setText(Var.dbHelper.TitleByID(Var.GoodsID));
            c_code.setText(Var.dbHelper.CodeByID(Var.GoodsID));
            c_msr.setText(Var.dbHelper.TitleByRVL(Var.GoodsID, "MEASURE"));
            // Shows the VOLUME value of the measure object that the item's MEASURE reference
            // points to.
            c_msrcol.setText(String.valueOf(Var.dbHelper.GetIvl(Var.dbHelper.GetRvl(Var.GoodsID, "MEASURE"), "VOLUME")));
            c_group.setText(Var.dbHelper.TitleByID(cursor.getString(cursor.getColumnIndex("GroupID"))));
            c_producer.setText(Var.dbHelper.TitleByRVL(Var.GoodsID, "PRODUCER"));

            c_kwota.setText(Var.mFormat("########0.###",cursor.getFloat(cursor.getColumnIndex("Kwota"))));

            c_price.setText(Var.mFormat("########0.00#",cursor.getFloat(cursor.getColumnIndex("Price_2"))));
            c_prodano.setText(Var.mFormat("########0.###",cursor.getFloat(cursor.getColumnIndex("Prodano"))));

            // Balance is stock minus sold, e.g. Kwota 120 and Prodano 35 give 85.
            c_saldo.setText( String.valueOf(Var.mFormat("########0.###",cursor.getFloat(cursor.getColumnIndex("Kwota")) - cursor.getFloat(cursor.getColumnIndex("Prodano")))) );
            c_model.setText(Var.dbHelper.GetMvl(Var.GoodsID, "MODEL"));

        }
        cursor.close();

        // Lines of type 60 documents for this item, ordered by date then number, with the agent's
        // title looked up by subquery.
        cursor = Var.db.rawQuery("select H.Rowguid,A.Ord,DocDate,DocNum,(select Title from Object O where O.Rowguid=H.AgentID) Title,Price,Prc,San,A.Pul from DocHeader H inner join DocAction A on H.Rowguid=A.DocID where GoodsID=? and TypeDoc=60 order by DocDate,DocNum", new String[]{String.valueOf(Var.GoodsID)});
        cursor.moveToFirst();
        // A view built again for the same fragment starts its list and total afresh.
        data.clear();
        sumAction = 0;
        // moveToFirst on an empty result leaves the cursor after the last row, so the loop is
        // skipped and the total stays 0.
        while (!cursor.isAfterLast()) {
            Map<String, String> datanum = new HashMap<String, String>();

            datanum.put("rowguid", cursor.getString(cursor.getColumnIndex("Rowguid")));
            datanum.put("docnum", cursor.getString(cursor.getColumnIndex("DocNum")));
            datanum.put("docdate", cursor.getString(cursor.getColumnIndex("DocDate")));
            datanum.put("title", cursor.getString(cursor.getColumnIndex("Title")));
            datanum.put("san", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("San"))));
            // %.2f follows the default locale's decimal separator, while san and prc go through
            // Var.mFormat.
            datanum.put("price", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Price"))));
            datanum.put("prc", Var.mFormat("######.###", cursor.getFloat(cursor.getColumnIndex("Prc"))));
            datanum.put("sumaction", String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Pul"))));

            // The total adds the raw float Pul values, not the rounded strings shown per row.
            sumAction += cursor.getFloat(cursor.getColumnIndex("Pul"));

            data.add(datanum);
            cursor.moveToNext();
        }
        cursor.close();
        mList = (ListView) rootView.findViewById(R.id.list);
        f_SumAction = (TextView) rootView.findViewById(R.id.c_sumPul);

        // массив имен атрибутов, из которых будут читаться данные
        String[] from = {"docnum", "docdate", "title", "san", "price", "sumaction"};
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = {R.id.ord, R.id.cor_2, R.id.title, R.id.san, R.id.price, R.id.sumaction};

        // создаем адаптер
        AD = new SimpleAdapter(rootView.getContext(), data, R.layout.docgoods, from, to);
        // присваиваем адаптер списку
        mList.setAdapter(AD);
        // A row's position indexes data directly, since the adapter shows data without reordering.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // получаем нажатый элемент
                Map<String, String> datanum = new HashMap<String, String>();
                Integer pos=position;
                datanum.putAll(data.get(pos));
                String rowguid = datanum.get("rowguid");
                String title = datanum.get("Title");
                // открываем документ
                Intent intent = new Intent(ACTIONDOC331);
                // The document id is passed both through Var.docID and as the docid extra.
                Var.docID=rowguid;
                intent.putExtra("docid", rowguid);
                // typedoc comes from Var.typedoc, not from the row's TypeDoc.
                intent.putExtra("typedoc", Var.typedoc);
                intent.putExtra("title", Var.dbHelper.GetMvl(Var.VarID(), "VDCTITLE"));
                // The row position serves as the request code.
                startActivityForResult(intent, pos);
            }
        });
        // The total is written only if the layout contains c_sumPul.
        if (f_SumAction!=null) {
            f_SumAction.setText(String.format("%.2f", sumAction));
        }

        return rootView;
    }
}
