package com.bralavia.marsagent;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import office.OfficeServer;

import static com.bralavia.marsagent.DocumentsTest.click;
import static org.junit.Assert.assertEquals;

/** The direct exchange with the office's MS SQL server, against the stand-in in stubs/office. */
public class OfficeServerTest extends AppTest {
    static OfficeServer office;
    MainActivity main;

    @Before
    public void officeServerOnThisMachine() throws Exception {
        if (office == null) office = new OfficeServer(1433);
        activatedBase();
        main = start();
        Var.dbHelper.SetMvl("", "BASENAME", "AGENT1");
    }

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
        assertEquals(2 + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void serverDataReachesTheLocalBase() throws Exception {
        connect(OfficeServer.PASSWORD);
        Var.dbHelper.SetLvl("", "TYPEBASE", true);
        main.onBtn_SqlClick(null);
        click(DialogInterface.BUTTON_POSITIVE);
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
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
        MainActivity again = start();
        assertEquals("Дата остатка - " + Var.CurDate("yyyy-MM-dd"), ((TextView) again.findViewById(R.id.datesaldo)).getText().toString());
        assertEquals("Агент - Петров П.П.", ((TextView) again.findViewById(R.id.torgagent)).getText().toString());
    }
}
