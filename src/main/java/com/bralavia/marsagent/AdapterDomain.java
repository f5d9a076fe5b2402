/*
 * Shows a tree of Item objects in a ListView. Each refresh rebuilds a flat row list, TreeArray,
 * from MasterList by walking the tree depth-first and descending only into items held in
 * openItems. Each row keeps its depth, which getView turns into left padding. The rows are filled
 * from the Object table: LoadDomain nests them by parent code, while LoadVdc adds them flat after
 * filtering by document type. Deletes and edits go back to the database through Var.db and then
 * rebuild the rows, and editItem also uses a second AdapterDomain as a picker for parameter
 * values.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Rows are always read from TreeArray and never from MasterList, so every change to the tree or to
 * openItems has to be followed by generateHierarchy and then notifyDataSetChanged, or positions
 * will point at stale rows.
 */
public class AdapterDomain extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * Visible rows in depth-first order, each paired with its depth; an index here is the ListView
     * position.
     */
    private ArrayList<Pair> TreeArray;
    /**
     * Root items, held by reference to the list given to the constructor, so clearAll, remove and
     * LoadDomain change the caller's list too.
     */
    private ArrayList<Item> MasterList;
    /**
     * Expanded items, matched through contains and remove and so through Item's equals.
     */
    private LinkedList<Item> openItems;
    /**
     * "TITLE" selects the title-only row layout; any other value selects the code-and-title layout
     * whose code view toggles expansion.
     */
    private String typelist;
    private Context context;

    /**
     * One visible row: the item and its depth, where 0 is a root.
     */
    private class Pair {
        Item item;
        int level;
        Pair(Item item, int level){
            this.item=item;
            this.level = level;
        }
    }

    /**
     * Builds the first rows at once; with nothing open only the roots appear, and an empty list
     * gives zero rows until LoadDomain or LoadVdc fills it.
     */
    public AdapterDomain(Context ctx, ArrayList<Item> items,String typeList) {
        mLayoutInflater = LayoutInflater.from(ctx);
        context=ctx;
        this.typelist=typeList;
        MasterList = items;
        TreeArray = new ArrayList<>();
        openItems = new LinkedList<>();
        generateHierarchy();
    }

    @Override
    public int getCount() {
        return TreeArray.size();
    }

    @Override
    public Object getItem(int i) {
        return TreeArray.get(i).item;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if (typelist.equals("TITLE")) {
            // typelist is set only here in the constructor, so a recycled view always has the
            // layout this branch expects.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.listview_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            Pair pair = TreeArray.get(i);
            title.setText(pair.item.getTitle());
            LinearLayout line = (LinearLayout) convertView.findViewById(R.id.line);
            title.setCompoundDrawablesWithIntrinsicBounds(pair.item.getIconResource(), 0, 0, 0);
            // Indents by depth, for example a row at level 2 gets 200 pixels of left padding.
            line.setPadding(pair.level * 100, 0, 0, 0);
        }
        else
        {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.itemdomain, null);
            }
            TextView code = (TextView) convertView.findViewById(R.id.code);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            Pair pair = TreeArray.get(i);
            code.setText(pair.item.getCode());
            // The tag stores this row's position so the click listener can find the item; the
            // listener is set again on every getView, so a recycled view never keeps an old
            // position.
            code.setTag(i);
            title.setText(pair.item.getTitle());
            LinearLayout line = (LinearLayout) convertView.findViewById(R.id.line);
            code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) code.getTag();
                    Item i = TreeArray.get(pos).item;
                    // remove returns true when the item was open, which collapses it; otherwise it
                    // is added and expands. Collapsing a parent leaves its open descendants in
                    // openItems, so they show expanded again when the parent reopens.
                    if (!openItems.remove(i)) {
                        openItems.add(i);
                    }
                    generateHierarchy();
                    notifyDataSetChanged();
                }
            });
            code.setCompoundDrawablesWithIntrinsicBounds(pair.item.getIconResource(), 0, 0, 0);
            line.setPadding(pair.level * 100, 0, 0, 0);
        }
        return convertView;
    }

    /**
     * Clearing first keeps rows from piling up across rebuilds.
     */
    private void generateHierarchy() {
        TreeArray.clear();
        generateList(MasterList,0);
    }

    /**
     * Preorder walk: each item's row is followed directly by its visible children. For example,
     * roots A (open, children B and C) and D give rows A/0, B/1, C/1, D/0.
     */
    private void generateList(ArrayList<Item> items, int level) {
        for (Item i : items) {
            TreeArray.add(new Pair (i, level));
            if (openItems.contains(i)) {
                generateList(i.getChilds(), level+1);
            }
        }
    }

    public void clickOnItem(int position){
    }

    /**
     * Meant for when MasterList or the items in it were changed from outside the adapter.
     */
    public void refreshdata(){
    generateHierarchy();
        notifyDataSetChanged();
    }

    /**
     * Maps the visible position to its item and then searches the whole tree by Rowguid, because
     * the row may belong to a nested item.
     */
    public void deleteItem(int position)
    {
        Item i = TreeArray.get(position).item;
        remove(MasterList,i.getRowguid());
    }

    /**
     * Depth-first search by Rowguid. On a match it deletes that Object row, takes the item out of
     * the list that holds it along with its children, rebuilds the rows and returns at once, so
     * the for-each iterator over the changed list is never advanced.
     */
    private void remove(ArrayList<Item> items, String rowguid) {
        for (Item i : items) {
            if (i.getRowguid().equals(rowguid)) {
                String query = "Delete from Object where Rowguid='" + i.getRowguid() + "'";
                Var.db.execSQL(query);
                items.remove(i);
                generateHierarchy();
                notifyDataSetChanged();
                return;
            }
            remove(i.getChilds(),rowguid);
        }
    }

/**
 * Empties the caller's list as well as the rows; openItems keeps its entries.
 */
public void clearAll()
{MasterList.clear();
    TreeArray.clear();
notifyDataSetChanged();
}

/**
 * Opens a dialog that edits the Code and Title of the item at the given visible row. ClassID
 * decides which extra parameters are listed: four for "VDC", one or two for "PRICETYPE", and none
 * for any other value.
 */
public void editItem(int position, String ClassID)
{Item i = TreeArray.get(position).item;
    LayoutInflater mInflaterItem = LayoutInflater.from(context);
    View dlgdomain = mInflaterItem.inflate(R.layout.dlg_domain_input, null);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setView(dlgdomain);
    TextView dlgtitle = (TextView) dlgdomain.findViewById(R.id.dlgtitle);
    dlgtitle.setText("Редактирование");

    // Final so the dialog listeners below can capture it.
    final String rowguid = i.getRowguid();
    String code = i.getCode();
    String title = i .getTitle();
    final EditText c_code = (EditText) dlgdomain.findViewById(R.id.с_code);
    final EditText c_title = (EditText) dlgdomain.findViewById(R.id.c_title);
    final ListView mList=(ListView) dlgdomain.findViewById(R.id.list);
    final TextView l_parametrs=(TextView) dlgdomain.findViewById(R.id.t_parametrs);

    c_code.setText(code);
    c_title.setText(title);

    // Each map is one parameter row: Fieldname is the stored field key, Title is the label, Code
    // is the stored code and Value is its display title; only Title and Value are shown.
    List<Map<String, String>> dataG=new ArrayList<Map<String, String>>();
    Map<String, String> datanum= new HashMap<String, String>();
        if (ClassID.equals("VDC")) {
            datanum = new HashMap<String, String>();
            datanum.put("Fieldname", "TYPEDOC");
            datanum.put("Title", "Тип документа");
            // GetMvl reads the code stored for this item and field, and TitleByCode turns it into
            // a display title for that domain class.
            String varCode=Var.dbHelper.GetMvl(rowguid, "TYPEDOC");
            datanum.put("Code",varCode );
            datanum.put("Value",Var.dbHelper.TitleByCode("TYPEDOC", varCode) );
            dataG.add(datanum);

            datanum = new HashMap<String, String>();
            datanum.put("Fieldname", "TYPEPRICE");
            datanum.put("Title", "Тип цена");
             varCode=Var.dbHelper.GetMvl(rowguid, "TYPEPRICE");
            datanum.put("Code", "1");
            // This field's code is looked up as a title in the PRICETYPE class.
            datanum.put("Value",Var.dbHelper.TitleByCode("PRICETYPE", varCode));
            dataG.add(datanum);

            datanum = new HashMap<String, String>();
            datanum.put("Fieldname", "TYPEPAY");
            datanum.put("Title", "Тип расчета");
            varCode=Var.dbHelper.GetMvl(rowguid, "TYPEPAY");
            datanum.put("Code", varCode );
            datanum.put("Value",Var.dbHelper.TitleByCode("TYPEPAY", varCode));
            dataG.add(datanum);

            datanum = new HashMap<String, String>();
            datanum.put("Fieldname", "DATEPERIOD");
            datanum.put("Title", "Период просмотра");
            varCode=Var.dbHelper.GetMvl(rowguid, "DATEPERIOD");
            datanum.put("Code",varCode );
            datanum.put("Value",Var.dbHelper.TitleByCode("DATEPERIOD", varCode) );
            dataG.add(datanum);
        }
        else if (ClassID.equals("PRICETYPE"))
        {
            // code must be integer text or parseInt throws. For example, code "4" adds the
            // base-price row before the currency row, while code "3" lists only the currency row.
            if (Integer.parseInt(code)>3)
            {
                datanum = new HashMap<String, String>();
                datanum.put("Fieldname", "TYPEPRICE");
                datanum.put("Title", "Базовая цена");
                String varCode=Var.dbHelper.GetMvl(rowguid, "TYPEPRICE");
                datanum.put("Code", "1");
                datanum.put("Value",Var.dbHelper.TitleByCode("PRICETYPE", varCode));
                dataG.add(datanum);
            }
            datanum = new HashMap<String, String>();
            datanum.put("Fieldname", "VALUTE");
            datanum.put("Title", "Валюта");
            // The currency is stored as an integer through GetIvl and turned into text so it can
            // be looked up in RATEMONEY.
            String varCode=Integer.toString(Var.dbHelper.GetIvl(rowguid, "VALUTE"));
            datanum.put("Code", "1");
            datanum.put("Value",Var.dbHelper.TitleByCode("RATEMONEY", varCode));
            dataG.add(datanum);
        }
        String[] fromwhere = {"Title", "Value"};
        final SimpleAdapter simpleAdapter = new SimpleAdapter(context, dataG,
                R.layout.doc_listview, fromwhere,
                new int[]{R.id.title, R.id.value});
        // For any other class the list has no adapter and stays empty, and the label is hidden
        // with INVISIBLE, which still keeps its space.
        if ((ClassID.equals("VDC")||ClassID.equals("PRICETYPE"))) {
            mList.setAdapter(simpleAdapter);
        } else {
            l_parametrs.setVisibility(View.INVISIBLE);
        }
        // The same object as dataG, made final for the listeners; replacing an entry here changes
        // what simpleAdapter shows.
        final List<Map<String, String>> list = dataG;
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Integer positionVar=position;
                // Edits go into a copy of the row map, and the copy is written back with list.set
                // at positionVar.
                Map<String, String> datanum = new HashMap<String, String>();

                datanum.putAll(list.get(position));

                final String Fieldname=datanum.get("Fieldname");
                String value=datanum.get("Value");

                ArrayList<Item> items = new ArrayList<Item>();
                // A second adapter with an empty list and typelist "", so its rows use the code
                // layout and can be expanded. LoadDomain fills it from the Object class mapped
                // from the field, for example VALUTE maps to RATEMONEY.
                final AdapterDomain adapterDomain = new AdapterDomain(context,items,"");
                if (Fieldname.equals("TYPEPRICE")) {
                    adapterDomain.LoadDomain("PRICETYPE");
                } else if (Fieldname.equals("TYPEPAY")) {
                    adapterDomain.LoadDomain("TYPEPAY");
                } else if (Fieldname.equals("TYPEDOC")) {
                    adapterDomain.LoadDomain("TYPEDOC");
                } else if (Fieldname.equals("DATEPERIOD")) {
                    adapterDomain.LoadDomain("DATEPERIOD");
                } else if (Fieldname.equals("VALUTE")) {
                    adapterDomain.LoadDomain("RATEMONEY");
                }
                adapterDomain.notifyDataSetChanged();

                final View dlglist = LayoutInflater.from(context).inflate(R.layout.activity_domainitems, null);
                final ListView pList = (ListView) dlglist.findViewById(R.id.list);
                pList.setAdapter(adapterDomain);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (Fieldname.equals("TYPEPRICE")) {
                    builder.setTitle("Выберите тип цены").setCancelable(false);
                } else if (Fieldname.equals("TYPEPAY")) {
                    builder.setTitle("Выберите форму расчета").setCancelable(false);
                } else if (Fieldname.equals("TYPEDOC")) {
                    builder.setTitle("Выберите тип документа").setCancelable(false);
                } else if (Fieldname.equals("DATEPERIOD")) {
                    builder.setTitle("Выберите период просмотра").setCancelable(false);
                } else if (Fieldname.equals("VALUTE")) {
                    builder.setTitle("Выберите валюту").setCancelable(false);
                }
                builder.setView(dlglist);
                builder.setNeutralButton("Очистить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The edited parameter is emptied on the item and in its row.
                        if (Fieldname.equals("VALUTE")) Var.dbHelper.SetIvl(rowguid, "VALUTE", 0);
                        else Var.dbHelper.SetMvl(rowguid, Fieldname, "");
                        // The blanked copy replaces the row at positionVar, so the list shows the
                        // cleared parameter once the adapter is notified.
                        datanum.put("Code", "");
                        datanum.put("Value", "");
                        list.set(positionVar, datanum);
                        simpleAdapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog goodsDialog = builder.create();
                goodsDialog.show();

                final AlertDialog FgoodsDialog = goodsDialog;
                // Picking a row in the picker stores its code for the edited item and updates the
                // parameter row.
                pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position is read from the picker's visible rows, so an expanded
                        // child can be picked as well as a root.
                        String Code = adapterDomain.getCode(i);

                        // the chosen code is stored on the item being edited
                        datanum.put("Code",Code);
                        if (Fieldname.equals("TYPEPRICE")) {
                            Var.dbHelper.SetMvl(rowguid, "TYPEPRICE", Code);
                            datanum.put("Value", Var.dbHelper.TitleByCode("PRICETYPE", Code));
                        } else if (Fieldname.equals("TYPEPAY")) {
                            Var.dbHelper.SetMvl(rowguid, "TYPEPAY", Code);
                            datanum.put("Value", Var.dbHelper.TitleByCode("TYPEPAY", Code));
                        } else if (Fieldname.equals("TYPEDOC")) {
                            Var.dbHelper.SetMvl(rowguid, "TYPEDOC", Code);
                            datanum.put("Value", Var.dbHelper.TitleByCode("TYPEDOC", Code));
                        } else if (Fieldname.equals("DATEPERIOD")) {
                            Var.dbHelper.SetMvl(rowguid,  "DATEPERIOD", Code);
                            datanum.put("Value", Var.dbHelper.TitleByCode("DATEPERIOD", Code));
                        } else if (Fieldname.equals("VALUTE")) {
                            // Currency codes are saved as integers, so the picked code must parse
                            // as one.
                            Var.dbHelper.SetIvl(rowguid, "VALUTE", Integer.parseInt(Code));
                            datanum.put("Value",Var.dbHelper.TitleByCode("RATEMONEY", Code));
                        }

                        list.set(positionVar,datanum);
                        simpleAdapter.notifyDataSetChanged();
                        // Closes only the picker; the edit dialog stays open, showing the new
                        // value.
                        FgoodsDialog.cancel();
                    }
                });

                // Fetched after show, because the dialog's buttons exist only once it has been
                // created.
                Button negative_button = FgoodsDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative_button.setTextColor(context.getResources().getColor( android.R.color.holo_red_dark));
            }
        });

        // Saves the typed code and title with bound arguments, then swaps in a new ListItem so the
        // tree shows them.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String code = c_code.getText().toString();
               String title = c_title.getText().toString();
                String query = "Update Object set Code=?,Title=? where Rowguid =?";
                Var.db.execSQL(query, new Object[]{code, title, rowguid});
                ListItem li = new ListItem(rowguid, c_code.getText().toString(),c_title.getText().toString());
                // The edited item is swapped for a new ListItem at the same place in MasterList,
                // keeping its children and its open state, then the rows are rebuilt.
                for (Item child : i.getChilds()) li.addChild(child);
                if (openItems.remove(i)) openItems.add(li);
                // Puts the new item where the old Rowguid was, at any depth.
                setListItem(MasterList, li, rowguid);
                generateHierarchy();
                notifyDataSetChanged();
            }
        });
        dialogBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The dialog closes only through its buttons.
        dialogBuilder.setCancelable(false);
        final AlertDialog dlg = dialogBuilder.create();

        // show has to run first, because getButton below needs the dialog to be created.
        dlg.show();
        Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        positive_button.setTextColor(context.getResources().getColor( android.R.color.holo_red_dark));
        negative_button.setTextColor(context.getResources().getColor( android.R.color.holo_red_dark));

}
    /**
     * The position must be a visible row below getCount, or TreeArray.get throws.
     */
    public String getRowguid(int position) {
        Item i = TreeArray.get(position).item;
        return i.getRowguid();
    }
    public String getTitle(int position) {
        Item i = TreeArray.get(position).item;
        return i.getTitle();
    }
    /**
     * Used by the picker in editItem to read the code of the chosen row.
     */
    public String getCode(int position) {
        Item i = TreeArray.get(position).item;
        return i.getCode();
    }
    /**
     * Walks the tree depth-first and replaces the first item at a level whose Rowguid matches,
     * searching each item's children before moving on to the next sibling.
     */
    public void setListItem(ArrayList<Item> items, Item item,String rowguid)
    {   Item i;
        for (int y=0; y<items.size();y++) {
            if (items.get(y).getRowguid().equals(rowguid)) {
                items.set(y, item);
                return;
            }
            i=items.get(y);
            setListItem(i.getChilds(),item,rowguid);
        }
    }
    /**
     * Appends, without clearing, every Object row of the class and nests each one under the item
     * whose Code equals its parent's Code. Ordering by ParentCode puts rows with no parent first,
     * because SQLite sorts NULL before other values, so roots are usually in place before their
     * children. A row whose parent code is not found yet becomes a root.
     */
    public void LoadDomain(String classID){
        String query = " select Rowguid,Code,Title";
        query += ",(Select Code from Object C where C.Rowguid=M.ParentID) ParentCode";
        query += " from Object M where ClassID='"+classID+"' order by ParentCode,code";
        Cursor cursor = Var.db.rawQuery(query, null);
        // On an empty result isAfterLast is already true, so the loop is skipped and only the
        // rebuild runs.
        cursor.moveToFirst();
        while ((!cursor.isAfterLast()))	{
            ListItem li=new ListItem(cursor.getString(cursor.getColumnIndex("Rowguid")),
                    cursor.getString(cursor.getColumnIndex("Code")),
                    cursor.getString(cursor.getColumnIndex("Title")));
            if (cursor.getString(cursor.getColumnIndex("ParentCode"))==null)
                MasterList.add(li);
            else {
                if (!TreeAddItem(MasterList,li,cursor.getString(cursor.getColumnIndex("ParentCode"))))
                    MasterList.add(li);
            }
            cursor.moveToNext();
        }
        cursor.close();
        generateHierarchy();
        notifyDataSetChanged();
    }
    /**
     * Appends a flat list with no nesting: rows of the class that have a non-empty ParentID and
     * whose stored TYPEDOC is in the enabled document codes.
     */
    public void LoadVdc(String classID){
        String query = " select Rowguid,Code,Title";
        query += ",(Select Code from Object C where C.Rowguid=M.ParentID) ParentCode";
        query += " from Object M where ClassID='"+classID+"'";
        query += " and (ParentID is not null and ParentID<>'null' and ParentID<>'')";
        // The subquery's value is compared with the IN list built below.
        query += " and (Select Mvl from VarMvl where MasterID=Rowguid and FieldName='TYPEDOC')";
        String doclist="";
        // Each enabled DOC_ flag adds its code to a comma-separated list. For example, DOC_60 and
        // DOC_313 give "'60','313'".
        if (Var.dbHelper.GetLvl("", "DOC_60"))
            doclist="'60'";
        if (Var.dbHelper.GetLvl("", "DOC_330")) {
            if (!doclist.equals(""))
                doclist+=",";
            doclist+="'330'";
        }
        if (Var.dbHelper.GetLvl("", "DOC_331")) {
            if (!doclist.equals(""))
                doclist+=",";
            doclist+="'331'";
        }
        if (Var.dbHelper.GetLvl("", "DOC_313")) {
            if (!doclist.equals(""))
                doclist+=",";
            doclist+="'313'";
        }
        if (Var.dbHelper.GetLvl("", "DOC_311")) {
            if (!doclist.equals(""))
                doclist+=",";
            doclist+="'311'";
        }
        // With no flag enabled it falls back to code 60 alone.
        if (doclist.equals(""))
            query += " in ('60')";
        else
            query += " in ("+doclist+")";
        query += " order by ParentCode,code";
        Cursor cursor = Var.db.rawQuery(query, null);
        cursor.moveToFirst();
        while ((!cursor.isAfterLast()))	{
            ListItem li=new ListItem(cursor.getString(cursor.getColumnIndex("Rowguid")),
                    cursor.getString(cursor.getColumnIndex("Code")),
                    cursor.getString(cursor.getColumnIndex("Title")));

            MasterList.add(li);

            cursor.moveToNext();
        }
        cursor.close();
        generateHierarchy();
        notifyDataSetChanged();
    }

    /**
     * Depth-first search for the first item whose Code equals parentcode. The item is attached
     * there and true is returned, or false if there is no match, and the caller then adds it as a
     * root. Every item in the tree must be a ListItem, or the cast throws.
     */
    public boolean TreeAddItem(ArrayList<Item> roots,Item item,String parentcode)
    {
        for (Item i : roots)
        {
            ListItem rootitem = (ListItem) i;
           if (rootitem.getCode().equals(parentcode))
            {
              rootitem.addChild(item);
                return true;
            }
            else
            {
                if (TreeAddItem(i.getChilds(),  item, parentcode))
                    return true;
            }
        }
    return false;
    }

}
