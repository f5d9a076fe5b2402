/*
 * Tests of file exchange through the mars folders: incoming XML in Home is imported when the
 * btn_file menu item is clicked, and stock-request and location files are written into Server.
 * write and one are shared helpers that DocumentsTest and DriveTest also call. awaitFileItem polls
 * the main activity's menu until its timer shows or hides btn_file, so a test first waits for the
 * item and then clicks it.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExchangeFilesTest extends AppTest {

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first column of the first row as a string, or null when the query has no rows.
     * The cursor is closed either way.
     */
    static String one(String sql, String... args) {
        Cursor c = Var.db.rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private static boolean fileItemVisible(MainActivity main) throws InterruptedException {
        return main.menu_action.findItem(R.id.btn_file).isVisible();
    }

    /** Waits for the menu timer (every 3.5 s) to set btn_file to the wanted state. */
    private static void awaitFileItem(MainActivity main, boolean visible) throws InterruptedException {
        // Polls at most 60 times, 100 ms apart (about 6 s), idling the main looper each pass so
        // timer callbacks posted there run. The final assertion fails if the wanted state never
        // arrives.
        for (int i = 0; i < 60 && fileItemVisible(main) != visible; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(visible, fileItemVisible(main));
    }

    @Test
    public void incomingFilesOfEachTypeAreImportedFromTheMenu() throws Exception {
        activatedBase();
        MainActivity main = start();
        File home = new File(mars, "Home");
        String today = Var.CurDate("yyyy-MM-dd");
        // Each incoming file names its FILETYPE. Titles containing apostrophes check that quoted
        // values survive import unchanged.
        write(new File(home, "a_3.xml"), "<Mars><FILETYPE>3</FILETYPE><CLASSID>TYPEPAY</CLASSID>"
                + "<ITEMROW ROWGUID='{T1}' CODE='1' TITLE=\"Центр 'Юг'\"/></Mars>");
        write(new File(home, "a_10.xml"), "<Mars><FILETYPE>10</FILETYPE>"
                + "<ITEMROW ROWGUID='{P1}' CLASSID='PRICETYPE' CODE='2' TITLE=\"Опт 'А'\"/></Mars>");
        // Type 13 carries settings plus goods, regions, clients and plan rows. PRICE uses a
        // decimal comma, '12,5', which must be stored as 12.5.
        write(new File(home, "a_13.xml"), "<Mars><FILETYPE>13</FILETYPE><DATE>" + today + "</DATE>"
                + "<TORGAGENTID>{AG}</TORGAGENTID><TORGAGENTTITLE>Петров</TORGAGENTTITLE><VDCID>{V1}</VDCID>"
                + "<VDCTITLE>Заказ</VDCTITLE><VDCCODE>60</VDCCODE><TYPEDOC>60</TYPEDOC><STOCKID>{S1}</STOCKID>"
                + "<STOCKCODE>1</STOCKCODE><STOCKTITLE>Склад</STOCKTITLE><PREFIXCONTRAGENT>K</PREFIXCONTRAGENT>"
                + "<MOBILESALDO>1</MOBILESALDO><MOBILEDAYFORDELETE>0</MOBILEDAYFORDELETE>"
                + "<TORGAGENTSETPRC>1</TORGAGENTSETPRC><TORGAGENTPRICECHANGE>0</TORGAGENTPRICECHANGE>"
                + "<GoodsSaldo ROWGUID='{G1}' CODE='100' TITLE='Чай' PRICE='12,5' GOODSPLAN='7' GOODSFACT='2'"
                + " DISABLESALE='true' MSRID='{M1}' MSRCODE='1' MSRTITLE='шт' GROUPID='{GR1}' GROUPCODE='1' GROUPTITLE='Напитки'/>"
                + "<TERROW ROWGUID='{T2}' CODE='2' TITLE='Север'/>"
                + "<CntSaldo ROWGUID='{C1}' CODE='K0001' TITLE=\"Магазин 'Ромашка'\" DOLG='150' TERID='{T2}' TERCODE='2' TERTITLE='Север'"
                + " ADRESS='ул. Ленина, 1' TELEFON='123'/>"
                + "<PLANROW ROWGUID='{PL1}' CNTID='{C1}' PDATE='" + today + "' VAL='1'/></Mars>");
        write(new File(home, "a_15.xml"), "<Mars><FILETYPE>15</FILETYPE><DATE>" + today + "</DATE>"
                + "<OBJECT ROWGUID='{G2}' CODE='200' TITLE=\"Кофе 'Арабика'\" PRICE='30' GOODSPLAN='4' GOODSFACT='1'/></Mars>");
        write(new File(home, "a_20.xml"), "<Mars><FILETYPE>20</FILETYPE>"
                + "<GOODS TITLE_GOODS='Чай' CODE_GOODS='100' TITLE_STOCK='Склад' PRICE='12.5' SAN='3'/></Mars>");
        // The image is expected to move from Home into Pictures.
        write(new File(home, "GOODS_100.jpg"), "jpg");

        // btn_file can only be clicked once the menu timer has made it visible.
        awaitFileItem(main, true);
        shadowOf(main).clickMenuItem(R.id.btn_file);
        shadowOf(Looper.getMainLooper()).idle();

        // Braces around ROWGUID values are dropped, so '{T1}' is stored as T1.
        assertEquals("Центр 'Юг'", one("select Title from Object where Rowguid='T1' and ClassID='TYPEPAY'"));
        assertEquals("Опт 'А'", one("select Title from Object where Rowguid='P1' and ClassID='PRICETYPE'"));
        assertEquals("Петров", Var.dbHelper.GetMvl("", "TORGAGENTTITLE"));
        assertEquals("60", Var.dbHelper.GetMvl("", "VDCCODE"));
        assertEquals(1, Var.dbHelper.GetIvl("", "MOBILESALDO"));
        assertEquals("12.5", one("select Price_2 from Object where Rowguid='G1' and Active=1"));
        assertTrue(Var.dbHelper.GetLvl("G1", "DISABLESALE"));
        assertEquals("шт", Var.dbHelper.GetRvlTitle("G1", "MEASURE"));
        // The expected 7 equals G1's GOODSPLAN in the type-13 file.
        assertEquals("7", one("select San from StockGoods where GoodsID='G1'"));
        assertEquals("Север", one("select Title from Object where Rowguid='T2'"));
        assertEquals("ул. Ленина, 1", Var.dbHelper.GetMvl("C1", "ADRESS"));
        assertEquals("1", one("select Val from PlanT where CntID='C1' and pDate=?", today));
        assertEquals("Кофе 'Арабика'", one("select Title from Object where Rowguid='G2'"));
        assertEquals("Магазин 'Ромашка'", one("select Title from Object where Rowguid='C1'"));
        assertTrue(new File(mars, "Pictures/GOODS_100.jpg").exists());

        // The type-20 file leaves a dialog listing its goods. After it is closed with the negative
        // button, Home is empty and the timer hides btn_file again.
        AlertDialog query = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView goods = query.findViewById(R.id.list);
        shadowOf(goods).populateItems();
        assertEquals("Чай", ((TextView) goods.getChildAt(0).findViewById(R.id.c_title)).getText().toString());
        query.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[0], home.list());
        awaitFileItem(main, false);

        // Two type-32 rows share a stock and goods. They must collapse into one StockGoods row
        // holding the later SAN, 11.
        write(new File(home, "a_32.xml"), "<Mars><FILETYPE>32</FILETYPE>"
                + "<SALDOROW STOCKID='{S2}' STOCKCODE='2' STOCKTITLE='Склад 2' GOODSID='G3' GOODSCODE='300' GOODSTITLE=\"Сахар 'Экстра'\""
                + " DOCDATE='" + today + "' PRICE='5' SAN='9'/>"
                + "<SALDOROW STOCKID='{S2}' STOCKCODE='2' STOCKTITLE='Склад 2' GOODSID='G3' GOODSCODE='300' GOODSTITLE=\"Сахар 'Экстра'\""
                + " DOCDATE='" + today + "' PRICE='6' SAN='11'/></Mars>");
        // Clicked without waiting, so the assertions expect the import to have finished when the
        // click returns.
        shadowOf(main).clickMenuItem(R.id.btn_file);
        assertEquals("1", one("select count(*) from StockGoods where GoodsID='G3' and StockID='S2'"));
        assertEquals("11", one("select San from StockGoods where GoodsID='G3'"));
        assertEquals("Сахар 'Экстра'", one("select GoodsTitle from StockGoods where GoodsID='G3'"));
    }

    @Test
    public void stockRequestWritesTheQueryFileIntoServer() throws Exception {
        activatedBase();
        MainActivity main = start();
        Var.dbHelper.SetMvl("", "BASENAME", "AGENT1");
        main.onBtn_SqlClick(null);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file name joins BASENAME, today's date as yyyyMMdd and _Query_13.xml, e.g.
        // AGENT1_<date>_Query_13.xml.
        File query = new File(mars, "Server/AGENT1_" + Var.CurDate("yyyyMMdd") + "_Query_13.xml");
        String xml = new String(Files.readAllBytes(query.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<FILETYPE>13</FILETYPE>"));
        assertTrue(xml, xml.contains("<SENDER>AGENT1</SENDER>"));
    }

    @Test
    public void locationChangeWritesLocationFileUnlessSwitchedOff() throws Exception {
        activatedBase();
        MainActivity main = start();
        File server = new File(mars, "Server");
        Location here = new Location("gps");
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        // A location change writes exactly one file ending _35.xml, containing the latitude.
        main.onLocationChanged(here);
        String[] files = server.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].endsWith("_35.xml"));
        String xml = new String(Files.readAllBytes(new File(server, files[0]).toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("55.75"));

        new File(server, files[0]).delete();
        // Once NOTSENDLOCATION is set, a further change writes nothing into Server.
        Var.dbHelper.SetLvl("", "NOTSENDLOCATION", true);
        here.setLatitude(56.0);
        main.onLocationChanged(here);
        assertFalse(server.list().length > 0);
    }
}
