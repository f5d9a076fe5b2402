/*
 * Lists active goods with price, unit, stock and, on request, daily and monthly sales; when opened
 * for a document, it turns the quantities entered into new lines of that document. onCreate reads
 * one price column, chosen by the document's price type, and builds string maps for Goods_Adapter.
 * onBackPressed then writes each row of dataS that has a positive ordered quantity into DocAction
 * and reports RESULT_OK.
 */
package com.bralavia.marsagent;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Список товаров (action GOODS): остатки и продажи, а из документа (extra docid) выбор товаров в
 * строки документа.
 */
public class GoodsActivity extends AppCompatActivity {
    /**
     * One map per goods row, every value a string; dataS goes to the adapter alongside it and is
     * the list read back when leaving.
     */
    List<Map<String, String>> data = new ArrayList<>();
    List<Map<String, String>> dataS = new ArrayList<>();
    String docID;
    boolean isDoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        docID = getIntent().getStringExtra("docid");
        boolean isSaldo = "1".equals(getIntent().getStringExtra("issaldo"));
        isDoc = docID != null && !docID.equals("");

        // Цена документа по его типу цены, иначе Price_2
        String typePrice = "2";
        if (isDoc) {
            Cursor header = Var.db.rawQuery("select TypePrice from DocHeader where Rowguid=?", new String[]{docID});
            // Only 1 to 3 is accepted, which keeps the concatenated column name to
            // Price_1..Price_3; a missing header, a NULL (read as 0) or a 5 all leave Price_2.
            if (header.moveToFirst() && header.getInt(0) >= 1 && header.getInt(0) <= 3) typePrice = header.getString(0);
            header.close();
        }
        Cursor cursor = Var.db.rawQuery("select Rowguid,Code,Title,Price_" + typePrice + " from Object where ClassID='GOODS' and Active=1 order by Title", null);
        while (cursor.moveToNext()) {
            String goodsID = cursor.getString(0);
            Map<String, String> row = new HashMap<>();
            row.put("goodsid", goodsID);
            row.put("code", cursor.getString(1));
            row.put("title", cursor.getString(2));
            row.put("measure", Var.dbHelper.GetRvlTitle(goodsID, "MEASURE"));
            row.put("price", String.format("%.2f", cursor.getFloat(3)));
            float saldo = Var.dbHelper.GetGoodsSaldo(goodsID);
            row.put("saldo", Var.mFormat("######0.###", saldo));
            if (isSaldo) {
                float month = Var.dbHelper.GetGoodsProdanoMonth(goodsID);
                row.put("san_day", Var.mFormat("######0.###", Var.dbHelper.GetGoodsSales(goodsID)));
                row.put("san_month", Var.mFormat("######0.###", month));
                // Stock left after this month's sales, e.g. saldo 10 and month 3 gives 7.
                row.put("saldoend", Var.mFormat("######0.###", saldo - month));
            } else {
                row.put("san_day", "");
                row.put("san_month", "");
                row.put("saldoend", "");
            }
            row.put("disablesale", Var.dbHelper.GetLvl(goodsID, "DISABLESALE") ? "1" : "0");
            row.put("san_zak", "");
            row.put("prc", "");
            data.add(row);
        }
        cursor.close();

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new Goods_Adapter(this, (TextView) findViewById(R.id.c_sumlist), isDoc, data, dataS, 0));
    }

    // Заказанные товары записываются в строки документа
    @Override
    public void onBackPressed() {
        if (isDoc) {
            // New lines continue after the document's highest Ord, starting from 0 for an empty
            // document: with a max of 2, two new lines get 3 and 4.
            Cursor cursor = Var.db.rawQuery("select ifnull(max(Ord),0) from DocAction where DocID=?", new String[]{docID});
            cursor.moveToFirst();
            int ord = cursor.getInt(0);
            cursor.close();
            for (Map<String, String> row : dataS) {
                float san = Var.StrToFloat(row.get("san_zak"));
                if (san <= 0) continue;
                float price = Var.StrToFloat(row.get("price"));
                float prc = Var.StrToFloat(row.get("prc"));
                // Line amount is the price less prc percent, times the quantity: price 10, prc 5,
                // san 3 gives (10 − 0.5) × 3 = 28.5.
                float pul = (price - price * prc / 100) * san;
                Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,MsrID,Price,Prc,San,Pul) values (?,?,?,?,?,?,?,?,?)",
                        new Object[]{Var.newID(), docID, ++ord, row.get("goodsid"), Var.dbHelper.GetRvl(row.get("goodsid"), "MEASURE"), price, prc, san, pul});
            }
            // The result is set only in document mode, and before super, which finishes the
            // screen.
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
