/*
 * Shows one document on two tabs, a header page and a goods page, paged by a ViewPager whose pages
 * come from Doc331_PagerAdapter. The document id is taken from the "docid" extra into the shared
 * static Var.docID, which other code reads. When the user leaves with Back, flags read through
 * Var.dbHelper decide whether to offer exporting the document. Export writes it as an XML file
 * under external storage, marks it EXPORTED in the database, then finishes.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Doc331_Activity extends AppCompatActivity {

    ViewPager pager;

    private Toolbar toolbar;
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doc331_activity);

        // Without extras Var.docID is left as it was, and the title comes from the "VDCTITLE"
        // value stored under Var.VarID().
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            Var.docID=arguments.getString("docid");
            setTitle(arguments.getString("title"));
        }
        else
        {
            setTitle(Var.dbHelper.GetMvl(Var.VarID(),"VDCTITLE"));
        }

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText("Заголовок"));
        tabLayout.addTab(tabLayout.newTab().setText("Товары"));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        // Passing the tab count (2) makes the pager hold exactly the two pages that the adapter's
        // getItem can build.
        final Doc331_PagerAdapter adapter = new Doc331_PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Pager swipes move the tab indicator, and the listener below moves the pager on tab taps,
        // so the two stay in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));



        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Each time tab 0 is selected, the header fields are reloaded through LoadHeader,
                // which works only once the adapter has built or restored page 0.
                if (tab.getPosition()==0) adapter.LoadHeader();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The dialog appears only when TYPEBASE is false, ISSENDDOC is true and this document is
        // not yet EXPORTED; every other branch just finishes.
        if (!Var.dbHelper.GetLvl("","TYPEBASE")){
            if (Var.dbHelper.GetLvl("","ISSENDDOC"))
            {
                if (!Var.dbHelper.GetLvl(Var.docID,"EXPORTED"))
                {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("Экспорт документов");

                    ad.setMessage("Хотите отправить документы в облоко?");

                    ad.setPositiveButton("Да", (dialog, arg1) -> {
                        // DocNum goes into the file name and TypeDoc selects how XML.WriteDoctoXml
                        // writes the document.
                        Cursor cursor = Var.db.rawQuery("Select DocNum,TypeDoc from DocHeader where Rowguid=?", new String[]{Var.docID});
                        cursor.moveToFirst();
                        String DocNum = cursor.getString(0);
                        int TypeDoc = cursor.getInt(1);
                        cursor.close();
                        String str = XML.WriteDoctoXml(TypeDoc,Var.docID);
                        // The target folder is MarsAgent/Server in external storage, created with
                        // any missing parents on first export.
                        File dir = new File(Environment.getExternalStorageDirectory() + "/MarsAgent/", "Server");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // The name is built as
                        // <BASENAME>_<yyyyMMdd_hhmmss>_<Var.typedoc>_<DocNum>.xml, using
                        // Var.typedoc rather than the TypeDoc just read.
                        String filename = Var.dbHelper.GetMvl("", "BASENAME") + "_" + Var.CurDate("yyyyMMdd_hhmmss") + "_" + Var.typedoc + "_" + DocNum + ".xml";
                        File sdFile = new File(dir.getPath(), filename);
                        try {
                            BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
                            bw.write(str);
                            bw.close();
                            // Only a written file marks the document, so a failed one is offered
                            // again next time.
                            Var.dbHelper.SetLvl(Var.docID,"EXPORTED",true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a write failure a toast is shown and EXPORTED stays false, so the
                            // offer returns on the next Back.
                            Toast.makeText(context, "Файл для отправки не записан", Toast.LENGTH_LONG).show();
                        }

                        // The activity closes whether or not the file was written.
                        finish();
                    });

                    ad.setNegativeButton("Нет", (dialog, arg1) -> {
                        finish();
                    });
                    // With the dialog not cancelable, Back or an outside touch cannot dismiss it,
                    // so the user must choose, and both answers finish.
                    ad.setCancelable(false);

                    AlertDialog dlg = ad.create();
                    dlg.show();
                    Var.AlertDialogTitlecolor(dlg,getResources().getColor(android.R.color.holo_red_dark));
                    // The dialog's buttons exist only after show(), so they are fetched and
                    // recoloured here rather than on the builder.
                    Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE );
                    Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    positive_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    negative_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                }
                else finish();
            }
            else  finish();
        }
        else  finish();
    }

    @Override
    public void onDestroy(){ //освобождение указателей, освобождение памяти
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

}
