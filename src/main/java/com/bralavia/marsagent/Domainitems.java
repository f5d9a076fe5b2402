/*
 * Lists the objects of one class (the "id" extra) from the Object table as a tree of ListItem
 * nodes in a ListView driven by AdapterDomain. opendomain reads the rows and uses TreeAddItem to
 * hang each child under the node whose code matches its parent's code. The adapter shows the same
 * items list that opendomain fills. Tapping a row offers edit, parent reassignment or deletion;
 * reassignment and deletion write through Var.db or the adapter and then refresh it. The options
 * menu deletes the whole class, inserts a new object, or imports the class, either by writing a
 * request file or by a background task that reloads the tree. Var.classID is set in onCreate and
 * read later by the menu and the task.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.UUID;

public class Domainitems extends AppCompatActivity {

    /**
     * Kept so the anonymous listeners below, where this is the listener, can reach the activity
     * for dialogs, toasts and resources.
     */
    final Context context = this;
    AdapterDomain adapter;
    Cursor q_del, q_domain;
    SQLiteDatabase db;
    DatabaseHelper dbHelper;
    /**
     * Root nodes of the tree; the same list object is handed to the adapter, so opendomain and the
     * menu actions change what it shows.
     */
    ArrayList<Item> items;
    ListView mList;
    private Toolbar toolbar;
    String rowguid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domainitems);

        Bundle arguments = getIntent().getExtras();
        // Must exist before opendomain fills it; without extras the list stays empty and
        // Var.classID keeps whatever value it held before.
        items = new ArrayList<>();
        if (arguments != null) {
            Var.classID = arguments.getString("id");
            setTitle(arguments.getString("title"));
            opendomain(Var.classID);
        }
        // Created after the tree is built, so the first draw already has the loaded objects.
        adapter = new AdapterDomain(this, items, "");
        mList = (ListView) findViewById(R.id.list);
        mList.setAdapter(adapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle("Выберите операцию");
                // Copied into a final local so the dialog buttons, which run after this method
                // returns, still act on the tapped row.
                final int positionItem = position;
                adb.setPositiveButton("Изменить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        adapter.editItem(positionItem, Var.classID);
                    }
                });
                adb.setNeutralButton("Родитель", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<Item> ParentList = items;
                        final AdapterDomain adapterParent = new AdapterDomain(context, ParentList, "");
                        // Reuses the activity's own layout only to get a fresh ListView for the
                        // dialog; the candidate parents are the same root list the screen shows.
                        View dlglist = LayoutInflater.from(context).inflate(R.layout.activity_domainitems, null);
                        ListView pList = (ListView) dlglist.findViewById(R.id.list);
                        pList.setAdapter(adapterParent);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Выберите родителя").setCancelable(false);
                        builder.setView(dlglist);
                        builder.setNeutralButton("Очистить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String Rowid = adapter.getRowguid(positionItem);
                                String query = "Update Object set ParentID=null where Rowguid =?";
                                // A null ParentID makes the object a root the next time opendomain
                                // reads the class.
                                Var.db.execSQL(query, new Object[]{Rowid});
                                Toast.makeText(context, "Родитель объекта изменен.", Toast.LENGTH_LONG).show();
                                adapter.refreshdata();
                            }
                        });
                        builder.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        final AlertDialog dlggoods = builder.create();
                        dlggoods.show();

                        pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                adapterParent.clickOnItem(position);
                            }
                        });
                        // A long press picks the parent: the object's ParentID gets the chosen
                        // row's Rowguid, which opendomain later turns back into the parent's code
                        // through its subquery. Returning true consumes the press so the
                        // short-click handler does not also run.
                        pList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                                String ParentID = adapterParent.getRowguid(position);
                                String Rowid = adapter.getRowguid(positionItem);
                                String query = "Update Object set ParentID=? where Rowguid =?";
                                Var.db.execSQL(query, new Object[]{ParentID, Rowid});
                                Toast.makeText(context, "Родитель объекта изменен.", Toast.LENGTH_LONG).show();
                                adapter.refreshdata();
                                dlggoods.cancel();
                                return true;
                            }
                        });

                        // AlertDialog buttons exist only after show(), so the color is applied
                        // once the dialog is displayed.
                        final Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    }
                });
                adb.setNegativeButton("Удалить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.deleteItem(positionItem);
                    }
                });
                final AlertDialog dlg = adb.create();
                dlg.show();
                // Looked up after show() for the same reason, when all three buttons exist.
                final Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                final Button neutral_button = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                neutral_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
            }
        });
    }

    /**
     * Appends the tree to whatever items already holds, so callers clear it first when reloading.
     */
    public void opendomain(String classID) {
        String query = " select Rowguid,Code,Title";
        query += ",(Select Code from Object C where C.Rowguid=M.ParentID) ParentCode";
        // ParentCode is the code of the row whose Rowguid equals this row's ParentID, or null for
        // a root or a ParentID with no matching row. SQLite sorts NULL first in ascending order,
        // so roots are read before any child, and children are grouped by parent code, then by
        // their own code.
        query += " from Object M where ClassID=? order by ParentCode,code";
        // String.valueOf on a null classID gives the text "null", so such a call matches only rows
        // whose ClassID is that literal text.
        Cursor cursor = Var.db.rawQuery(query, new String[]{String.valueOf(classID)});
        // Parallel lists: entry i of early is a node parked as a root, and entry i of earlyParent
        // is the parent code it still needs.
        ArrayList<ListItem> early = new ArrayList<>();
        ArrayList<String> earlyParent = new ArrayList<>();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and items is unchanged.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ListItem li = new ListItem(cursor.getString(cursor.getColumnIndex("Rowguid")),
                    cursor.getString(cursor.getColumnIndex("Code")),
                    cursor.getString(cursor.getColumnIndex("Title")));
            // Rows are ordered by parent code, not by depth, so a grandchild can arrive before its
            // parent. With root R, M under R and G under M, the order is R (null), G (parent "M"),
            // M (parent "R"), so G finds no M yet and takes the early path.
            if (cursor.getString(cursor.getColumnIndex("ParentCode")) == null) {
                items.add(li);
            } else {
                // If no item with that parent code has been placed yet, the object stands as a
                // root until the whole class is read.
                if (!TreeAddItem(items, li, cursor.getString(cursor.getColumnIndex("ParentCode")))) {
                    items.add(li);
                    early.add(li);
                    earlyParent.add(cursor.getString(cursor.getColumnIndex("ParentCode")));
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        // A child read before its parent goes under it now; one whose parent code is not found
        // stays a root.
        for (int i = 0; i < early.size(); i++) {
            // The node is removed before searching, which keeps the search out of its own subtree,
            // so it can never be hung beneath itself or a descendant. If no parent is found it
            // goes back to the same index. In the R, M, G example, G leaves the roots and becomes
            // M's child.
            int at = items.indexOf(early.get(i));
            items.remove(at);
            if (!TreeAddItem(items, early.get(i), earlyParent.get(i))) items.add(at, early.get(i));
        }
    }

    /**
     * Depth-first search for the first node whose code equals parentcode; item is attached there
     * and true is returned. A node is checked before its children, which are checked before the
     * next sibling, so with duplicate codes the earliest match in that order wins. False means no
     * match anywhere, and item is left unattached. Every node must be a ListItem, as the cast
     * requires.
     */
    public boolean TreeAddItem(ArrayList<Item> roots, Item item, String parentcode) {
        for (Item i : roots) {
            ListItem rootitem = (ListItem) i;
            if (rootitem.getCode().equals(parentcode)) {
                rootitem.addChild(item);
                return true;
            }
            if (TreeAddItem(i.getChilds(), item, parentcode) == true) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.domainitem_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only shows a hint toast; nothing is removed here.
            case R.id.action_delete:
                Toast.makeText(getApplicationContext(), " Для удаление строки держите нажатым выбранный элемент.", Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_deleteALL:
                // Removes every object of the current class from the database, then empties both
                // the in-memory roots and the adapter so the screen matches.
                String sql = "Delete from  Object where ClassID=?";
                Var.db.execSQL(sql, new Object[]{String.valueOf(Var.classID)});
                Toast.makeText(getApplicationContext(), " Справочник удален.", Toast.LENGTH_LONG).show();
                items.clear();
                adapter.clearAll();
                return true;
            case R.id.action_new:
                View dlgdomain = LayoutInflater.from(context).inflate(R.layout.dlg_domain_input, null);
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setView(dlgdomain);
                TextView title = (TextView) dlgdomain.findViewById(R.id.dlgtitle);
                title.setText("Ввод нового объекта");
                final EditText c_code = (EditText) dlgdomain.findViewById(R.id.с_code);
                final EditText c_title = (EditText) dlgdomain.findViewById(R.id.c_title);
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A random UUID string becomes the new row's Rowguid. The object is stored
                        // without a ParentID and appended as a root, so it shows at the end of the
                        // top level until a reload re-sorts it.
                        String rowID = UUID.randomUUID().toString();
                        String query = "Insert into Object (Rowguid,ClassID,Code,Title) values(?,?,?,?)";
                        Var.db.execSQL(query, new Object[]{rowID, Var.classID, c_code.getText().toString(), c_title.getText().toString()});
                        ListItem li = new ListItem(rowID, c_code.getText().toString(), c_title.getText().toString());
                        items.add(li);
                        adapter.refreshdata();
                    }
                });
                ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                ad.setCancelable(true);
                AlertDialog alertDialog = ad.create();
                alertDialog.show();
                return true;
            case R.id.action_import:
                // The branch depends only on GetLvl's result: false asks whether to write a
                // request file for the class, and true starts the background import.
                if (!Var.dbHelper.GetLvl("", "TYPEBASE")) {
                    AlertDialog.Builder adDomain = new AlertDialog.Builder(context);
                    adDomain.setTitle("Запрос на сервер");
                    adDomain.setMessage("Хотите отправить запрос на сервер для получение справочника?");
                    adDomain.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            String str = XML.QueryForDomain(Var.classID);
                            XML.SaveXmlToFile(context, "Запрос отправлен", "Query_Domain", str);
                        }
                    });
                    adDomain.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    });
                    adDomain.setCancelable(false);
                    AlertDialog dlg = adDomain.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg, context.getResources().getColor(android.R.color.holo_red_dark));
                    final Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    final Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    TaskExportDomain exportDomain = new TaskExportDomain();
                    exportDomain.execute();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a modal progress dialog on the UI thread, runs Var.DomainImport for the current class
     * on a worker thread, then rebuilds the tree back on the UI thread.
     */
    class TaskExportDomain extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        boolean running;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so it touches no views; the list changes only after it
            // returns.
            Var.DomainImport(context, Var.classID, true);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            progressDialog = ProgressDialog.show(Domainitems.this, "Запись справочника в телефон", "Ждите!");
            // A tap outside must not close the dialog while the import runs; onPostExecute is
            // where it is dismissed.
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Runs on the UI thread after the import and reloads items from the stored rows
            // through opendomain.
            items.clear();
            opendomain(Var.classID);
            adapter.refreshdata();
            Toast.makeText(Domainitems.this, "Справочник записан в телефон", Toast.LENGTH_LONG).show();
        }
    }
}
