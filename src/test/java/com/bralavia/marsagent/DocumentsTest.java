/*
 * Robolectric tests drive the document screens end to end against a seeded database: the document
 * list, one document's header and lines tabs, printing to PDF, and sending documents as XML into
 * the Server folder. Every test starts from the same fixture: goods G1 with stock 5, clients C1
 * and C2, region T1, and headers D1 and D3 of type 60 and D2 of type 313. Each test then clicks
 * views and dialog buttons and checks database rows, toasts and written files. DriveTest reuses
 * the static click helper.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.bralavia.marsagent.ExchangeFilesTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentsTest extends AppTest {
    MainActivity main;
    String today;

    /**
     * The settings written here are read back by the code under test: BASENAME becomes the
     * BaseName of new headers, and prefix K starts new client codes such as K0003.
     */
    @Before
    public void documentsInBase() throws Exception {
        activatedBase();
        main = start();
        // The same pattern as the DocDate column, so D1 and D2 fall into the list's default range
        // for today.
        today = Var.CurDate("yyyy-MM-dd");
        Var.dbHelper.SetMvl("", "BASENAME", "AGENT1");
        Var.dbHelper.SetMvl("", "VDCTITLE", "Заказ");
        Var.dbHelper.SetMvl("", "PREFIXCONTRAGENT", "K");
        Var.dbHelper.SetMvl("", "DATESALDO", today);
        // G1's Price_2 of 10 prices its lines. Two CONTRAGENT rows give the buyer picker two
        // entries, and T1 is the only region offered to a new client.
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title,Price_2) values ('G1','GOODS','100','Чай',10),"
                + "('C1','CONTRAGENT','K0001','Магазин',0),('C2','CONTRAGENT','K0002','Аптека',0),('T1','CODETER','1','Центр',null)");
        Var.db.execSQL("insert into StockGoods (GoodsID,San,Sales) values ('G1',5,0)");
        // Both ? placeholders are bound to today, for D1 and D2. D3 has a fixed date, so it
        // appears only after the list's date range is widened.
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,VdcID,TypePay,TypePrice,DocDate,DocNum,AgentID,DocSum) values"
                + " ('D1',60,'V1',1,2,?,1,'C1',20),('D2',313,'',1,2,?,1,'C1',30),('D3',60,'V1',1,2,'2026-01-05',2,'C2',7)", new Object[]{today, today});
        // D1's only line is 2 × 10 = Pul 20, matching its DocSum of 20.
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values ('A1','D1',1,'G1',10,2,20)");
    }

    static TextView textView(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Presses a button on the newest AlertDialog, then idles the main looper so work posted by the
     * click, such as follow-up dialogs or list refreshes, runs before the caller asserts.
     */
    static void click(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void documentListByDatesAndTypeWithNewSelectSendAndDelete() throws Exception {
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        ListView rows = list.findViewById(R.id.list);
        // The default filter shows only today's type-60 documents, so D1 alone appears, with a
        // total of 20.00.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("20.00", textView(list, R.id.c_sumlist).getText().toString());

        // btn_typedoc switches the document type: the other type shows D2's 30.00, and a second
        // click switches back.
        list.findViewById(R.id.btn_typedoc).performClick();
        assertEquals("30.00", textView(list, R.id.c_sumlist).getText().toString());
        list.findViewById(R.id.btn_typedoc).performClick();

        // Closing D3 makes its number render bold, which the row checks below rely on.
        Var.db.execSQL("update DocHeader set Closed=1 where Rowguid='D3'");
        datesFromNewYear(list);
        assertEquals("2026-01-01 - " + today, textView(list, R.id.title_date).getText().toString());
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows), second = rows.getAdapter().getView(1, null, rows);
        // The test does not fix the row order, so the closed row is found by its bold number. The
        // open row is then bound into the closed row's view as a recycled view, and its style must
        // come back NORMAL rather than stay bold.
        boolean firstClosed = ((TextView) first.findViewById(R.id.docnum)).getTypeface().getStyle() == Typeface.BOLD;
        View rebound = rows.getAdapter().getView(firstClosed ? 1 : 0, firstClosed ? first : second, rows);
        assertEquals(Typeface.NORMAL, ((TextView) rebound.findViewById(R.id.docnum)).getTypeface().getStyle());
        // Both documents are in range now: 20 + 7 = 27.00.
        assertEquals("27.00", textView(list, R.id.c_sumlist).getText().toString());

        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title) values ('V1','VDC','1','Заказ')");
        main.onLocationChanged(new Location("gps"));
        list.findViewById(R.id.btn_new).performClick();
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        // The new header gets DocNum 3, after the existing numbers 1 and 2, and takes BaseName
        // from the BASENAME setting.
        assertEquals("3", one("select DocNum from DocHeader where Rowguid=?", opened.getStringExtra("docid")));
        assertEquals("AGENT1", one("select BaseName from DocHeader where Rowguid=?", opened.getStringExtra("docid")));
        Doc331_Activity fresh = launch(opened);
        // A fresh document opens with the client-choice dialog on top.
        assertEquals("Выберите клиента", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        fresh.finish();
        shadowOf(list).receiveResult(opened, 0, null);

        selectAllAndSend(list);
        File server = new File(mars, "Server");
        await(() -> "Заказы подготовлены для отправки".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, D1 and D3 are flagged EXPORTED, and one _60.xml file holding three
        // ITEMROW elements lands in Server.
        assertTrue(Var.dbHelper.GetLvl("D1", "EXPORTED") && Var.dbHelper.GetLvl("D3", "EXPORTED"));
        String[] sent = server.list((dir, name) -> name.endsWith("_60.xml"));
        assertEquals(1, sent.length);
        org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(server, sent[0]));
        assertEquals(3, xml.getElementsByTagName("ITEMROW").getLength());

        // Confirming the delete empties the list and leaves no type-60 header in the table.
        list.findViewById(R.id.btn_del).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals("0", one("select count(*) from DocHeader where TypeDoc=60"));
    }

    @Test
    public void aSendThatCannotWriteItsFileLeavesTheDocumentsUnsent() throws Exception {
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        File server = new File(mars, "Server");
        // Server is replaced by an ordinary empty file of the same name, so nothing can be written
        // inside it. The send must report this in a toast and leave D1 without EXPORTED.
        for (File f : server.listFiles()) f.delete();
        assertTrue(server.delete());
        ExchangeFilesTest.write(server, "");
        selectAllAndSend(list);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Файл для отправки не записан", ShadowToast.getTextOfLatestToast());
        assertFalse(Var.dbHelper.GetLvl("D1", "EXPORTED"));
    }

    /**
     * Opens the list and clicks its first row. With the default filter that row is D1, so every
     * caller works on D1.
     */
    private Doc331_Activity openFirstDocument() throws Exception {
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        ListView rows = list.findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return follow(list);
    }

    @Test
    public void documentHeaderStateAndBuyerPickedSearchedOrNew() throws Exception {
        Doc331_Activity doc = openFirstDocument();
        // Fragment 0 is the header tab and fragment 1 the lines tab, as the tests use them.
        Fragment title = doc.getSupportFragmentManager().getFragments().get(0);
        ListView header = title.getView().findViewById(R.id.list);

        // Header row 0 sets the closed state: choosing item 1 and confirming stores Closed=1.
        // Reopening and confirming without a new choice keeps it at 1.
        clickRow(header, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", one("select Closed from DocHeader where Rowguid='D1'"));
        clickRow(header, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", one("select Closed from DocHeader where Rowguid='D1'"));

        // Header row 3 opens the buyer picker with both clients. Its neutral button opens a search
        // where "Апт" leaves only C2, and picking C2 rewrites D1's AgentID.
        clickRow(header, 3);
        AlertDialog buyers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView clients = buyers.findViewById(R.id.list);
        assertEquals(2, clients.getAdapter().getCount());
        click(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.с_text)).setText("Апт");
        click(DialogInterface.BUTTON_POSITIVE);
        clients = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, clients.getAdapter().getCount());
        clickRow(clients, 0);
        assertEquals("C2", one("select AgentID from DocHeader where Rowguid='D1'"));

        // The picker's negative button opens a new-client form. Saving creates code K0003 (prefix
        // K plus the number after K0002) and stores the address. A region list follows, where T1
        // is the only row. Finally the document starts an activity carrying the new client's id as
        // cntid.
        clickRow(header, 3);
        click(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog newClient = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) newClient.findViewById(R.id.c_title)).setText("Киоск");
        ((EditText) newClient.findViewById(R.id.c_adress)).setText("Мира, 5");
        ((EditText) newClient.findViewById(R.id.c_phone)).setText("555");
        click(DialogInterface.BUTTON_POSITIVE);
        String kiosk = one("select Rowguid from Object where Title='Киоск' and Code='K0003'");
        assertNotNull(kiosk);
        assertEquals("Мира, 5", Var.dbHelper.GetMvl(kiosk, "ADRESS"));
        ListView regions = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list);
        clickRow(regions, 0);
        assertEquals("T1", Var.dbHelper.GetRvl(kiosk, "TERID"));
        assertEquals(kiosk, shadowOf(doc).getNextStartedActivityForResult().intent.getStringExtra("cntid"));
    }

    @Test
    public void documentLinesEditWithStockCheckPromoDeleteAndCard() throws Exception {
        Doc331_Activity doc = openFirstDocument();
        Fragment goods = doc.getSupportFragmentManager().getFragments().get(1);
        ListView lines = goods.getView().findViewById(R.id.list);
        // Sum_S of 10 separates header and line totals. Every DocSum expected below equals the
        // line total minus 10.
        Var.db.execSQL("update DocHeader set Sum_S=10 where Rowguid='D1'");

        // Quantity 8 exceeds G1's stock of 5 and is refused with a toast. Quantity 4 fits: Pul = 4
        // × 10 = 40, and DocSum = 40 − 10 = 30.
        clickRow(lines, 0);
        GoodsTest.enterAndSave("8");
        assertEquals("Нет остатка", ShadowToast.getTextOfLatestToast());
        clickRow(lines, 0);
        GoodsTest.enterAndSave("4");
        assertEquals("40", one("select Pul from DocAction where Rowguid='A1'"));
        assertEquals("30", one("select DocSum from DocHeader where Rowguid='D1'"));
        assertEquals("40.00", ((TextView) goods.getView().findViewById(R.id.c_sumPul)).getText().toString());

        // The long-press dialog has three buttons: neutral starts the goods card for G1, negative
        // sets DocSum to -10, and positive deletes the line.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("G1", shadowOf(doc).getNextStartedActivity().getStringExtra("goodsid"));
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("-10", one("select DocSum from DocHeader where Rowguid='D1'"));
        // DocSum is reset to 0 so that the recomputation after the delete shows: with no lines
        // left it is 0 − 10 = -10.
        Var.db.execSQL("update DocHeader set DocSum=0 where Rowguid='D1'");
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", one("select count(*) from DocAction where DocID='D1'"));
        assertEquals("-10", one("select DocSum from DocHeader where Rowguid='D1'"));
        assertEquals(0, lines.getAdapter().getCount());
    }

    /** Prints the open document to Download/order1.pdf and returns its first page's text. */
    static String printed(Doc331_Activity doc) throws Exception {
        // The report is written into Download, so the folder is created before btn_report is
        // pressed.
        new File(android.os.Environment.getExternalStorageDirectory(), "Download").mkdirs();
        doc.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.btn_report).performClick();
        return CatalogsReportsSettingsTest.pdfText(new File(android.os.Environment.getExternalStorageDirectory(), "Download/order1.pdf"));
    }

    @Test
    public void documentPrintsToPdfAndIsSentAsXml() throws Exception {
        Doc331_Activity doc = openFirstDocument();
        View title = doc.getSupportFragmentManager().getFragments().get(0).getView();
        String text = printed(doc);
        assertTrue(text, text.contains("Чай"));
        // The PDF carries the goods title and D1's total of 20 spelled out in words.
        assertTrue(text, text.contains("Сумма прописью: Двадцать рублей 00 копеек"));

        // Sending from the document itself produces a name ending _60_1.xml, where the list send
        // produced _60.xml.
        title.findViewById(R.id.btn_send).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Документы подготовлены для отправки".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Var.dbHelper.GetLvl("D1", "EXPORTED"));
        String[] sent = new File(mars, "Server").list((dir, name) -> name.endsWith("_60_1.xml"));
        assertEquals(1, sent.length);
    }

    @Test
    public void backOffersToSendAnUnsentDocument() throws Exception {
        // With ISSENDDOC on, back asks whether to send an unsent document. Confirming exports D1,
        // finishes the screen and leaves exactly one file in Server.
        Var.dbHelper.SetLvl("", "ISSENDDOC", true);
        Doc331_Activity doc = openFirstDocument();
        doc.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Var.dbHelper.GetLvl("D1", "EXPORTED"));
        assertTrue(doc.isFinishing());
        assertEquals(1, new File(mars, "Server").list().length);
    }

    @Test
    public void aDocumentWhoseFileCannotBeWrittenStaysUnsent() throws Exception {
        Var.dbHelper.SetLvl("", "ISSENDDOC", true);
        Doc331_Activity doc = openFirstDocument();
        File server = new File(mars, "Server");
        for (File f : server.listFiles()) f.delete();
        assertTrue(server.delete());
        // Server is a plain file again, so neither the send button nor the back prompt can write.
        // D1 stays unexported both times, and the failure toast is the last one shown.
        ExchangeFilesTest.write(server, "");
        doc.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.btn_send).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Файл для отправки не записан".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Var.dbHelper.GetLvl("D1", "EXPORTED"));
        doc.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Var.dbHelper.GetLvl("D1", "EXPORTED"));
        assertEquals("Файл для отправки не записан", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentScreenRebuiltKeepsItsLinesAndHeader() throws Exception {
        // The screen is built straight from an intent carrying docid D1, bypassing the list.
        org.robolectric.android.controller.ActivityController<Doc331_Activity> screen = org.robolectric.Robolectric
                .buildActivity(Doc331_Activity.class, new Intent(DocList_Activity.ACTIONDOC331).putExtra("docid", "D1").putExtra("title", "Заказ")).setup();
        Fragment lines = screen.get().getSupportFragmentManager().getFragments().get(1);
        // Detaching and reattaching the lines fragment rebuilds its view, which must reload D1's
        // single line.
        screen.get().getSupportFragmentManager().beginTransaction().detach(lines).commitNow();
        screen.get().getSupportFragmentManager().beginTransaction().attach(lines).commitNow();
        assertEquals(1, ((ListView) lines.getView().findViewById(R.id.list)).getAdapter().getCount());
        // After recreation the tab layout must still switch tabs and return to the first.
        screen.recreate();
        com.google.android.material.tabs.TabLayout tabs = screen.get().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
