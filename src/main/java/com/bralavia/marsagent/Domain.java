/*
 * Builds a two-level list of reference directories from the Object table and opens the chosen
 * directory through the DOMAINLIST action. The groups are the rows with ClassID 'CLASS' and no
 * parent, and each group's children are the rows whose ParentID equals that group's Rowguid, both
 * sorted by code. A tapped child is sent on by its code and title. Any options-menu item opens the
 * same action with the id "CLASS".
 */
package com.bralavia.marsagent;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Domain extends AppCompatActivity  {
    /**
     * Implicit action shared by the child-click path and the menu path; the receiving activity
     * reads the "id" and "title" extras.
     */
    public static final String ACTIONDOMAINLIST = "android.intent.action.DOMAINLIST";
    ResultSet rs;
    ResultSet rschild;
    Statement stmt;
    String query;
    // группы и элементы списка справочников для экрана
    Map<String, String> m;
    /**
     * groupData and childData are parallel: childData.get(i) holds the children of
     * groupData.get(i), because both are appended in the same loop pass.
     */
    ArrayList<Map<String, String>> groupData;
    ArrayList<Map<String, String>> childDataItem;
    ArrayList<ArrayList<Map<String, String>>> childData;
    SimpleExpandableListAdapter adapter;
    ExpandableListView mList;
    TextView header;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain);

        mList = (ExpandableListView) findViewById(R.id.List);
        query = " select Rowguid,Code,Title from Object ";
        query = query + " where ClassID='CLASS' and ParentID is null";
        query = query + " order by code";
        Cursor cursor = Var.db.rawQuery(query, null);
        cursor.moveToFirst();

        groupData = new ArrayList<>();
        childData = new ArrayList<>();

        // A group with no child rows still gets an empty child list, which keeps the two lists
        // aligned, so it shows but expands to nothing.
        while (!cursor.isAfterLast()) {
            m = new HashMap<String, String>();
            m.put("groupName", cursor.getString(cursor.getColumnIndex("Title")));
            groupData.add(m);
            query = "select Rowguid,Code,Title from Object ";
            query = query + "where ParentID ='" + cursor.getString(cursor.getColumnIndex("Rowguid")) + "'";
            query = query + "order by code";
            Cursor curchild = Var.db.rawQuery(query, null);
            curchild.moveToFirst();
            childDataItem = new ArrayList<>();
            while (!curchild.isAfterLast()) {
                m = new HashMap<>();
                // Column indices are taken from the group cursor, and they match here because both
                // queries select Rowguid, Code and Title in the same order.
                m.put("title", curchild.getString(cursor.getColumnIndex("Title")));
                m.put("rowguid", curchild.getString(cursor.getColumnIndex("Rowguid")));
                m.put("code", curchild.getString(cursor.getColumnIndex("Code")));
                childDataItem.add(m);
                curchild.moveToNext();
            }
            curchild.close();
            childData.add(childDataItem);
            cursor.moveToNext();
        }
        cursor.close();


        String[] groupFrom = new String[]{"groupName"};
        int[] groupTo = new int[]{android.R.id.text1};
        String[] childFrom = new String[]{"title"};
        int[] childTo = new int[]{R.id.text1};
        // Only "title" is bound to the child view; "rowguid" and "code" stay in each map so the
        // click handler can read them.
        adapter = new SimpleExpandableListAdapter(this, groupData, android.R.layout.simple_expandable_list_item_1, groupFrom, groupTo, childData, R.layout.item_child_level, childFrom, childTo);
        mList = (ExpandableListView) findViewById(R.id.List);
        mList.setAdapter(adapter);
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {


            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int parent, int child, long l) {
                // The "id" extra is the child's code, not its Rowguid, even though the variable is
                // called rowid.
                String rowid = ((Map<String, String>) adapter.getChild(parent, child)).get("code");
                Intent intent = new Intent(ACTIONDOMAINLIST);
                intent.putExtra("id", rowid);
                intent.putExtra("title", ((Map<String, String>) adapter.getChild(parent, child)).get("title"));
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Раздуть меню; это добавляет элементы на панель действий, если она присутствует.
        getMenuInflater().inflate(R.menu.goods, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обработка нажатий пунктов строки аействий.
        switch (item.getItemId()) {
        }
        // The switch has no cases, so every menu item falls through to open the top-level
        // directory list with id "CLASS".
        Intent intent = new Intent(ACTIONDOMAINLIST);
        intent.putExtra("id", "CLASS");
        intent.putExtra("title", "Список справочников");
        startActivity(intent);

        // The activity has already been started; the superclass result is only passed on as the
        // return value.
        return super.onOptionsItemSelected(item);
    }

}
