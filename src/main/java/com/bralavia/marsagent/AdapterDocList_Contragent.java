/*
 * Feeds a ListView with one read-only row per document map from a caller-supplied list, with no
 * selection checkbox. getView builds a DataDocList_Contragent snapshot through getItem, then fills
 * a ViewHolder-backed row with date, number, docsan and sum. Each row is coloured by export state
 * from Var.dbHelper and bolded when the document is closed.
 */
package com.bralavia.marsagent;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterDocList_Contragent extends BaseAdapter {
    Context cnxt;
    Boolean isCheckbox;
    String typedoc;
    /**
     * Held as passed in and only read here; each map needs a "closed" value because getView calls
     * equals on it.
     */
    private List<Map<String, String>> list;
    private LayoutInflater LInflater;

    public AdapterDocList_Contragent(Context context, String TypeDoc, List<Map<String, String>> data) {
        this.list = data;
        this.cnxt = context;
        this.typedoc = TypeDoc;
        LInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DataDocList_Contragent getItem(int position) {
        Map<String, String> datanum = new HashMap<String, String>();
        datanum.putAll(list.get(position));


        // Passes docsum before docsan, while the constructor declares them the other way round;
        // see the constructor for how the values land.
        return new DataDocList_Contragent(
                datanum.get("rowguid")
                , datanum.get("closed")
                , datanum.get("agent")
                , datanum.get("contragent")
                , datanum.get("docdate")
                , datanum.get("docnum")
                , datanum.get("docsum")
                , datanum.get("docsan")
        );
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows are inserted or removed above
        // it.
        return position;
    }

    DataDocList_Contragent getData(int position) {
        return (getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final DataDocList_Contragent eData = getData(position);
        //table row from the layout
        ViewHolder holder;
        // Only a fresh view needs field lookups; a recycled view returns them through its tag
        // holder, and every field is restyled and refilled below because it may still show another
        // document.
        if (v == null) {
            holder = new ViewHolder();
            v = LInflater.inflate(R.layout.contragent_doclist, parent, false);

            holder.docsum = (TextView) v.findViewById(R.id.docsum);
            holder.docsan = (TextView) v.findViewById(R.id.docsan);
            holder.docnum = (TextView) v.findViewById(R.id.docnum);
            holder.docdate = (TextView) v.findViewById(R.id.docdate);


            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();

            v.setTag(holder);
        }


        // Fields turn DodgerBlue when GetLvl returns true for this rowguid with "EXPORTED",
        // otherwise Black; both branches set a colour so a recycled row does not keep the other
        // state.
        if (Var.dbHelper.GetLvl(eData.getRowguid(), "EXPORTED") == true) {
            holder.docdate.setTextColor(cnxt.getResources().getColor(R.color.DodgerBlue));
            holder.docnum.setTextColor(cnxt.getResources().getColor(R.color.DodgerBlue));
            holder.docsan.setTextColor(cnxt.getResources().getColor(R.color.DodgerBlue));
            holder.docsum.setTextColor(cnxt.getResources().getColor(R.color.DodgerBlue));
        } else {
            holder.docdate.setTextColor(cnxt.getResources().getColor(R.color.Black));
            holder.docnum.setTextColor(cnxt.getResources().getColor(R.color.Black));
            holder.docsan.setTextColor(cnxt.getResources().getColor(R.color.Black));
            holder.docsum.setTextColor(cnxt.getResources().getColor(R.color.Black));
        }


        // A closed value of exactly "1" bolds the four fields; any other value requests NORMAL
        // style on the current typeface.
        if ((eData.getClosed().equals("1")) == true) {
            holder.docdate.setTypeface(holder.docdate.getTypeface(), Typeface.BOLD);
            holder.docnum.setTypeface(holder.docnum.getTypeface(), Typeface.BOLD);
            holder.docsan.setTypeface(holder.docsan.getTypeface(), Typeface.BOLD);
            holder.docsum.setTypeface(holder.docsum.getTypeface(), Typeface.BOLD);
        } else {
            holder.docdate.setTypeface(holder.docdate.getTypeface(), Typeface.NORMAL);
            holder.docnum.setTypeface(holder.docnum.getTypeface(), Typeface.NORMAL);
            holder.docsan.setTypeface(holder.docsan.getTypeface(), Typeface.NORMAL);
            holder.docsum.setTypeface(holder.docsum.getTypeface(), Typeface.NORMAL);
        }

        holder.docdate.setText(eData.getDocdate());
        holder.docnum.setText(eData.getDocnum());
        holder.docsum.setText(eData.getDocsum());
        holder.docsan.setText(eData.getDocsan());


        return v;

    }

    class SaveClosed extends AsyncTask<String, Void, Void> {
        String rowguid = "";
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(cnxt, "Изменение состояние документа", "Ждите!");
            // Touching outside cannot close the dialog, so it stays until onPostExecute dismisses
            // it after doInBackground returns.
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(cnxt, "Документ создан.", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

        @Override
        protected Void doInBackground(String... params) {
            rowguid = params[0];

            return null;
        }
    }

    /**
     * Holds the four looked-up fields so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView docdate;
        private TextView docnum;
        private TextView docsum;
        private TextView docsan;
    }

    public class DataDocList_Contragent {
        private String rowguid;
        private String agent;
        private String contragent;
        private String docdate;
        private String docnum;
        private String docsum;
        private String docsan;
        private String closed;
        private String selected;
        private String exported;

        /**
         * The map's "docsum" arrives as _docsan and is stored in docsum, and "docsan" arrives as
         * _docsum and is stored in docsan. The two swaps cancel, so getDocsum returns the map's
         * "docsum"; changing either order alone would exchange the sum and docsan columns.
         */
        public DataDocList_Contragent(String _rowguid
                , String _closed
                , String _agent
                , String _contragent
                , String _docdate
                , String _docnum
                , String _docsan
                , String _docsum) {
            this.rowguid = _rowguid;
            this.closed = _closed;
            this.agent = _agent;
            this.contragent = _contragent;
            this.docdate = _docdate;
            this.docnum = _docnum;
            this.docsum = _docsan;
            this.docsan = _docsum;
        }

        public String getRowguid() {
            return this.rowguid;
        }

        public String getClosed() {
            return this.closed;
        }

        public String getAgent() {
            return this.agent;
        }

        public String getContragent() {
            return this.contragent;
        }

        public String getDocdate() {
            return this.docdate;
        }

        public String getDocnum() {
            return this.docnum;
        }

        public String getDocsan() {
            return this.docsan;
        }

        public String getDocsum() {
            return this.docsum;
        }

    }
}
