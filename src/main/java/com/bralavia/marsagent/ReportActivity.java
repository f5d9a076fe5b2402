/*
 * Sales journal screen over the local SQLite database. On open it shows a date-range dialog.
 * Confirming that dialog runs a grouped query over type-60 documents in the range, fills the list
 * rows, and shows quantity and amount totals plus a document count. The range lives in
 * docDate_1/docDate_2, which the date pickers write and which the OK handler and the print button
 * read. datav is the adapter's backing list; it is cleared and refilled in place, and the
 * price-list button builds its PDF off the UI thread through PdfReport.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportActivity extends AppCompatActivity {
    private Toolbar toolbar;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setTitle("Журнал продаж");
        // This placeholder row is never displayed: the adapter is attached to mList only in the OK
        // handler, after datav.clear() has removed it.
        datav = new ArrayList<Map<String, String>>();
        Map<String, String> datanum = new HashMap<String, String>();
        datanum.put("code","1");
        datanum.put("title","Журнал продаж");
        datav.add(datanum);
        // Both bounds start at today in yyyy-MM-dd. The date fields split on "-" in that order,
        // and the SQL compares DocDate against them as text.
        docDate_1 = Var.CurDate("yyyy-MM-dd");
        docDate_2 = Var.CurDate("yyyy-MM-dd");
        btn_date = (Button) findViewById(R.id.btn_date);
        mList = (ListView) findViewById(R.id.list);
        // Keys pair by position with the view ids below: "title" goes to R.id.title, "code" to
        // R.id.code, and so on up to "pul" to R.id.pul.
        String[] fromwhere = {"title","code","measure","san","price","pul"};
        adapter = new SimpleAdapter(this,datav,R.layout.report_list,fromwhere,new int[]{R.id.title, R.id.code,
                R.id.measure , R.id.san, R.id.price, R.id.pul});
        // Печать отчета
        Button btn_report = (Button) findViewById(R.id.btn_report);
        btn_report.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The range is read at click time, so it reflects the last dates picked, even from
                // a dialog that was later cancelled.
                PDF.Rating(context,docDate_1,docDate_2);
            }
        });
        // "22" selects the price-list branch in PdfReport.doInBackground.
        findViewById(R.id.btn_price).setOnClickListener(v -> new PdfReport().execute("22"));
        // The range dialog opens at once, so nothing is loaded until the user confirms a range.
        // The view argument is not used.
        onBtn_Date(null);
    }
    // Даты
    public void onBtn_Date(View view) {
        // A new dialog is built on every call, pre-filled from the fields, so reopening it shows
        // the last chosen range.
        View dlgdate = LayoutInflater.from(context).inflate(R.layout.dlg_date, null);
        AlertDialog.Builder adDate = new AlertDialog.Builder(context);
        adDate.setView(dlgdate);
        final EditText date_1 = (EditText) dlgdate.findViewById(R.id.date_1);
        final EditText date_2 = (EditText) dlgdate.findViewById(R.id.date_2);
        date_1.setText(docDate_1.toString());
        date_2.setText(docDate_2.toString());
        // TYPE_NULL keeps the keyboard from appearing, so the text changes only through the picker
        // and stays parseable by the split below.
        date_1.setInputType(InputType.TYPE_NULL);
        date_2.setInputType(InputType.TYPE_NULL);
        date_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parts come in year-month-day order. A month part "03" becomes 3 and is passed as
                // 2, because DatePickerDialog months are zero-based.
                String[] aDate = date_1.getText().toString().split("-");
                int day = Integer.parseInt(aDate[2]);
                int month = Integer.parseInt(aDate[1]);
                int year = Integer.parseInt(aDate[0]);
                picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence +1. The unpadded string is passed
                        // through Var.StrDateToStr with the yyyy-MM-dd pattern. The field changes
                        // here, before and regardless of the outer OK.
                        docDate_1 = Var.StrDateToStr(year + "-" + (monthOfYear+1) + "-" + dayOfMonth, "yyyy-MM-dd");
                        date_1.setText(docDate_1);
                    }
                }, year, month-1, day);
                picker.show();
                // getButton can return the buttons only after show(), so the recolouring has to
                // follow it.
                Button positive_button = ((AlertDialog)picker).getButton(DialogInterface.BUTTON_POSITIVE);
                Button negative_button = ((AlertDialog)picker).getButton(DialogInterface.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        });
        // Same picker flow as for date_1, but it writes the upper bound docDate_2.
        date_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] aDate = date_2.getText().toString().split("-");
                int day = Integer.parseInt(aDate[2]);
                int month = Integer.parseInt(aDate[1]);
                int year = Integer.parseInt(aDate[0]);
                picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        docDate_2 = Var.StrDateToStr(year + "-" + (monthOfYear+1) + "-" + dayOfMonth, "yyyy-MM-dd");
                        date_2.setText(docDate_2);
                    }
                }, year, month-1, day);
                picker.show();
                Button positive_button = ((AlertDialog)picker).getButton(DialogInterface.BUTTON_POSITIVE);
                Button negative_button = ((AlertDialog)picker).getButton(DialogInterface.BUTTON_NEGATIVE);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        });
        // All loading happens here, so a range is applied only when OK is pressed.
        adDate.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                title_date = (TextView) findViewById(R.id.title_date);
                // Equal bounds show a single date instead of a "from - to" pair.
                if (docDate_1.equals(docDate_2)) {
                    title_date.setText(docDate_1);;
                }  else {
                    title_date.setText(docDate_1 + " - " + docDate_2);
                }
                datav.clear();
                // The query joins headers to their lines, keeps TypeDoc 60 within the inclusive
                // range, and groups by GoodsID and Price. One item sold at two prices therefore
                // yields two rows. ifnull turns a missing Object row into ''. Text comparison of
                // yyyy-MM-dd strings sorts in date order.
                String query = "Select GoodsID";
                query += ",ifnull((Select Code from Object where Rowguid=GoodsID),'') Code ";
                query += ",ifnull((Select Title from Object where Rowguid=GoodsID),'') Title ";
                query += ",Price";
                query += ",sum(San) San";
                query += ",Sum(Pul) Pul";
                query += " From DocHeader H inner join DocAction A on H.Rowguid=A.DocID where DocDate>='" + docDate_1 +"' and  DocDate<='" + docDate_2 + "' and TypeDoc=60";
                query += " group by GoodsID,Price ";
                // A SORTTYPE setting of 0 sorts by code; any other value sorts by title.
                if (Var.dbHelper.GetIvl("","SORTTYPE")==0) {
                    query += " order by code";
                } else {
                    query += " order by Title";
                }
                Cursor cursor = Var.db.rawQuery(query, null);
                // With no rows, moveToFirst fails and isAfterLast is true, so the loop is skipped
                // and the totals stay 0.
                cursor.moveToFirst();
                // The totals are reset on every load, so repeated OKs do not accumulate.
                sumSan = 0;
                sumPul = 0;
                sanDoc = 0;
                while (!cursor.isAfterLast()) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    datanum.put("code",cursor.getString(cursor.getColumnIndex("Code")));
                    datanum.put("title",cursor.getString(cursor.getColumnIndex("Title")));
                    datanum.put("measure",Var.dbHelper.GetRvlTitle(cursor.getString(cursor.getColumnIndex("GoodsID")),"MEASURE"));
                    // String.format uses the default locale, so the decimal separator can differ
                    // from the one Var.mFormat produces.
                    datanum.put("price",String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("Price"))));
                    datanum.put("san",Var.mFormat("#########.###",cursor.getFloat(cursor.getColumnIndex("San"))));
                    datanum.put("pul",Var.mFormat("########0.00",cursor.getFloat(cursor.getColumnIndex("Pul"))));
                    // Totals add up the raw float column values, not the formatted strings.
                    sumSan += cursor.getFloat(cursor.getColumnIndex("San"));
                    sumPul += cursor.getFloat(cursor.getColumnIndex("Pul"));
                    sanDoc ++;
                    datav.add(datanum);
                    cursor.moveToNext();
                }
                cursor.close();
                // Reattaching the adapter makes the list show the refilled datav.
                mList.setAdapter(adapter); //присоединяем адаптер к listview
                TextView SumSan = (TextView) findViewById(R.id.sumsan);
                SumSan.setText(Var.mFormat("#########.###", sumSan));
                TextView SumPul = (TextView) findViewById(R.id.sumpul);
                SumPul.setText(Var.mFormat("########0.00", sumPul));
                // This counts headers, so a document with several goods counts once. sanDoc, by
                // contrast, counts the grouped rows.
                query = "Select Count(*) DocCount";
                query += " From DocHeader H where DocDate>='" + docDate_1 +"' and  DocDate<='" + docDate_2 + "' and TypeDoc=60";
                cursor = Var.db.rawQuery(query, null);
                cursor.moveToFirst();
                // Count(*) returns exactly one row, so the text is set once, to 0 when nothing
                // matches.
                while (!cursor.isAfterLast()) {
                    TextView SanDoc = (TextView) findViewById(R.id.sandoc);
                    SanDoc.setText(cursor.getString(cursor.getColumnIndex("DocCount")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        });
        adDate.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Back or an outside tap dismisses the dialog without loading, but dates already picked
        // stay in the fields.
        adDate.setCancelable(true);
        AlertDialog dlg = adDate.create();
        dlg.show();
        // The buttons exist only after show(), so they are fetched here rather than from the
        // builder.
        Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
    }
    /**
     * onPreExecute and onPostExecute run on the UI thread and frame the background work with a
     * progress dialog. The first parameter selects the report.
     */
    class PdfReport extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        String code = "0";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling outside touch keeps the dialog up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "Формирование отчета.","Ждите!");
            ((AlertDialog)progressDialog).setCanceledOnTouchOutside(false);
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only params[0] is read; "22" builds the price list.
            code = params[0];
            if (code.equals("21")) {
            } else if (code.equals("22")) {
                PDF.PriceList(context);
            }
            return null;
        }
    }
    DatePickerDialog picker;
    /**
     * The activity itself, captured at construction. It is used as the Context for every dialog,
     * inflater and PDF call.
     */
    final Context context = this;
    Button btn_date;
    SimpleAdapter adapter;
    ListView mList;
    Map<String, String> m;
    ArrayList<Map<String, String>> ReportData;
    List<Map<String, String>> datav;
    /**
     * Range bounds as yyyy-MM-dd strings, shared by the pickers, the OK handler and the print
     * button.
     */
    String docDate_1,docDate_2;
    TextView title_date;
    /**
     * Sums of the San and Pul columns from the last load.
     */
    float sumSan, sumPul;
    int sanDoc;
}
