/*
 * Shows the event calendar of one counterparty. Its id comes from the cntid extra, which also sets
 * the title. Without extras CntID stays empty and the title is unchanged.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.skyhope.eventcalenderlibrary.CalenderEvent;

public class ContragentGrafic extends AppCompatActivity {
    final Context context = this;
    String CntID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contragent_grafic);
        Bundle arguments = getIntent().getExtras();
        if(arguments!=null) {
            CntID = arguments.getString("cntid");
            setTitle(Var.dbHelper.TitleByID(CntID));
        }
        CalenderEvent calenderEvent = findViewById(R.id.calender_event);
        // The calendar view receives the id after the layout is set, even when it is empty.
        calenderEvent.setCntID(CntID);
    }
}
