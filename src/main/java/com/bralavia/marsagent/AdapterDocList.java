/*
 * Feeds a ListView with one row per document map from a caller-supplied list, styling each row
 * from its values and letting the user tick rows. getView reads a row through getItem, which
 * copies the map into a DataDocList, then fills a newly inflated or recycled layout held by a
 * ViewHolder. A click on a row's checkbox writes "selected" back into the same list as "1" or "0",
 * replacing the map at that index with an updated copy, so the caller sees selections through the
 * list it passed in. Checkbox visibility follows the global Var.docSelect flag, and export
 * colouring comes from Var.dbHelper.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterDocList extends BaseAdapter {

    Context cnxt;
    Boolean isCheckbox;
    String typedoc;
    /**
     * Shared with the caller, not copied; the click handler replaces entries in it, so it must
     * support set. Every map needs "closed" and "selected" values, since getView calls equals on
     * both.
     */
    private List<Map<String, String>> list;
    private LayoutInflater LInflater;
    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            Integer pos = (Integer) buttonView.getTag();//Hack to get position
            Map<String, String> datanum = new HashMap<>();
            datanum.putAll(list.get(pos));
            if (isChecked) {
                datanum.put("selected", "1");
            } else {
                datanum.put("selected", "0");
            }
            list.set(pos, datanum);
        }
    };

    public AdapterDocList(Context context, String TypeDoc, List<Map<String, String>> data) {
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
    public AdapterDocList.DataDocList getItem(int position) {
        // Copies the row map so the DataDocList reads a snapshot; keys absent from the map give
        // null fields. Arguments follow the constructor's order, with closed second and docsan
        // before docsum.
        Map<String, String> datanum = new HashMap<>();
        datanum.putAll(list.get(position));


        return new DataDocList(
                datanum.get("rowguid")
                , datanum.get("closed")
                , datanum.get("agent")
                , datanum.get("contragent")
                , datanum.get("docdate")
                , datanum.get("docnum")
                , datanum.get("docsan")
                , datanum.get("docsum")
                , datanum.get("selected")
        );
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows are inserted or removed above
        // it.
        return position;
    }

    DataDocList getData(int position) {
        return (getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        final DataDocList eData = getData(position);
        //table row from the layout
        ViewHolder holder;
        // A null convertView means nothing can be recycled, so the layout is inflated and each
        // field is looked up once and kept in the holder as the view's tag. A recycled view brings
        // its holder back through getTag; every field is restyled and refilled below because the
        // view may still show another document.
        if (v == null) {
            holder = new ViewHolder();
            v = LInflater.inflate(R.layout.doclist_agent, parent, false);

            holder.agent = (TextView) v.findViewById(R.id.agent);
            holder.agent.setText(eData.getAgent());

            holder.docsum = (TextView) v.findViewById(R.id.docsum);
            holder.docsan = (TextView) v.findViewById(R.id.docsan);
            holder.docnum = (TextView) v.findViewById(R.id.docnum);
            holder.docdate = (TextView) v.findViewById(R.id.docdate);
            holder.selected = (CheckBox) v.findViewById(R.id.closed);


            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();

            holder.agent = (TextView) v.findViewById(R.id.agent);
            holder.agent.setText(eData.getAgent());

            v.setTag(holder);
        }

        // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not shift
        // when selection mode changes.
        if (Var.docSelect == false) {
            holder.selected.setVisibility(View.INVISIBLE);
        } else {
            holder.selected.setVisibility(View.VISIBLE);
        }

        // Date, number, docsan and sum turn DodgerBlue when GetLvl returns true for this rowguid
        // with "EXPORTED", otherwise Black; both branches set a colour so a recycled row does not
        // keep the other state.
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

        // A closed value of exactly "1" gives a red agent and bold fields; anything else gives
        // MidnightBlue and Typeface.create with NORMAL, which resets weight a recycled bold row
        // carried over.
        if ((eData.getClosed().equals("1")) == true) {
            holder.agent.setTextColor(cnxt.getResources().getColor(R.color.Red));
            holder.docdate.setTypeface(holder.docdate.getTypeface(), Typeface.BOLD);
            holder.docnum.setTypeface(holder.docnum.getTypeface(), Typeface.BOLD);
            holder.docsan.setTypeface(holder.docsan.getTypeface(), Typeface.BOLD);
            holder.docsum.setTypeface(holder.docsum.getTypeface(), Typeface.BOLD);
        } else {
            holder.agent.setTextColor(cnxt.getResources().getColor(R.color.MidnightBlue));
            holder.docdate.setTypeface(Typeface.create(holder.docdate.getTypeface(), Typeface.NORMAL));
            holder.docdate.setTypeface(Typeface.create(holder.docdate.getTypeface(), Typeface.NORMAL));
            holder.docnum.setTypeface(Typeface.create(holder.docnum.getTypeface(), Typeface.NORMAL));
            holder.docsan.setTypeface(Typeface.create(holder.docsan.getTypeface(), Typeface.NORMAL));
            holder.docsum.setTypeface(Typeface.create(holder.docsum.getTypeface(), Typeface.NORMAL));
        }

        holder.docdate.setText(eData.getDocdate());
        holder.docnum.setText(eData.getDocnum());
        holder.docsan.setText(eData.getDocsan());
        holder.docsum.setText(eData.getDocsum());

        // Only the exact string "1" checks the box; "0" or any other text leaves it unchecked.
        if ((eData.getSelected().equals("1")) == true) {
            holder.selected.setChecked(true);
        } else {
            holder.selected.setChecked(false);
        }


        // The position lives on the checkbox itself, so the click handler reads the row the
        // recycled view shows now, not one from an earlier bind.
        holder.selected.setTag(position);
        final ViewHolder holderFinal = holder;

        holder.selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos = (Integer) holderFinal.selected.getTag();
                Map<String, String> datanum = new HashMap<>();
                // Works on a copy and stores it back with list.set, so the caller's list holds a
                // new map at this index. Example: "0" becomes "1"; "1", null or any other value
                // becomes "0". The checkbox's own state is not read.
                datanum.putAll(list.get(pos));
                // toggle against the current list value, not the one captured when the row was drawn
                if ("0".equals(datanum.get("selected"))) {
                    datanum.put("selected", "1");
                } else {
                    datanum.put("selected", "0");
                }
                list.set(pos, datanum);
            }
        });

        holder.docdate.setTag(position);


        return v;

    }

    private static class ViewHolder {
        private TextView agent;
        private TextView contragent;
        private TextView docdate;
        private TextView docnum;
        private TextView docsum;
        private TextView docsan;
        private CheckBox selected;
    }

    /**
     * Read-only snapshot of one row; being non-static, each instance holds a reference to its
     * adapter.
     */
    public class DataDocList {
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

        public DataDocList(String _rowguid
                , String _closed
                , String _agent
                , String _contragent
                , String _docdate
                , String _docnum
                , String _docsan
                , String _docsum
                , String _selected) {
            this.rowguid = _rowguid;
            this.closed = _closed;
            this.agent = _agent;
            this.contragent = _contragent;
            this.docdate = _docdate;
            this.docnum = _docnum;
            this.docsan = _docsan;
            this.docsum = _docsum;
            this.selected = _selected;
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

        public String getSelected() {
            return this.selected;
        }

    }

}
