package com.bralavia.marsagent;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import office.OfficeServer;

import static com.bralavia.marsagent.DocumentsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The direct exchange with the office's MS SQL server, against the stand-in in stubs/office. */
public class OfficeServerTest extends AppTest {
    /**
     * The field is static, so the server is created once and reused by every test of the class.
     */
    static OfficeServer office;
    MainActivity main;

    @Before
    public void officeServerOnThisMachine() throws Exception {
        if (office == null) office = new OfficeServer(1433);
        activatedBase();
        main = start();
        Var.dbHelper.SetMvl("", "BASENAME", "AGENT1");
    }

    /**
     * Leaves the settings activity open with the given password. The toast from onBtn_LoginCkick
     * tells whether the login worked.
     */
    private ServiceActivity connect(String password) throws Exception {
        main.onBtn_ServiceClick(null);
        ServiceActivity settings = follow(main);
        ((EditText) settings.findViewById(R.id.c_server)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.c_base)).setText(OfficeServer.DATABASE);
        ((EditText) settings.findViewById(R.id.c_userid)).setText(OfficeServer.USER);
        ((EditText) settings.findViewById(R.id.c_psw)).setText(password);
        settings.onBtn_LoginCkick(null);
        return settings;
    }

    @Test
    public void connectionTestLogsInAndAWrongPasswordGetsTheAppsMessage() throws Exception {
        connect(OfficeServer.PASSWORD);
        assertEquals("Подключение прошла успешно", ShadowToast.getTextOfLatestToast());
        connect("wrong");
        assertEquals("Нет подключение к серверу", ShadowToast.getTextOfLatestToast());
        // Three toasts are expected in all: the two login results and one more.
        assertEquals(2 + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void serverDataReachesTheLocalBase() throws Exception {
        connect(OfficeServer.PASSWORD);
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:office1433")) {
            // A merge keyed on Rowguid inserts or updates, so the plan row dated one day ahead
            // exists once however often this runs against the shared in-memory base.
            c.createStatement().execute("merge into PlanT key (Rowguid) values ('0E000000-0000-0000-0000-000000000002',"
                    + " '0C000000-0000-0000-0000-000000000001', dateadd('DAY', 1, CURRENT_DATE), null, '0A000000-0000-0000-0000-000000000001')");
        }
        Var.dbHelper.SetLvl("", "TYPEBASE", true);
        main.onBtn_SqlClick(null);
        click(DialogInterface.BUTTON_POSITIVE);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming starts the fetch behind a progress dialog, and the checks run once it closes.
        await(() -> !progress.isShowing());
        assertEquals("Петров П.П.", Var.dbHelper.GetMvl("", "TORGAGENTTITLE"));
        assertEquals("60", Var.dbHelper.GetMvl("", "VDCCODE"));
        assertEquals(1, Var.dbHelper.GetIvl("", "MOBILESALDO"));
        assertEquals("Центр", ExchangeFilesTest.one("select Title from Object where ClassID='CODETER'"));
        assertEquals("Ленина, 1", Var.dbHelper.GetMvl("0C000000-0000-0000-0000-000000000001", "ADRESS"));
        assertEquals("150", ExchangeFilesTest.one("select Price_2 from Object where Code='K0001'"));
        assertEquals("1", ExchangeFilesTest.one("select Val from PlanT where CntID='0C000000-0000-0000-0000-000000000001'"));
        assertEquals("12.5", ExchangeFilesTest.one("select Price_2 from Object where Code='100' and ClassID='GOODS'"));
        assertEquals("шт", Var.dbHelper.GetRvlTitle("01000000-0000-0000-0000-000000000001", "MEASURE"));
        assertEquals("40", ExchangeFilesTest.one("select San from StockGoods where GoodsCode='100'"));
        // A count of 1 shows the future-dated plan row was taken over exactly once.
        assertEquals("1", ExchangeFilesTest.one("select count(*) from PlanT where Rowguid='0E000000-0000-0000-0000-000000000002'"));
        // A fresh start() is needed to show the fetched agent title and today's stock date.
        MainActivity again = start();
        assertEquals("Дата остатка - " + Var.CurDate("yyyy-MM-dd"), ((TextView) again.findViewById(R.id.datesaldo)).getText().toString());
        assertEquals("Агент - Петров П.П.", ((TextView) again.findViewById(R.id.torgagent)).getText().toString());
    }

    /**
     * Opens its own connection per call and returns the first column of the first row as text, or
     * null when nothing is found. Numeric columns therefore read as in 25.0.
     */
    static String office(String sql) throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:office1433");
             java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void selectedDocumentsWithANewClientReachTheServer() throws Exception {
        connect(OfficeServer.PASSWORD);
        Var.dbHelper.SetLvl("", "TYPEBASE", true);
        // CN1 exists only locally, and the checks below show the send carried the client and its
        // address to the server along with closed document DS1.
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title) values ('CN1','CONTRAGENT','K0009','Киоск'),('G1','GOODS','100','Чай')");
        Var.dbHelper.SetMvl("CN1", "ADRESS", "Мира, 5");
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,VdcID,TypePay,TypePrice,DocDate,DocNum,AgentID,DocSum,Closed) values"
                + " ('DS1',60,'V1',1,2,?,1,'CN1',25,1)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values ('AS1','DS1',1,'G1',12.5,2,25)");
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        selectAllAndSend(list);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // The server's numbers come back as doubles, so DocSum 25 reads as 25.0 and the 2 units as
        // 2.0. EXPORTED marks the document as sent locally.
        assertEquals("25.0", office("select DocSum from DocHeader where Rowguid='DS1'"));
        assertEquals("1", office("select Closed from DocHeader where Rowguid='DS1'"));
        assertEquals("2.0", office("select CountAction from DocAction where MasterID='DS1'"));
        assertEquals("Киоск", office("select Title from Object where Rowguid='CN1'"));
        assertEquals("Мира, 5", office("select Mvl from VarMvl where MasterID='CN1' and FieldName='ADRESS'"));
        assertTrue(Var.dbHelper.GetLvl("DS1", "EXPORTED"));
    }

    @Test
    public void sendingWithoutAServerGetsTheAppsMessage() throws Exception {
        // The failed login leaves the wrong password in place, so sending shows the
        // unavailable-server toast and DS3 is not marked EXPORTED.
        connect("wrong");
        Var.dbHelper.SetLvl("", "TYPEBASE", true);
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,VdcID,DocDate,DocNum,DocSum) values ('DS3',60,'V1',?,1,5)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        selectAllAndSend(list);
        await(() -> "Сервер не доступен.".equals(ShadowToast.getTextOfLatestToast()));
        org.junit.Assert.assertFalse(Var.dbHelper.GetLvl("DS3", "EXPORTED"));

        // Var.psw holds the correct password while the confirmation dialog opens and the wrong one
        // when it is confirmed. With this arrangement the settings fetch after the confirm ends
        // with its failure toast.
        Var.psw = OfficeServer.PASSWORD;
        main.onBtn_SqlClick(null);
        Var.psw = "wrong";
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Настройки агента не получены с сервера".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openDocumentIsSentToTheServer() throws Exception {
        connect(OfficeServer.PASSWORD);
        Var.dbHelper.SetLvl("", "TYPEBASE", true);
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title) values ('0C000000-0000-0000-0000-000000000001','CONTRAGENT','K0001','Магазин')");
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,VdcID,TypePay,TypePrice,DocDate,DocNum,AgentID,DocSum) values"
                + " ('DS2',60,'V1',1,2,?,7,'0C000000-0000-0000-0000-000000000001',30)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values ('AS2','DS2',1,'G1',10,3,30)");
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        ListView rows = list.findViewById(R.id.list);
        // Clicking row 0 opens DS2, whose first fragment holds the send button, and sending asks
        // for confirmation.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Doc331_Activity doc = follow(list);
        doc.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.btn_send).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertEquals("30.0", office("select DocSum from DocHeader where Rowguid='DS2'"));
        assertEquals("3.0", office("select CountAction from DocAction where MasterID='DS2'"));
        assertTrue(Var.dbHelper.GetLvl("DS2", "EXPORTED"));
    }

    @Test
    public void shiftReportIsReadFromTheServer() throws Exception {
        connect(OfficeServer.PASSWORD);
        // Writes straight to the server through the app's own connection. The delete and insert go
        // in one execute call so the fixed row id does not collide on a rerun.
        java.sql.Connection c = Var.mssql.Connect(null);
        c.createStatement().execute("delete from DocHeader where Rowguid='0F311000-0000-0000-0000-000000000001'"
                + " insert into DocHeader (Rowguid,TypeDoc,DocDate,DocSum,Closed,TypePay,ContractID) values"
                + " ('0F311000-0000-0000-0000-000000000001',311,CURRENT_DATE,15,1,3,'0F350000-0000-0000-0000-000000000001')");
        c.close();
        main.onBtn_DocClick(null);
        DocList_Activity list = follow(main);
        // The shift report opens from the document list menu. Each row is joined as title=value on
        // its own line so the checks can match whole entries.
        org.robolectric.Shadows.shadowOf(list).clickMenuItem(R.id.action_doc01);
        Doc01 shift = follow(list);
        ListView fields = shift.findViewById(R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            android.view.View row = fields.getAdapter().getView(i, null, fields);
            shown.append(((TextView) row.findViewById(R.id.title)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.value)).getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains("Номер смены=3\n"));
        assertTrue(shown.toString(), shown.toString().contains("Количество закрытых чеков=1\n"));
        assertTrue(shown.toString(), shown.toString().contains("Расход денег из кассы=30"));
        // The inserted document of type 311, with pay type 3 and sum 15, appears in this entry
        // with the value 15.
        assertTrue(shown.toString(), shown.toString().contains("Возврат товаров кредитный=15"));
    }

    @Test
    public void catalogIsImportedFromTheServer() throws Exception {
        connect(OfficeServer.PASSWORD);
        Var.dbHelper.SetLvl("", "TYPEBASE", true);
        main.startActivity(new android.content.Intent(Domain.ACTIONDOMAINLIST).putExtra("id", "CODETER").putExtra("title", "Районы"));
        Domainitems regions = follow(main);
        // Importing twice must still leave one region, so a repeated import adds no duplicate. The
        // server connection is closed after each run.
        for (int run = 0; run < 2; run++) {
            org.robolectric.Shadows.shadowOf(regions).clickMenuItem(R.id.action_import);
            android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            await(() -> !progress.isShowing());
        }
        assertEquals("Центр", ExchangeFilesTest.one("select Title from Object where ClassID='CODETER' and Code='1'"));
        assertEquals(1, ((ListView) regions.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(Var.con.isClosed());

        // The goods catalog has no import here: the toast says so, and the connection is still
        // closed afterwards.
        main.startActivity(new android.content.Intent(Domain.ACTIONDOMAINLIST).putExtra("id", "GOODS").putExtra("title", "Товары"));
        Domainitems goods = follow(main);
        org.robolectric.Shadows.shadowOf(goods).clickMenuItem(R.id.action_import);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertTrue(ShadowToast.showedToast("Импорт не предусмотрен"));
        assertTrue(Var.con.isClosed());
    }
}
