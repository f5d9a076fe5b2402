/*
 * Shows the details of one document as a two-column list of title/value rows. onCreate reads the
 * document id, base type and title from the intent extras into the shared Var fields. When
 * Var.typebase is "0" it reads a shift summary over the JDBC connection returned by Var.mssql.
 * Otherwise it reads from the local Var.db database, using a query chosen by Var.typedoc. Each
 * result row becomes several maps keyed Fieldname, Title and Value, and a SimpleAdapter binds
 * Title and Value to R.id.title and R.id.value in each list item.
 */
package com.bralavia.marsagent;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity whose only work is in onCreate, so the list shows the data as it was when the screen
 * opened and is never refreshed afterwards.
 */
public class Doc01 extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Backing list for the adapter, one map per displayed line; Fieldname is stored in each map
     * but is not bound to any view.
     */
    List<Map<String, String>> data;
    SimpleAdapter listAdapter;
    /**
     * query holds the SQL text built by whichever branch of onCreate runs.
     */
    ListView mList;String query;

    @Override
    protected void onCreate ( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dlg_list layout must contain the ListView with id list that both branches look up
        // after loading.
        setContentView(R.layout.dlg_list);

        // Without extras, Var.docID and Var.typebase keep whatever values were last stored in
        // these static fields, and the title is left unchanged.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            Var.docID = arguments.getString("docid");
            Var.typebase = arguments.getString("typebase");
            this.setTitle(arguments.getString("title"));
        }
        data = new ArrayList<Map<String, String>>();
        // Var.typebase must be non-null here, because this comparison runs outside the try block.
        // "0" selects the JDBC path, and any other value selects the local database.
        if (Var.typebase.equals("0")) {
            try {
                // A null connection only produces a toast; the list is then never bound and the
                // screen stays empty.
                Var.con = Var.mssql.Connect(Doc01.this);
                if (Var.con == null) {
                    Toast.makeText(Doc01.this, "Прoверьте доступ к серверу", Toast.LENGTH_SHORT).show();
                } else {
                    // Selects the Doc350 row whose Rowguid matches the parameter. Each subquery
                    // aggregates DocHeader or Doc01 records that share its DocDate and link to it
                    // through ContractID or Rowguid. Counts are split by Closed (0 open, 1
                    // closed), and sums pass each amount through dbo.GetCur with Rate and DocDate.
                    // SumCredit floors DocSum minus Sum_1 at zero for each document, so 100 and 30
                    // give 70, while 100 and 120 give 0. SumCard adds two isnull-wrapped parts, so
                    // an empty part counts as 0. The other sums stay NULL when no record matches.
                    query = "select dbo.DateFMT(DocDate,'YYYY-MM-DD') DocDate,Ord,S_0,Cast(Y_0 as float) Y_0,I_0,K_0 ,dbo.K_Pul(0,Rowguid,9) E_0," +
                            "(Select Count(Created) from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332)  and  H.Rowguid=C.ContractID) CountDoc," +
                            "(Select Count(Created) from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332)  and  H.Rowguid=C.ContractID and Closed=0) CountDoc_0," +
                            "(Select Count(Created) from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332)  and  H.Rowguid=C.ContractID and Closed=1) CountDoc_1," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332) and H.Rowguid=C.ContractID) A) DocSum_00," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332) and H.Rowguid=C.ContractID and Closed=0) A) DocSum_0," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332) and H.Rowguid=C.ContractID and Closed=1) A) DocSum_1," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (311)     and H.Rowguid=C.ContractID and TypePay=1 and C.Closed=1) A) SumBack," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (311)     and H.Rowguid=C.ContractID and TypePay=2 and C.Closed=1) A) SumBack_B," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (311)     and H.Rowguid=C.ContractID and TypePay=3 and C.Closed=1) A) SumBack_K," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from Doc01     C where C.DocDate=H.DocDate and TypeDoc in (352,353) and C.ContractID=H.Rowguid and C.Closed=1) A) SumCash," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from Doc01     C where C.DocDate=H.DocDate and TypeDoc in (351)     and C.ContractID=H.Rowguid and C.Closed=1 and TypePay<>2) A) SumCome," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,Case when DocSum<Sum_1 then 0 else DocSum-Sum_1 end,0,DocDate) DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332)  and  C.ContragentID=H.AgentID and C.AgentID is not null and H.Rowguid=C.ContractID and C.Closed=1) A) SumCredit," +
                            "isnull((Select sum(DocSumV) from (Select Sum_3 DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc=331 and C.ContragentID=H.AgentID and H.Rowguid=C.ContractID and C.Closed=1) A),0)+" +
                            "isnull((Select sum(DocSumV) from (Select dbo.GetCur(Rate,DocSum,0,DocDate) DocSumV from Doc01     C where C.DocDate=H.DocDate and TypeDoc in (351)     and C.ContractID=H.Rowguid and TypePay=2 and C.Closed=1) A),0) SumCard," +
                            "(Select sum(DocSumV) from (Select dbo.GetCur(Rate,Sum_2,0,DocDate)  DocSumV from DocHeader C where C.DocDate=H.DocDate and TypeDoc in (331,332) and H.Rowguid=C.ContractID) A) SumBal " +
                            "from Doc350 H where Rowguid=?";

                    // The only placeholder is bound to the document id; String.valueOf turns a
                    // null id into the text "null", which then matches no row.
                    PreparedStatement stmt = Var.con.prepareStatement(query);
                    stmt.setString(1, String.valueOf(Var.docID));
                    ResultSet rs = stmt.executeQuery();
                    // The Rowguid filter normally yields at most one row. Every row appends the
                    // same fixed sequence of entries, so extra rows would repeat the whole block.
                    while(rs.next()) {
                        Map<String, String> datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "DocDate");
                        datanum.put("Title", "Дата");
                        // getString returns null for an SQL NULL, and SimpleAdapter then shows
                        // empty text for that value.
                        datanum.put("Value", rs.getString("DocDate"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "Ord");
                        datanum.put("Title", "Номер смены");
                        datanum.put("Value", rs.getString("Ord"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "CountDoc_0");
                        datanum.put("Title", "Количество открытых чеков");
                        // Open and closed receipt counts come from the Closed=0 and Closed=1
                        // subqueries. The overall CountDoc column is selected but not shown.
                        datanum.put("Value", rs.getString("CountDoc_0"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "CountDoc_1");
                        datanum.put("Title", "Количество закрытых чеков");
                        datanum.put("Value", rs.getString("CountDoc_1"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "SumCome");
                        datanum.put("Title", "Приход денег от клиентов");
                        datanum.put("Value", rs.getString("SumCome"));
                        // Incoming money only counts closed type 351 Doc01 records whose TypePay
                        // is not 2; the TypePay 2 amounts are added into SumCard instead.
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "SumCash");
                        datanum.put("Title", "Расход денег из кассы");
                        datanum.put("Value", rs.getString("SumCash"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "SumBack");
                        datanum.put("Title", "Сумма возврата за товар");
                        datanum.put("Value", rs.getString("SumBack"));
                        // SumBack covers only TypePay 1 returns. SumBack_B (TypePay 2) is selected
                        // but not listed, and SumBack_K is listed conditionally further down.
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "SumCredit");
                        datanum.put("Title", "Продажа в кредит");
                        datanum.put("Value", rs.getString("SumCredit"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "SumCard");
                        datanum.put("Title", "Оплачено картой");
                        datanum.put("Value", rs.getString("SumCard"));
                        data.add(datanum);

                        // getFloat returns 0 for an SQL NULL, so this line appears only for a
                        // positive total. For example, NULL or 0 hides it and 12.5 shows it.
                        if (rs.getFloat("SumBal") > 0) {
                            datanum = new HashMap<String, String>();
                            datanum.put("Fieldname", "SumBal");
                            datanum.put("Title", "Оплачено баллами");
                            datanum.put("Value", rs.getString("SumBal"));
                            data.add(datanum);
                        }

                        // Same rule as for SumBal: the credit-type return line (TypePay 3) is
                        // listed only when its total is above zero.
                        if (rs.getFloat("SumBack_K") > 0) {
                            datanum = new HashMap<String, String>();
                            datanum.put("Fieldname", "SumBack_K");
                            datanum.put("Title", "Возврат товаров кредитный");
                            datanum.put("Value", rs.getString("SumBack_K"));
                            data.add(datanum);
                        }

                        datanum = new HashMap<String, String>();
                        // DocSum_00 is the converted sum of all type 331/332 documents, whether
                        // open or closed.
                        datanum.put("Fieldname", "DocSum_00");
                        datanum.put("Title", "Продажа");
                        datanum.put("Value", rs.getString("DocSum_00"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        // S_0, Y_0, I_0 and K_0 come straight from the Doc350 row. Y_0 is cast to
                        // float in SQL, so its text follows the driver's float formatting.
                        datanum.put("Fieldname", "S_0");
                        datanum.put("Title", "Начальный остаток");
                        datanum.put("Value", rs.getString("S_0"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "Y_0");
                        datanum.put("Title", "Выручка");
                        datanum.put("Value", rs.getString("Y_0"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "I_0");
                        datanum.put("Title", "Коррекция");
                        datanum.put("Value", rs.getString("I_0"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        datanum.put("Fieldname", "K_0");
                        datanum.put("Title", "Сдано");
                        datanum.put("Value", rs.getString("K_0"));
                        data.add(datanum);

                        datanum = new HashMap<String, String>();
                        // E_0 is computed on the server by dbo.K_Pul from the row's Rowguid, not
                        // read as a stored column.
                        datanum.put("Fieldname", "E_0");
                        datanum.put("Title", "Конечный остаток");
                        datanum.put("Value", rs.getString("E_0"));
                        data.add(datanum);
                    }

                    // The connection is closed only after every value has been copied into data as
                    // a string, so the adapter needs no open connection.
                    Var.con.close();

                    // Binding happens only in the successful-connection branch. Each map's Title
                    // and Value go to the title and value views of doc_listview.
                    mList = (ListView) findViewById(R.id.list);
                    String[] fromwhere = {"Title", "Value"};
                    int[] viewwhere = {R.id.title, R.id.value};
                    listAdapter = new SimpleAdapter(this, data, R.layout.doc_listview, fromwhere, viewwhere);
                    mList.setAdapter(listAdapter);
                }

            } catch (Exception e) {
                // Any failure from connecting, preparing, executing or reading a column ends here
                // with its message in a toast. The list is left unbound, so rows gathered before
                // the error are not shown.
                Toast.makeText(Doc01.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Local path. Var.typedoc is not set from the extras in this method, so an earlier
            // screen must have set it to a value matching one of these branches.
            if (Var.typedoc.equals("350")) {
                // Ord is aliased as DocNum and K_0 as DocSum, so the display code reads the same
                // column names as the other document types.
                query = "Select Closed,Rowguid,DocDate,Ord DocNum";
                query = query + ",(Select Title from Object O where O.Rowguid=AgentID) Title_Agent";
                query = query + ",(Select Title from Object O where O.Rowguid=ComputerID) Title_Terminal";
                query = query + ",K_0 DocSum";
                query = query + " from Doc350  where  Rowguid=?";
            } else if (Var.typedoc.equals("13") || Var.typedoc.equals("23") || Var.typedoc.equals("10")) {
                // Types 13, 23 and 10 also read the debit and credit codes (Code from Object) as
                // well as the titles of the two linked analytic objects.
                query = "select Closed,Rowguid, DocDate,DocNum, DocSum";
                query = query + ",(Select Code  from Object O where O.Rowguid=DbtID) Dbt";
                query = query + ",(Select Code  from Object O where O.Rowguid=CrtID) Crt";
                query = query + ",(Select Title from Object O where O.Rowguid=Dbt_1_ID) Title_Un_1";
                query = query + ",(Select Title from Object O where O.Rowguid=Crt_1_ID) Title_Cor_1";
                query = query + " from Doc01 H  where Rowguid=?";
            }  else if (Var.typedoc.equals("351") || Var.typedoc.equals("352") || Var.typedoc.equals("353")) {
                // Types 351 to 353 read only the two analytic titles, and only Title_Cor_1 is
                // displayed for them.
                query = "select Closed,Rowguid, DocDate,DocNum, DocSum";
                query = query + ",(Select Title from Object O where O.Rowguid=Dbt_1_ID) Title_Un_1";
                query = query + ",(Select Title from Object O where O.Rowguid=Crt_1_ID) Title_Cor_1";
                query = query + " from Doc01 H  where Rowguid=?";
            }
            // The document id is passed as a bound argument for the single placeholder, using the
            // same String.valueOf conversion as on the JDBC path.
            Cursor row = Var.db.rawQuery(query, new String[]{String.valueOf(Var.docID)});
            row.moveToFirst();
            // On an empty cursor, moveToFirst leaves it past the end, so the loop is skipped and
            // an empty list is bound.
            while (row.isAfterLast() == false) {
                // This check repeats the one used to build the query, so each branch reads only
                // columns its own query selected.
                if (Var.typedoc.equals("350")) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    // Var.closed is overwritten for every row, so it ends up holding the last
                    // row's Closed value. "0" displays as inactive, and any other text, such as
                    // "1", displays as active.
                    Var.closed = row.getString(row.getColumnIndex("Closed"));
                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Closed");
                    datanum.put("Title", "Состояние");
                    if (Var.closed.equals("0")) {
                        datanum.put("Value", "Не активный");
                    } else {
                        datanum.put("Value", "Активный");
                    }
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocDate");
                    datanum.put("Title", "Дата");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocDate")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Ord");
                    datanum.put("Title", "Номер смены");
                    // The value comes from the DocNum alias of Ord, although the entry keeps the
                    // Fieldname Ord.
                    datanum.put("Value", row.getString(row.getColumnIndex("DocNum")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Title_Terminal");
                    datanum.put("Title", "Терминал");
                    datanum.put("Value", row.getString(row.getColumnIndex("Title_Terminal")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "K_0");
                    datanum.put("Title", "Сдано");
                    // K_0 reaches this entry under the DocSum alias from the 350 query.
                    datanum.put("Value", row.getString(row.getColumnIndex("DocSum")));
                    data.add(datanum);

                } else  if (Var.typedoc.equals("351") || Var.typedoc.equals("352") || Var.typedoc.equals("353")) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    // Same Closed mapping as the 350 branch: "0" shows as inactive and anything
                    // else as active.
                    Var.closed = row.getString(row.getColumnIndex("Closed"));
                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Closed");
                    datanum.put("Title", "Состояние");
                    if (Var.closed.equals("0")) {
                        datanum.put("Value", "Не активный");
                    } else {
                        datanum.put("Value", "Активный");
                    }
                    data.add(datanum);
                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocDate");
                    datanum.put("Title", "Дата");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocDate")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocNum");
                    datanum.put("Title", "Номер Документа");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocNum")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Title_Cor_1");
                    // For type 351 the credited analytic object is labelled as the buyer; for 352
                    // and 353 it is labelled as expenses.
                    if (Var.typedoc.equals("351")) {
                        datanum.put("Title", "Покупатель");
                    } else {
                        datanum.put("Title", "Затраты");
                    }
                    datanum.put("Value", row.getString(row.getColumnIndex("Title_Cor_1")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocSum");
                    datanum.put("Title", "Сумма");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocSum")));
                    data.add(datanum);
                } else  if (Var.typedoc.equals("13") || Var.typedoc.equals("23") || Var.typedoc.equals("10")) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    // The ledger types show the state, date and number first, then debit code and
                    // analytics, credit code and analytics, and finally the sum.
                    Var.closed = row.getString(row.getColumnIndex("Closed"));
                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Closed");
                    datanum.put("Title", "Состояние");
                    if (Var.closed.equals("0")) {
                        datanum.put("Value", "Не активный");
                    } else {
                        datanum.put("Value", "Активный");
                    }
                    data.add(datanum);
                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocDate");
                    datanum.put("Title", "Дата");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocDate")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocNum");
                    datanum.put("Title", "Номер Документа");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocNum")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Dbt");
                    datanum.put("Title", "Дебет");
                    // Dbt holds the Code of the Object referenced by DbtID, and it is null when no
                    // Object matches.
                    datanum.put("Value", row.getString(row.getColumnIndex("Dbt")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Title_Un_1");
                    datanum.put("Title", "Затраты");
                    datanum.put("Value", row.getString(row.getColumnIndex("Title_Un_1")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Crt");
                    datanum.put("Title", "Кредит");
                    datanum.put("Value", row.getString(row.getColumnIndex("Crt")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "Title_Cor_1");
                    datanum.put("Title", "Аналитика кредита");
                    datanum.put("Value", row.getString(row.getColumnIndex("Title_Cor_1")));
                    data.add(datanum);

                    datanum = new HashMap<String, String>();
                    datanum.put("Fieldname", "DocSum");
                    datanum.put("Title", "Сумма");
                    datanum.put("Value", row.getString(row.getColumnIndex("DocSum")));
                    data.add(datanum);
                }
                // Advancing last keeps each row's entries together in data, in cursor order.
                row.moveToNext();
            }
            // The cursor is closed once its values are copied, since the adapter only reads the
            // maps.
            row.close();
            // Same binding as on the JDBC path. Here it always runs once the cursor loop ends,
            // even when data is empty.
            mList = (ListView) findViewById(R.id.list);
            String[] fromwhere = {"Title", "Value"};
            int[] viewwhere = {R.id.title, R.id.value};
            listAdapter = new SimpleAdapter(this, data, R.layout.doc_listview, fromwhere, viewwhere);
            mList.setAdapter(listAdapter);


        }

    }

}
