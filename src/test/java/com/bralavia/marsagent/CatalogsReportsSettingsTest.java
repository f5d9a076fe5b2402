/*
 * Drives the catalog, report and settings screens end to end under Robolectric, starting each test
 * from MainActivity on a base that already holds this device's licence. Setup adds a class tree
 * whose child points at the region class, two regions, two goods, and two of today's documents
 * with three lines. The tests click buttons and dialog buttons, follow started intents into the
 * next screen, and check both the views and the rows read back from the base.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.bralavia.marsagent.DocumentsTest.click;
import static com.bralavia.marsagent.ExchangeFilesTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogsReportsSettingsTest extends AppTest {
    MainActivity main;

    @Before
    public void dataInBase() throws Exception {
        // The licence must be in the base before MainActivity starts, so activatedBase comes
        // first.
        activatedBase();
        main = start();
        // The base name becomes part of the query file name checked in the catalog test.
        Var.dbHelper.SetMvl("", "BASENAME", "AGENT1");
        Var.db.execSQL("insert into Object (Rowguid,ClassID,ParentID,Code,Title,Price_2) values"
                + " ('K0','CLASS',null,'1','Справочники',null),('K1','CLASS','K0','CODETER','Районы',null),"
                + "('T1','CODETER',null,'1','Центр',null),('T2','CODETER',null,'2','Север',null),"
                + "('G1','GOODS',null,'100','Чай',10),('G2','GOODS',null,'200','Кофе',25)");
        // Both documents are dated today, so confirming the report's opening dialog as it stands
        // includes them.
        Var.db.execSQL("insert into DocHeader (Rowguid,TypeDoc,DocDate,DocNum,DocSum) values ('D1',60,?,1,50),('D2',60,?,2,20)",
                new Object[]{Var.CurDate("yyyy-MM-dd"), Var.CurDate("yyyy-MM-dd")});
        // The expected sales figures follow from these lines: Чай sells 3 + 2 = 5 and Кофе 2, for
        // 7 units, 70.00 in amount and 2 documents.
        Var.db.execSQL("insert into DocAction (Rowguid,DocID,Ord,GoodsID,Price,San,Pul) values"
                + " ('A1','D1',1,'G1',10,3,30),('A2','D1',2,'G2',10,2,20),('A3','D2',1,'G1',10,2,20)");
    }

    @Test
    public void catalogsIndexTreeEditParentDeleteNewDeleteAllAndImportQuery() throws Exception {
        // Handlers are called directly with a null view, and follow then launches whatever
        // activity that call started.
        main.onBtn_DomainClick(null);
        Domain index = follow(main);
        ExpandableListView classes = index.findViewById(R.id.List);
        // Only the root class is a group; Районы is its first child, and clicking it opens the
        // regions list.
        assertEquals(1, classes.getExpandableListAdapter().getGroupCount());
        classes.expandGroup(0);
        classes.performItemClick(classes.getExpandableListAdapter().getChildView(0, 0, true, null, classes), 1, 0);
        Domainitems regions = follow(index);
        ListView list = regions.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is Север (T2): the row dialog's positive button opens the edit form, whose
        // positive button saves.
        clickRow(list, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.c_title)).setText("Север-2");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Север-2", one("select Title from Object where Rowguid='T2'"));

        clickRow(list, 1);
        // Neutral opens the parent picker; a long click on its first row makes Центр the parent.
        click(DialogInterface.BUTTON_NEUTRAL);
        ListView parents = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list);
        parents.getOnItemLongClickListener().onItemLongClick(parents, null, 0, 0);
        assertEquals("T1", one("select ParentID from Object where Rowguid='T2'"));

        shadowOf(regions).clickMenuItem(R.id.action_new);
        AlertDialog created = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) created.findViewById(R.id.с_code)).setText("3");
        ((EditText) created.findViewById(R.id.c_title)).setText("Юг");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", one("select Code from Object where ClassID='CODETER' and Title='Юг'"));

        shadowOf(regions).clickMenuItem(R.id.action_import);
        // Confirming the import writes a request file into Server, named from the base name,
        // today's yyyyMMdd and _Query_Domain.xml.
        click(DialogInterface.BUTTON_POSITIVE);
        File query = new File(mars, "Server/AGENT1_" + Var.CurDate("yyyyMMdd") + "_Query_Domain.xml");
        assertTrue(query.exists());

        // No confirmation is clicked: delete-all takes effect at once, removing the new item too
        // and emptying the shown adapter.
        shadowOf(regions).clickMenuItem(R.id.action_deleteALL);
        assertEquals("0", one("select count(*) from Object where ClassID='CODETER'"));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void catalogTreeHoldsAGrandchildReadBeforeItsParent() throws Exception {
        // Builds the chain Север → Центр → Село, so the list holds one root with a two-level
        // branch.
        Var.db.execSQL("update Object set ParentID='T2' where Rowguid='T1'");
        Var.db.execSQL("insert into Object (Rowguid,ClassID,ParentID,Code,Title) values ('T3','CODETER','T1','9','Село')");
        // Opens the region list straight from its intent action, without going through the class
        // tree.
        main.startActivity(new android.content.Intent(Domain.ACTIONDOMAINLIST).putExtra("id", "CODETER").putExtra("title", "Районы"));
        Domainitems regions = follow(main);
        assertEquals(1, regions.items.size());
        assertEquals("Село", regions.items.get(0).getChilds().get(0).getChilds().get(0).getTitle());

        clickRow(regions.findViewById(R.id.list), 0);
        click(DialogInterface.BUTTON_POSITIVE);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.c_title)).setText("Север-2");
        click(DialogInterface.BUTTON_POSITIVE);
        // Renaming the root keeps its child branch in place.
        assertEquals("Север-2", regions.items.get(0).getTitle());
        assertEquals(1, regions.items.get(0).getChilds().size());
    }

    @Test
    public void clearingAParameterOfAnItemEmptiesThatParameter() throws Exception {
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title) values ('V1','VDC','1','Заказ')");
        Var.dbHelper.SetMvl("V1", "TYPEPAY", "1");
        main.startActivity(new android.content.Intent(Domain.ACTIONDOMAINLIST).putExtra("id", "VDC").putExtra("title", "Виды"));
        Domainitems kinds = follow(main);
        clickRow(kinds.findViewById(R.id.list), 0);
        click(DialogInterface.BUTTON_POSITIVE);
        ListView parameters = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list);
        // Row 2 of the item's parameter list is TYPEPAY here; its neutral button clears the stored
        // value.
        clickRow(parameters, 2);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", Var.dbHelper.GetMvl("V1", "TYPEPAY"));
    }

    @Test
    public void salesLogByDatesRatingAndPriceListPdfs() throws Exception {
        main.onBtn_ReportClick(null);
        ReportActivity report = follow(main);
        // The report first shows a dialog; confirming it as it stands fills the sales log.
        click(DialogInterface.BUTTON_POSITIVE);
        ListView rows = report.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("5", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.san)).getText().toString());
        assertEquals("7", ((TextView) report.findViewById(R.id.sumsan)).getText().toString());
        assertEquals("70.00", ((TextView) report.findViewById(R.id.sumpul)).getText().toString());
        assertEquals("2", ((TextView) report.findViewById(R.id.sandoc)).getText().toString());

        // Reyting.pdf is read right after the click, so it must be written synchronously; the
        // price list is not, hence the await on a non-empty file and a shown dialog.
        report.findViewById(R.id.btn_report).performClick();
        String rating = pdfText(new File(mars, "Report/Reyting.pdf"));
        assertTrue(rating, rating.contains("Журнал продаж") && rating.contains("Кофе"));

        report.findViewById(R.id.btn_price).performClick();
        File priceList = new File(mars, "Report/PriceList.pdf");
        // await runs the main looper up to 100 times at 50 ms intervals before failing.
        await(() -> priceList.length() > 0 && ShadowAlertDialog.getLatestDialog() != null);
        String prices = pdfText(priceList);
        // 25.00 is Кофе's Price_2 printed with two decimals.
        assertTrue(prices, prices.contains("ПРАЙС ЛИСТ") && prices.contains("Чай") && prices.contains("25.00"));
    }

    /**
     * Only the first page's text is extracted.
     */
    static String pdfText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        return text;
    }

    @Test
    public void settingsSavedTogglesDeleteDataPhotosAndNewBase() throws Exception {
        main.onBtn_ServiceClick(null);
        ServiceActivity settings = follow(main);
        ((EditText) settings.findViewById(R.id.c_basename)).setText("AGENT7");
        // Edits are saved as they are typed; no save button is pressed before BASENAME is read.
        assertEquals("AGENT7", Var.dbHelper.GetMvl("", "BASENAME"));
        ((EditText) settings.findViewById(R.id.c_server)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.c_base)).setText("office");
        ((EditText) settings.findViewById(R.id.c_userid)).setText("agent");
        ((EditText) settings.findViewById(R.id.c_psw)).setText("");
        // The login fails, so a toast is shown, but the host entered is still stored.
        settings.onBtn_LoginCkick(null);
        assertEquals("Нет подключение к серверу", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", Var.dbHelper.GetMvl("", "HOSTNAME"));

        CheckBox wifi = settings.findViewById(R.id.ch_WiFi);
        CheckBox google = settings.findViewById(R.id.ch_Google);
        // Checking Google after WiFi leaves WiFi unchecked, sets GOOGLEDRIVE and clears TYPEBASE.
        wifi.setChecked(true);
        google.setChecked(true);
        assertFalse(wifi.isChecked());
        assertTrue(Var.dbHelper.GetLvl("", "GOOGLEDRIVE"));
        assertFalse(Var.dbHelper.GetLvl("", "TYPEBASE"));
        // toggles and names are parallel arrays: each checkbox, once checked, must set the setting
        // at the same index.
        int[] toggles = {R.id.ch_Send, R.id.ch_Location, R.id.ch_zakaz, R.id.ch_grafic};
        String[] names = {"ISSENDDOC", "NOTSENDLOCATION", "SHOWZAKAZ", "SHOWGRAFIC"};
        for (int i = 0; i < toggles.length; i++) {
            ((CheckBox) settings.findViewById(toggles[i])).setChecked(true);
            assertTrue(names[i], Var.dbHelper.GetLvl("", names[i]));
        }

        settings.onBtn_Delete(null);
        click(DialogInterface.BUTTON_POSITIVE);
        // Deleting data clears goods, regions and all documents.
        assertEquals("0", one("select count(*) from Object where ClassID in ('GOODS','CODETER')"));
        assertEquals("0", one("select count(*) from DocHeader"));

        // A photo named after G1's code 100 under Pictures must be removed by the photo delete.
        File photo = new File(mars, "Pictures/GOODS_100.jpg");
        ExchangeFilesTest.write(photo, "jpg");
        settings.onBtn_Del_Fono(null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.exists());

        // The new base is built in the background and then finishes the screen; licence, host and
        // login carry over, while the base name is cleared.
        settings.onBtn_newbase(null);
        click(DialogInterface.BUTTON_POSITIVE);
        await(settings::isFinishing);
        assertEquals(DEVICE, Var.dbHelper.GetMvl("", "RUGSAT"));
        assertEquals("127.0.0.1", Var.dbHelper.GetMvl("", "HOSTNAME"));
        assertEquals("agent", Var.dbHelper.GetMvl("", "LOGIN"));
        assertEquals("", Var.dbHelper.GetMvl("", "BASENAME"));
    }

    @Test
    public void deactivationIsRefusedByTheLicenceServer() throws Exception {
        main.onBtn_ServiceClick(null);
        ServiceActivity settings = follow(main);
        // With licence G-0001 entered, the server's refusal arrives from background work, so the
        // toast is awaited; the device's licence stays in place.
        settings.onBtn_Deactive(null);
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) licence.findViewById(R.id.с_license)).setText("G-0001");
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Программу не удалось деактивировать"));
        assertEquals(DEVICE, Var.dbHelper.GetMvl("", "RUGSAT"));
    }
}
