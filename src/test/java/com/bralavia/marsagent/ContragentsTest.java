/*
 * Exercises the client screens end to end. It covers the client list with its colours, search,
 * region filter, new client, order and map actions; the client card with saved edits, region
 * picker, dialling, its documents, a new order and the map; the visit calendar; and the route
 * dialog on the main screen. Setup stores a client code prefix and turns on the order and schedule
 * settings. It then adds three clients (one inactive), two regions, a visit planned today for
 * Аптека, and two documents for Магазин, one today and one on an earlier fixed day.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.skyhope.eventcalenderlibrary.CalenderEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.bralavia.marsagent.DocumentsTest.click;
import static com.bralavia.marsagent.ExchangeFilesTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class ContragentsTest extends AppTest {
    MainActivity main;
    String today;

    @Before
    public void clientsInBase() throws Exception {
        activatedBase();
        main = start();
        today = Var.CurDate("yyyy-MM-dd");
        // Codes of new clients are built from this prefix; with K0001–K0003 taken, the next is
        // K0004.
        Var.dbHelper.SetMvl("", "PREFIXCONTRAGENT", "K");
        Var.dbHelper.SetMvl("", "PRICELOAD", "2");
        Var.dbHelper.SetLvl("", "SHOWZAKAZ", true);
        Var.dbHelper.SetLvl("", "SHOWGRAFIC", true);
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title,Price_2,Active) values"
                + " ('C1','CONTRAGENT','K0001','Магазин',150,1),('C2','CONTRAGENT','K0002','Аптека',0,1),"
                + "('C3','CONTRAGENT','K0003','Закрыт',0,0),('T1','CODETER','1','Центр',null,1),('T2','CODETER','2','Север',null,1)");
        Var.dbHelper.SetMvl("C1", "ADRESS", "Ленина, 1");
        Var.dbHelper.SetMvl("C1", "TELEFON", "123456");
        Var.dbHelper.SetRvl("C1", "TERID", "T1");
        Var.dbHelper.SetRvl("C2", "TERID", "T2");
        Var.db.execSQL("insert into PlanT (CntID,pDate,Val) values ('C2',?,1)", new Object[]{today});
        // D1 (40) is dated today and D2 (7) earlier, so only D1 shows until the card's date range
        // is widened, and then the total is 47.00.
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,VdcID,DocDate,DocNum,AgentID,DocSum) values"
                + " ('D1',60,'',?,5,'C1',40),('D2',60,'','2026-01-05',4,'C1',7)", new Object[]{today});
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values ('A1','D1',1,'G1',10,4,40)");
    }

    /**
     * Rows currently shown by the list's adapter.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /**
     * Text colour of one view in a row, used to check the row's colour marks.
     */
    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void clientListSearchRegionPlanNewClientOrderAndMap() throws Exception {
        main.onBtn_CntClick(null);
        ContragentActivity clients = follow(main);
        ListView list = clients.findViewById(R.id.list);
        // Only the two active clients are listed; Закрыт has Active=0.
        assertEquals(2, count(list));
        View shop = list.getAdapter().getView(1, null, list);
        assertEquals("Ленина, 1", ((TextView) shop.findViewById(R.id.adress)).getText().toString());
        // Магазин's Price_2 of 150 appears as its debt, with two decimals.
        assertEquals("Долг 150.00", ((TextView) shop.findViewById(R.id.dolg)).getText().toString());
        int red = clients.getResources().getColor(R.color.Red);
        assertEquals(red, color(shop, R.id.day_15));
        assertEquals(clients.getResources().getColor(R.color.ForestGreen), color(shop, R.id.day_14));
        // Row 0 is Аптека, and its gra_1 text is red.
        assertEquals(red, color(list.getAdapter().getView(0, null, list), R.id.gra_1));

        // The search text matches part of Магазин's stored phone, leaving one row.
        clients.findViewById(R.id.fab_search).performClick();
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.с_text)).setText("3456");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count(list));

        clients.findViewById(R.id.fab_search).performClick();
        // The negative button opens the region list; picking Север leaves only Аптека.
        click(DialogInterface.BUTTON_NEGATIVE);
        clickRow(ShadowAlertDialog.getLatestDialog().findViewById(R.id.list), 1);
        assertEquals(1, count(list));
        assertEquals("Аптека", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

        clients.findViewById(R.id.fab_search).performClick();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, count(list));

        // Saving the new client form opens a region picker; choosing row 0 stores Центр, and then
        // the client card is started for a result with the new id.
        shadowOf(clients).clickMenuItem(R.id.new_cnt);
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.c_title)).setText("Киоск");
        ((EditText) form.findViewById(R.id.c_phone)).setText("777");
        click(DialogInterface.BUTTON_POSITIVE);
        clickRow(ShadowAlertDialog.getLatestDialog().findViewById(R.id.list), 0);
        String kiosk = one("select Rowguid from Object where Title='Киоск' and Code='K0004'");
        assertEquals("T1", Var.dbHelper.GetRvl(kiosk, "TERID"));
        assertEquals("777", Var.dbHelper.GetMvl(kiosk, "TELEFON"));
        assertEquals(kiosk, shadowOf(clients).getNextStartedActivityForResult().intent.getStringExtra("cntid"));

        // A long click on Аптека creates an order for it numbered 6, one past the highest existing
        // DocNum of 5.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent order = shadowOf(clients).getNextStartedActivityForResult().intent;
        assertEquals("C2", one("select AgentID from DocHeader where Rowguid=?", order.getStringExtra("docid")));
        assertEquals("6", one("select DocNum from DocHeader where Rowguid=?", order.getStringExtra("docid")));

        shadowOf(clients).clickMenuItem(R.id.map);
        // The list opens the map in mode 2; the card uses mode 1 with a client id.
        assertEquals("2", shadowOf(clients).getNextStartedActivity().getStringExtra("mode"));
    }

    @Test
    public void clientCardEditsRegionDialDocumentsOrderCalendarAndMap() throws Exception {
        main.onBtn_CntClick(null);
        ContragentActivity clients = follow(main);
        // Row 1 is Магазин; its card saves field edits as they are typed.
        clickRow(clients.findViewById(R.id.list), 1);
        CardContragent card = follow(clients);
        assertEquals("Магазин", ((TextView) card.findViewById(R.id.c_title)).getText().toString());
        ((EditText) card.findViewById(R.id.c_title)).setText("Магазин №1");
        ((EditText) card.findViewById(R.id.c_adress)).setText("Мира, 2");
        assertEquals("Магазин №1", one("select Title from Object where Rowguid='C1'"));
        assertEquals("Мира, 2", Var.dbHelper.GetMvl("C1", "ADRESS"));

        // The region field reacts to an ACTION_UP touch rather than a click, so a raw event is
        // dispatched.
        card.findViewById(R.id.c_ter).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        clickRow(ShadowAlertDialog.getLatestDialog().findViewById(R.id.list), 1);
        assertEquals("T2", Var.dbHelper.GetRvl("C1", "TERID"));
        assertEquals("Север", ((TextView) card.findViewById(R.id.c_ter)).getText().toString());

        // Dialling builds ACTION_DIAL with a tel: URI from the stored phone.
        card.findViewById(R.id.btn_phone).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123456", dial.getDataString());

        ListView docs = card.findViewById(R.id.list);
        assertEquals(1, count(docs));
        // Moving the range start back brings in D2: 40 + 7 = 47.00.
        datesFromNewYear(card);
        assertEquals(2, count(docs));
        assertEquals("47.00", ((TextView) card.findViewById(R.id.c_sumlist)).getText().toString());

        // After widening, row 0 is D2; confirming removes it from the base.
        docs.getOnItemLongClickListener().onItemLongClick(docs, null, 0, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", one("select count(*) from DocHeader where Rowguid='D2'"));

        card.findViewById(R.id.btn_pic).performClick();
        Intent order = shadowOf(card).getNextStartedActivityForResult().intent;
        String docID = order.getStringExtra("docid");
        assertEquals("C1", one("select AgentID from DocHeader where Rowguid=?", docID));
        // The order screen is not run, so the test writes the order's line and total itself before
        // sending a result back.
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values ('A2',?,1,'G1',10,3,30)", new Object[]{docID});
        Var.db.execSQL("update DocHeader set DocSum=30 where Rowguid=?", new Object[]{docID});
        // Result code 0 still makes the card reload its documents, where the new order shows
        // quantity 3.
        shadowOf(card).receiveResult(order, 0, null);
        View added = docs.getAdapter().getView(1, null, docs);
        assertEquals("3", ((TextView) added.findViewById(R.id.docsan)).getText().toString());

        shadowOf(card).clickMenuItem(R.id.map);
        Intent map = shadowOf(card).getNextStartedActivity();
        assertEquals("1", map.getStringExtra("mode"));
        assertEquals("C1", map.getStringExtra("cntid"));
    }

    @Test
    public void calendarMarksPlannedVisits() throws Exception {
        main.onBtn_CntClick(null);
        ContragentActivity clients = follow(main);
        clickRow(clients.findViewById(R.id.list), 0);
        CardContragent card = follow(clients);
        shadowOf(card).clickMenuItem(R.id.grafic);
        ContragentGrafic grafic = follow(card);
        CalenderEvent calendar = grafic.findViewById(R.id.calender_event);
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        int marked = 0;
        // Children from index 1 are treated as week rows; a day cell with a plain colour
        // background counts as marked.
        for (int w = 1; w < calendar.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) calendar.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView cell = (TextView) week.getChildAt(d);
                if (cell.getBackground() instanceof ColorDrawable) {
                    marked++;
                    assertEquals(day, cell.getText().toString());
                }
            }
        }
        // Exactly one day, today, is marked, for Аптека's single planned visit.
        assertEquals(1, marked);
    }

    @Test
    public void routeSearchSavesCityAndOpensNavigation() {
        main.onBtn_MapClick(null);
        AlertDialog route = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) route.findViewById(R.id.c_city)).setText("Самара");
        ((EditText) route.findViewById(R.id.c_street)).setText("Ленина");
        ((EditText) route.findViewById(R.id.c_home)).setText("5");
        // The city is saved for next time, and the navigation query joins house, street and city
        // with spaces.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Самара", Var.dbHelper.GetMvl("", "CITY"));
        Intent navigation = shadowOf(main).getNextStartedActivity();
        assertNotNull(navigation);
        assertEquals("google.navigation:q=5 Ленина Самара", navigation.getDataString());
    }
}
