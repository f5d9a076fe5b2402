/*
 * A vertical layout showing the month current at construction: setCntID reads from Var.db the
 * counterparty's PlanT rows with Val=1 dated in that month, then rebuilds a title and Monday-first
 * week rows, shading each visit day blue with white text.
 */
package com.skyhope.eventcalenderlibrary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavia.marsagent.Var;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the calendar view of com.skyhope:eventcalenderlibrary, which no registry serves:
 * a plain month grid (Monday first) in which the counterparty's planned visit days from PlanT
 * (CntID, pDate, Val=1) are marked. Only what the app uses: built from a layout, setCntID.
 */
public class CalenderEvent extends LinearLayout {
    private final Calendar month = Calendar.getInstance();

    public CalenderEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    public void setCntID(String cntID) {
        String prefix = String.format(Locale.US, "%tY-%<tm-", month);
        Set<Integer> visits = new HashSet<>();
        Cursor cursor = Var.db.rawQuery("select pDate from PlanT where CntID=? and Val=1 and pDate like ?",
                new String[]{cntID, prefix + "%"});
        while (cursor.moveToNext()) {
            visits.add(Integer.parseInt(cursor.getString(0).substring(8, 10)));
        }
        cursor.close();

        removeAllViews();
        TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setText(String.format(Locale.US, "%tm.%<tY", month));
        addView(title);
        int offset = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < offset + days; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                addView(week);
            }
            TextView day = new TextView(getContext());
            day.setGravity(Gravity.CENTER);
            day.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            int d = cell - offset + 1;
            if (d > 0) {
                day.setText(String.valueOf(d));
                if (visits.contains(d)) {
                    day.setBackgroundColor(Color.rgb(30, 144, 255));
                    day.setTextColor(Color.WHITE);
                }
            }
            week.addView(day);
        }
    }
}
