/*
 * Exercises the goods screens on a base seeded before each test with two goods and one measure. It
 * covers the plain and stock-mode lists, picking quantities into an order document, the goods card
 * with its photos, and a scan that finds a goods code. Quantity dialogs are driven through
 * enterAndSave, either directly or via setQuantity. List rows are reached through row, which
 * forces a layout first. Tests change stock, locale or settings on top of the seeded rows, and the
 * @After hook puts the default locale back.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodsTest extends AppTest {
    MainActivity main;

    @Before
    public void goodsInBase() throws Exception {
        activatedBase();
        main = start();
        // Чай (G1) gets prices 9 and 10 and measure M1, and Кофе (G2) gets prices 20 and 25 and
        // has sale disabled. Stock gives G1 5 on hand with 1 sold, and G2 8 with none sold. The
        // expected numbers below are traced from these rows.
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title,Price_1,Price_2) values"
                + " ('G1','GOODS','100','Чай',9,10),('G2','GOODS','200','Кофе',20,25),('M1','MEASURE','1','шт',null,null)");
        Var.dbHelper.SetRvl("G1", "MEASURE", "M1");
        Var.dbHelper.SetLvl("G2", "DISABLESALE", true);
        Var.dbHelper.SetMvl("", "DATESALDO", Var.CurDate("yyyy-MM-dd"));
        Var.db.execSQL("insert into StockGoods (GoodsID,San,Sales) values ('G1',5,1),('G2',8,0)");
    }

    @org.junit.After
    public void defaultLocale() {
        // Runs after every test so the ru_RU default set by the decimal-comma test cannot leak
        // into the others, which expect a point, as in 25.00.
        java.util.Locale.setDefault(java.util.Locale.US);
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView only creates view holders during layout, so it is measured and laid out
        // on a 1000×2000 frame first. Without that, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void goodsListShowsStockAndInStockModeSales() throws Exception {
        // Row 0 is Кофе (code 200) and row 1 is Чай (code 100), so rows are not in code order. The
        // price column shows Price_2 (25.00 for Кофе) and the stock column shows its San of 8.
        main.onBtn_GoodsClick(null);
        GoodsActivity goods = follow(main);
        View kofe = row(goods.findViewById(R.id.list), 0);
        assertEquals("Кофе", text(kofe, R.id.c_title));
        assertEquals("100", text(row(goods.findViewById(R.id.list), 1), R.id.c_code));
        assertEquals("шт", text(row(goods.findViewById(R.id.list), 1), R.id.c_measure));
        assertEquals("25.00", text(kofe, R.id.c_price));
        assertEquals("8", text(kofe, R.id.c_saldo));

        // In stock mode Чай shows its 1 sale for both day and month, and an end balance of 4,
        // which is San 5 minus Sales 1.
        main.onBtn_GoodsSaldoClick(null);
        goods = follow(main);
        View chai = row(goods.findViewById(R.id.list), 1);
        assertEquals("1", text(chai, R.id.c_san_day));
        assertEquals("1", text(chai, R.id.c_san_month));
        assertEquals("4", text(chai, R.id.c_saldoend));
    }

    /** Types into the first fields of the latest dialog (after its list has settled) and saves. */
    static void enterAndSave(String... values) {
        // populateItems makes the shadow ListView create the child rows that getChildAt reads.
        // Idling the main looper before and after lets posted adapter updates settle.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView fields = dialog.findViewById(R.id.list);
        shadowOf(fields).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        // The first relayout after an edit may bind the row afresh, so the value is typed again
        for (int i = 0; i < values.length; i++) ((EditText) fields.getChildAt(i).findViewById(R.id.value)).setText(values[i]);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < values.length; i++) ((EditText) fields.getChildAt(i).findViewById(R.id.value)).setText(values[i]);
        // Saving goes through the positive button, and the last idle runs anything the click
        // posted before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setQuantity(View row, String quantity) {
        row.performClick();
        enterAndSave(quantity);
    }

    @Test
    public void goodsArePickedIntoADocumentWithinStock() throws Exception {
        // TypePrice 1 makes this order use Price_1, so Чай is priced at 9.00 rather than 10.
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,TypePrice,DocDate,DocNum) values ('D1',60,1,?,1)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        Intent open = new Intent(DocList_Activity.ACTIONDOC331).putExtra("docid", "D1").putExtra("title", "Заказ");
        main.startActivity(open);
        Doc331_Activity doc = follow(main);
        // Fragment 1 of the document activity holds its lines, and its fab_new starts a goods pick
        // for a result carrying the document id.
        Fragment lines = doc.getSupportFragmentManager().getFragments().get(1);
        lines.getView().findViewById(R.id.fab_new).performClick();
        Intent pick = shadowOf(doc).getNextStartedActivityForResult().intent;
        assertEquals("D1", pick.getStringExtra("docid"));
        GoodsActivity goods = launch(pick);
        RecyclerView list = goods.findViewById(R.id.list);

        // A quantity of 6 is refused with the no-stock toast, since it exceeds the 5 on hand (4
        // after the 1 sold). A quantity of 3 is accepted, giving 3 × 9 = 27.00 as the list total.
        setQuantity(row(list, 1), "6");
        assertEquals("Заказ не возможен, нет остатка", ShadowToast.getTextOfLatestToast());
        setQuantity(row(list, 1), "3");
        assertEquals("9.00", text(row(list, 1), R.id.c_price));
        assertEquals("27.00", ((TextView) goods.findViewById(R.id.c_sumlist)).getText().toString());
        // Кофе is row 0 and carries DISABLESALE, so a tap on it is refused with its own toast.
        row(list, 0).performClick();
        assertEquals("Запрещено брать заказ на этот товар.", ShadowToast.getTextOfLatestToast());

        goods.onBackPressed();
        // The result GoodsActivity set on back is handed to the document by hand. After that the
        // lines fragment shows one line and 27.00, and DocSum is stored as 27.
        shadowOf(doc).receiveResult(pick, shadowOf(goods).getResultCode(), null);
        ListView docLines = lines.getView().findViewById(R.id.list);
        assertEquals(1, docLines.getAdapter().getCount());
        assertEquals("27.00", ((TextView) lines.getView().findViewById(R.id.c_sumPul)).getText().toString());
        assertEquals("27", ExchangeFilesTest.one("select DocSum from DocHeader where Rowguid='D1'"));
        // The printout joins the goods title with its measure title, as in "Чай шт".
        String text = DocumentsTest.printed(doc);
        assertTrue(text, text.contains("Чай шт"));
    }

    @Test
    public void plusAndMinusCountInTheLocalesDecimalsAndZeroDropsTheOrder() throws Exception {
        // With ru_RU the decimal separator is a comma for both input and display, so "1,5" parses
        // and totals print as 25,00.
        java.util.Locale.setDefault(new java.util.Locale("ru", "RU"));
        Var.dbHelper.SetIvl("", "FOTO_GOODS", 2);
        // Stock for Чай is raised to 9 so counts up to 3,5 stay within it, and TypePrice 2 prices
        // it at 10.
        Var.db.execSQL("update StockGoods set San=9 where GoodsID='G1'");
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,TypePrice,DocDate,DocNum) values ('D1',60,2,?,1)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        GoodsActivity goods = launch(new Intent(MainActivity.ACTIONGOODS).putExtra("docid", "D1").putExtra("issaldo", "0"));
        RecyclerView list = goods.findViewById(R.id.list);
        TextView total = goods.findViewById(R.id.c_sumlist);
        setQuantity(row(list, 1), "1,5");
        // Each plus adds one, giving 1,5 → 2,5 → 3,5. The minus then brings it back to 2,5, and
        // 2,5 × 10 = 25,00.
        row(list, 1).findViewById(R.id.btn_plus).performClick();
        row(list, 1).findViewById(R.id.btn_plus).performClick();
        assertEquals("3,5", text(row(list, 1), R.id.c_san));
        row(list, 1).findViewById(R.id.btn_minus).performClick();
        assertEquals("25,00", total.getText().toString());
        // A zero quantity removes the line from dataS and blanks the total. The unparsable "-,"
        // afterwards leaves the total blank rather than failing.
        setQuantity(row(list, 1), "0");
        assertTrue(goods.dataS.isEmpty());
        assertEquals("", total.getText().toString());
        setQuantity(row(list, 1), "-,");
        assertEquals("", total.getText().toString());
    }

    @Test
    public void aNewPriceForOrderedGoodsReachesTheOrder() throws Exception {
        // With TORGAGENTPRICECHANGE on, the dialog takes a price before the quantity, so
        // enterAndSave gets two values.
        Var.dbHelper.SetLvl("", "TORGAGENTPRICECHANGE", true);
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,TypePrice,DocDate,DocNum) values ('D1',60,1,?,1)", new Object[]{Var.CurDate("yyyy-MM-dd")});
        GoodsActivity goods = launch(new Intent(MainActivity.ACTIONGOODS).putExtra("docid", "D1").putExtra("issaldo", "0"));
        RecyclerView list = goods.findViewById(R.id.list);
        row(list, 1).performClick();
        enterAndSave("9", "3");
        // A second save on the same row replaces the line, so the total is 8 × 3 = 24.00, not 27 +
        // 24 = 51.
        row(list, 1).performClick();
        enterAndSave("8", "3");
        assertEquals("24.00", ((TextView) goods.findViewById(R.id.c_sumlist)).getText().toString());
    }

    @Test
    public void goodsCardShowsTotalsAndKeepsCameraAndGalleryPhotos() throws Exception {
        // D9 holds 2 units of Чай at 10. The card reports those 2 as sold and 3 as the balance,
        // which is stock San 5 less those 2.
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,DocDate,DocNum,DocSum) values ('D9',60,?,9,20)",
                new Object[]{Var.CurDate("yyyy-MM-dd")});
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values ('A9','D9',1,'G1',10,2,20)");
        // VOLUME 12 on the measure appears in c_msrcol.
        Var.dbHelper.SetIvl("M1", "VOLUME", 12);
        main.onBtn_GoodsClick(null);
        GoodsActivity goods = follow(main);
        row(goods.findViewById(R.id.list), 1).performClick();
        CardGoods card = follow(goods);
        assertEquals("G1", Var.GoodsID);
        Fragment total = card.getSupportFragmentManager().getFragments().get(0);
        Fragment photo = card.getSupportFragmentManager().getFragments().get(1);
        assertEquals("Чай", text(total.getView(), R.id.c_title));
        assertEquals("шт", text(total.getView(), R.id.c_msr));
        assertEquals("12", text(total.getView(), R.id.c_msrcol));
        assertEquals("2", text(total.getView(), R.id.c_prodano));
        assertEquals("3", text(total.getView(), R.id.c_saldo));
        ListView documents = total.getView().findViewById(R.id.list);
        // Tapping the document row opens D9 through the DOC331 action for a result.
        clickRow(documents, 0);
        Intent opened = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.DOC331", opened.getAction());
        assertEquals("D9", opened.getStringExtra("docid"));
        shadowOf(card).receiveResult(opened, 0, null);
        // Detaching and re-attaching the totals fragment rebuilds its view, so the list and the
        // 20.00 sum are read again after the document returns.
        card.getSupportFragmentManager().beginTransaction().detach(total).commitNow();
        card.getSupportFragmentManager().beginTransaction().attach(total).commitNow();
        assertEquals(1, ((ListView) total.getView().findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("20.00", text(total.getView(), R.id.c_sumPul));

        photo.getView().findViewById(R.id.btn_pic).performClick();
        Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
        // Result code -1 is RESULT_OK. The camera reply carries a 4×4 bitmap under "data", and it
        // is saved as GOODS_100.jpg, named after goods code 100.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(card).receiveResult(camera, -1, shot);
        File picture = new File(mars, "Pictures/GOODS_100.jpg");
        assertTrue(picture.exists());
        photo.getView().findViewById(R.id.btn_file).performClick();
        Intent gallery = shadowOf(card).getNextStartedActivityForResult().intent;
        Uri chosen = Uri.parse("content://com.android.gallery3d.provider/picasa/item/7");
        // The gallery Uri is backed by the saved jpg's bytes and the jpg is then deleted, so its
        // reappearance shows the gallery copy was written.
        shadowOf(card.getContentResolver()).registerInputStream(chosen, new FileInputStream(picture));
        picture.delete();
        shadowOf(card).receiveResult(gallery, -1, new Intent().setData(chosen));
        assertTrue(picture.exists());
        File png = new File(mars, "Pictures/GOODS_100.png");
        // A png with the same base name is added so the clear button is seen to remove both files.
        ExchangeFilesTest.write(png, "png");
        photo.getView().findViewById(R.id.btn_clear).performClick();
        DocumentsTest.click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(picture.exists());
        assertFalse(png.exists());

        // With both pictures gone the Pictures folder is empty, so File.delete can remove it, and
        // the next camera save fails with the "Фото не сохранено" toast.
        new File(mars, "Pictures").delete();
        photo.getView().findViewById(R.id.btn_pic).performClick();
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, -1, shot);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Фото не сохранено"));
    }

    @Test
    public void scannerResultOffersTheGoodsCardForAKnownCode() throws Exception {
        // A reply of "100" matches the code of Чай. The dialog shows it, and its neutral button
        // opens the goods card with Var.GoodsID set to G1.
        main.onBtn_ScannerClick(null);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, -1, new Intent().putExtra("SCAN_RESULT", "100"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("100", ((TextView) dialog.findViewById(R.id.c_scanner)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CardGoods card = follow(main);
        assertEquals("G1", Var.GoodsID);
    }
}
