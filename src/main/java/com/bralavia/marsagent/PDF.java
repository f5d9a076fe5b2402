/*
 * Builds three PDF reports with iText and opens each in an external viewer: a printout of one
 * stored document, a price list of goods, and a sales journal for a date range. Each report reads
 * rows from the shared SQLite database in Var.db and turns them into PdfPTable rows through
 * ins_cell. The tables are added to an iText Document, the document is closed, and the finished
 * file is shared through a FileProvider content URI in an ACTION_VIEW intent. The order matters:
 * attach the writer and page event, open the document, add the tables, close it, and only then
 * start the viewer. Generation failures end in a toast instead of reaching the caller, and a
 * failure to start a viewer gets its own toast.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDF {

    /**
     * Appends one padded cell to the table, using 5 points of padding left and right and 3 top and
     * bottom. The text is trimmed first, so a null txt throws NullPointerException, which the
     * reports catch. BgColor 0 to 3 picks white, light gray, black or yellow, and Border 0 or 1
     * picks no border or a box. Any other value leaves the cell's default. The align codes are
     * iText's Element constants, so callers passing bare 0 or 1 mean left or center.
     */
    public  static void ins_cell(PdfPTable table,String txt,int align,int colspan,int rowspan,Font fontw,int BgColor,int Border)
            throws IOException, BadElementException {

        // Text that is not blank after trimming goes in as given, with both colspan and rowspan
        // applied.
        if(!txt.trim().equalsIgnoreCase("")) {
            PdfPCell cellFIO = new PdfPCell(new Phrase(txt.trim(), fontw));
            cellFIO.setHorizontalAlignment(align);
            cellFIO.setColspan(colspan);
            cellFIO.setRowspan(rowspan);
            cellFIO.setPaddingLeft(5);
            cellFIO.setPaddingTop(3);
            cellFIO.setPaddingBottom(3);
            cellFIO.setPaddingRight(5);
            if (BgColor == 0) cellFIO.setBackgroundColor(BaseColor.WHITE);
            if (BgColor == 1) cellFIO.setBackgroundColor(BaseColor.LIGHT_GRAY);
            if (BgColor == 2) cellFIO.setBackgroundColor(BaseColor.BLACK);
            if (BgColor == 3) cellFIO.setBackgroundColor(BaseColor.YELLOW);
            if (Border == 0) cellFIO.setBorder(Rectangle.NO_BORDER);
            if (Border == 1) cellFIO.setBorder(Rectangle.BOX);
            table.addCell(cellFIO);
        }
        // Blank text becomes an empty phrase with the same font, alignment, colspan, padding,
        // color and border, so spacer and placeholder cells still take up their grid slot.
        if(txt.trim().equalsIgnoreCase("")){
            PdfPCell cellFIO = new PdfPCell(new Phrase("", fontw));
            cellFIO.setHorizontalAlignment(align);
            cellFIO.setColspan(colspan);
            cellFIO.setPaddingLeft(5);
            cellFIO.setPaddingTop(3);
            cellFIO.setPaddingBottom(3);
            cellFIO.setPaddingRight(5);
            if (BgColor == 0) cellFIO.setBackgroundColor(BaseColor.WHITE);
            if (BgColor == 1) cellFIO.setBackgroundColor(BaseColor.LIGHT_GRAY);
            if (BgColor == 2) cellFIO.setBackgroundColor(BaseColor.BLACK);
            if (BgColor == 3) cellFIO.setBackgroundColor(BaseColor.YELLOW);
            if (Border == 0) cellFIO.setBorder(Rectangle.NO_BORDER);
            if (Border == 1) cellFIO.setBorder(Rectangle.BOX);
            table.addCell(cellFIO);
        }

    }

    /**
     * Writes the document whose DocHeader Rowguid is DocID to the path dest, then opens it. The
     * layout has a title row, a party block chosen by TypeDoc, a six-column item grid from
     * DocAction, a totals block with the amount in words, and signature lines.
     */
    public  static void  PrintDoc(Context context,int TypeDoc,String DocID,String dest){
        String txt;
        // Any earlier file at dest is removed before the FileOutputStream below recreates it.
        if(new File(dest).exists()){new File(dest).delete();}
        try {
            Document document = new Document(PageSize.A4, 20, 20, 45, 45);
            // The writer must be bound to the document before open(), and the page event must be
            // set before open() so it also runs on the first page.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(dest));
            HeaderFooterPrice event=new HeaderFooterPrice();
            writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
            writer.setPageEvent(event);
	        // The cp1251 encoding with an embedded Arial lets the Cyrillic labels render in any
	        // viewer.
	        BaseFont font_arial=BaseFont.createFont("assets/fonts/arial.ttf", "cp1251", BaseFont.EMBEDDED);
            document.open();
            BaseColor myColor = new BaseColor(0, 153, 204, 255);
            LineSeparator line = new LineSeparator();
            line.setLineColor(new BaseColor(0, 0, 0, 68));
            Font fonw;
            // The header grid has three columns with relative widths 20:70:10. A label takes one
            // column and its value spans the other two, so each label and value pair fills one
            // row.
            PdfPTable pTable = new PdfPTable(3);
            pTable.setWidthPercentage(100);
            float[] columnWidths = new float[]{20f, 70f, 10f}; //ширина колонок
            pTable.setWidths(columnWidths);

            // Sum_4 is the sum of Pul over all DocAction lines of this document, added next to
            // every DocHeader column. The later Sum_S, Sum_N, Sum_D, Sum_P and DocSum reads depend
            // on those header columns existing. If no header row matches, the first getString
            // fails and the outer catch shows the generation-failure toast.
            Cursor q = Var.db.rawQuery("Select *" +
                    " ,(select sum(Pul) from DocAction where DocID=?) Sum_4"+
                    " from DocHeader where Rowguid=?",new String[]{DocID, DocID});
            q.moveToFirst();
            fonw = new Font(font_arial, 14, Font.BOLD, new BaseColor(0,0,0));
            txt =Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("VDCID")));
            txt=txt+" № "+q.getString(q.getColumnIndex("DocNum"))+" от "+q.getString(q.getColumnIndex("DocDate"));
            // The title, built from the type title, number and date, spans all three columns as a
            // centered bold row of its own.
            ins_cell(pTable,txt,Element.ALIGN_CENTER,3,1,fonw,0,0);
            fonw = new Font(font_arial, 10, Font.NORMAL, new BaseColor(0,0,0));
            // The party block depends on the document type. 310 and 313 show a supplier and a
            // warehouse, 330 shows a supplier heading over the buyer, 324 shows the sending and
            // receiving warehouses, and 60 shows the customer. Any other type prints only the
            // title row.
            if(TypeDoc==310 || TypeDoc==313) {
                ins_cell(pTable, "Поставщик", Element.ALIGN_LEFT, 1, 1, fonw, 0, 0);
                fonw = new Font(font_arial, 11, Font.BOLD, new BaseColor(0, 0, 0));
                // Align 0 is Element.ALIGN_LEFT. The value is bold 11 and spans two columns to
                // complete the row its label started.
                ins_cell(pTable, Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("AgentID"))), 0, 2, 1, fonw, 0, 0);
                ins_cell(pTable, "Склад", Element.ALIGN_LEFT, 1, 1, fonw, 0, 0);
                fonw = new Font(font_arial, 11, Font.BOLD, new BaseColor(0, 0, 0));
                ins_cell(pTable, Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("ContragentID"))), 0, 2, 1, fonw, 0, 0);
            }else if(TypeDoc==330 || TypeDoc==313) {
	            // This heading spans all three columns, so it takes a full row, and the buyer pair
	            // follows on the next row.
	            ins_cell(pTable, "Поставщик" , Element.ALIGN_LEFT,3,1,fonw,0,0);
	            ins_cell(pTable, "Покупатель", Element.ALIGN_LEFT, 1, 1, fonw, 0, 0);
	            fonw = new Font(font_arial, 11, Font.BOLD, new BaseColor(0, 0, 0));
	            ins_cell(pTable, Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("AgentID"))), 0, 2, 1, fonw, 0, 0);
            }else if(TypeDoc==324) {
                ins_cell(pTable, "Склад отправитель", Element.ALIGN_LEFT, 1, 1, fonw, 0, 0);
                fonw = new Font(font_arial, 11, Font.BOLD, new BaseColor(0, 0, 0));
                ins_cell(pTable, Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("AgentID"))), 0, 2, 1, fonw, 0, 0);
                fonw = new Font(font_arial, 10, Font.NORMAL, new BaseColor(0, 0, 0));
                ins_cell(pTable, "Склад получатель", Element.ALIGN_LEFT, 1, 1, fonw, 0, 0);
                fonw = new Font(font_arial, 11, Font.BOLD, new BaseColor(0, 0, 0));
                ins_cell(pTable, Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("ContragentID"))), 0, 2, 1, fonw, 0, 0);
            }else if(TypeDoc==60) {
	            ins_cell(pTable, "Заказчик ", Element.ALIGN_LEFT,1,1,fonw,0,0);
	            fonw = new Font(font_arial, 11, Font.BOLD, new BaseColor(0, 0, 0));
	            ins_cell(pTable, Var.dbHelper.TitleByID(q.getString(q.getColumnIndex("AgentID"))), 0, 2, 1, fonw, 0, 0);
            }
			document.add(pTable);
			// The item header is its own six-column table. Every item row and the totals block
			// reuse columnWidths3 (5:40:10:15:15:15), so their columns line up even though each is
			// a separate table.
			PdfPTable zTable = new PdfPTable(6);
			zTable.setWidthPercentage(100);
			float[] columnWidths3 = new float[]{5f, 40f, 10f,15f,15f,15f}; //ширина колонок
			zTable.setWidths(columnWidths3);
            fonw = new Font(font_arial, 10, Font.NORMAL, new BaseColor(0,0,0));
            ins_cell(zTable, "№", Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(zTable, "Наименование", Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(zTable, "Ед.изм.", Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(zTable, "Цена", Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(zTable, "Кол-во", Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(zTable, "Сумма", Element.ALIGN_CENTER,1,1,fonw,0,1);
			document.add(zTable);


			// Lines are read in their Ord order, and the Ord value itself is printed as the row
			// number.
			Cursor DocAction=Var.db.rawQuery("select * from DocAction A where DocID=? order by Ord",new String[]{DocID});
			DocAction.moveToFirst();
			while (!DocAction.isAfterLast()) {
				// Each line gets its own one-row table. The header and rows stay aligned only
				// because they share the same widths and 100 percent width.
				PdfPTable aTable = new PdfPTable(6);
				aTable.setWidthPercentage(100);
				aTable.setWidths(columnWidths3);
				ins_cell(aTable,DocAction.getString(DocAction.getColumnIndex("Ord")),1,1,1,fonw,0,1);
				ins_cell(aTable,Var.dbHelper.TitleByID(DocAction.getString(DocAction.getColumnIndex("GoodsID"))),Element.ALIGN_LEFT,1,1,fonw,0,1);
				ins_cell(aTable,Var.dbHelper.TitleByID(DocAction.getString(DocAction.getColumnIndex("MsrID"))),Element.ALIGN_CENTER,1,1,fonw,0,1);
				// String.format without a Locale uses the device's default format locale, so the
				// decimal separator can be a comma. The value 12.5 prints as 12.50 or 12,50.
				ins_cell(aTable, String.format("%.2f", DocAction.getFloat(DocAction.getColumnIndex("Price"))) ,Element.ALIGN_CENTER,1,1,fonw,0,1);
                ins_cell(aTable,DocAction.getString(DocAction.getColumnIndex("San")) ,Element.ALIGN_CENTER,1,1,fonw,0,1);
                ins_cell(aTable,String.format("%.2f", DocAction.getFloat(DocAction.getColumnIndex("Pul"))) ,Element.ALIGN_CENTER,1,1,fonw,0,1);
				document.add(aTable);
				DocAction.moveToNext();
			}
			DocAction.close();

            // RCnt is the number of label and value rows beside the amount-in-words cell. Each
            // nonzero extra sum (Sum_S, Sum_N, Sum_D, Sum_P) adds one, and any extra at all adds
            // one more for the Всего row. For example, Sum_S=10 and Sum_D=5 give 1+2=3, then 4,
            // matching Итого, Скидка, Доставка and Всего.
            Integer RCnt=1;
            if(q.getFloat(q.getColumnIndex("Sum_S"))!=0){RCnt++;}
            if(q.getFloat(q.getColumnIndex("Sum_N"))!=0){RCnt++;}
            if(q.getFloat(q.getColumnIndex("Sum_D"))!=0){RCnt++;}
            if(q.getFloat(q.getColumnIndex("Sum_P"))!=0){RCnt++;}
            if(RCnt>1)RCnt++;

            // DocSum is read as a string and converted to words by fwMoney.num2str, and the result
            // is printed after the amount-in-words label.
            fwMoney Money = new fwMoney(q.getString(q.getColumnIndex("DocSum")));
            String money_as_string = Money.num2str();
            PdfPTable aTable = new PdfPTable(6);
            aTable.setWidthPercentage(100);
            aTable.setWidths(columnWidths3);

            // This cell spans four columns and RCnt rows. The two-column label and value pairs
            // added below fill the right side of each of those rows, so RCnt must match the number
            // of pairs added.
            ins_cell(aTable, "Сумма прописью: "+Var.firstUpperCase(money_as_string), Element.ALIGN_LEFT, 4, RCnt, fonw,0, 0);
            ins_cell(aTable, "Итого", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            ins_cell(aTable, String.format("%.2f",q.getFloat(q.getColumnIndex("Sum_4"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            // The pairs are added in the order discount, markup, other, delivery. The first three
            // conditions here repeat the checks that counted RCnt above.
            if(q.getFloat(q.getColumnIndex("Sum_S"))!=0) {
                ins_cell(aTable, "Скидка", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                ins_cell(aTable, String.format("%.2f",q.getFloat(q.getColumnIndex("Sum_S"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            }
            if(q.getFloat(q.getColumnIndex("Sum_N"))!=0) {
                ins_cell(aTable, "Наценка", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                ins_cell(aTable, String.format("%.2f",q.getFloat(q.getColumnIndex("Sum_N"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            }
            if(q.getFloat(q.getColumnIndex("Sum_P"))!=0) {
                ins_cell(aTable, "Прочие", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                ins_cell(aTable, String.format("%.2f",q.getFloat(q.getColumnIndex("Sum_P"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            }
            if(q.getFloat(q.getColumnIndex("Sum_D"))!=0) {
                ins_cell(aTable, "Доставка", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                ins_cell(aTable, String.format("%.2f",q.getFloat(q.getColumnIndex("Sum_D"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            }
            // The grand total row appears only when at least one extra sum is nonzero. Otherwise
            // Итого alone equals the line total.
            if(q.getFloat(q.getColumnIndex("Sum_S"))!=0 || q.getFloat(q.getColumnIndex("Sum_N"))!=0 ||
                    q.getFloat(q.getColumnIndex("Sum_D"))!=0 || q.getFloat(q.getColumnIndex("Sum_P"))!=0) {
                ins_cell(aTable, "Всего", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                ins_cell(aTable, String.format("%.2f",q.getFloat(q.getColumnIndex("DocSum"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            }
            // A blank six-column cell leaves a gap row between the totals and the signature lines.
            ins_cell(aTable, "", Element.ALIGN_CENTER, 6, 2, fonw, 0, 0);
            // The two signature cells span 2 and 4 columns, which fills one six-column row.
            ins_cell(aTable, "Отпустил  _________________", Element.ALIGN_LEFT, 2, 1, fonw, 0, 0);
            ins_cell(aTable, "Получил   _________________", Element.ALIGN_LEFT, 4, 1, fonw, 0, 0);
            document.add(aTable);
            q.close();

            // The document must be closed, which finishes and flushes the file, before a viewer is
            // asked to read it.
            document.close();

            File filePath = new File(dest);

            // The authority is the package name plus ".provider", so it must match the
            // FileProvider declared for the app, and dest must lie under one of that provider's
            // configured paths.
            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", filePath);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            // This flag lets the receiving viewer read the content URI without holding storage
            // permission itself.
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.setDataAndType(path, "application/pdf");
            // Starting the viewer has its own catch, for example when no app handles
            // application/pdf, so the user sees a different message than for a generation failure.
            try {
                context.startActivity(pdfIntent);
            } catch (Exception er) {
                Toast.makeText(context, "Не могу открыть pdf файл.", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            // Any failure while opening the file, loading the font, querying or adding content
            // ends here as a toast, and the method returns normally.
            Toast.makeText(context, "Не удалось сформировать pdf файл", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Writes Report/PriceList.pdf under Var.MarsPath, listing every GOODS object ordered by title
     * with its code, unit and Price_2, then opens it the same way as PrintDoc.
     */
    public static void  PriceList(Context context){
        File dir = new File(Var.MarsPath, "Report");
        // mkdirs creates Var.MarsPath itself as well if it is missing, so the FileOutputStream
        // below has a folder to write into.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File PdfFile = new File(dir.getPath(), "PriceList.pdf");
        if (PdfFile.exists()) {
            PdfFile.delete();
        }
        try {
            Document document=new Document(PageSize.A4, 20, 20, 50, 50);
            PdfWriter writer= PdfWriter.getInstance(document, new FileOutputStream(PdfFile.getAbsolutePath()));
            HeaderFooter event=new HeaderFooter();
            writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
            writer.setPageEvent(event);
            BaseFont font_arial=BaseFont.createFont("assets/fonts/arial.ttf", "cp1251", BaseFont.EMBEDDED);
            document.open();
            BaseColor myColor = new BaseColor(0, 153, 204, 255);


            //Header document
            PdfPTable table1 = new PdfPTable(1);
            table1.setWidthPercentage(100);
            float[] columWidths1=new float[]{100};
            table1.setWidths(columWidths1);
            Font fonw = new Font(font_arial, 14, Font.BOLD, new BaseColor(0,0,0));
            ins_cell(table1,"ПРАЙС ЛИСТ",Element.ALIGN_CENTER,1,1,fonw,0,0);
            // The date line uses the current date formatted as dd-MM-yyyy by Var.CurDate.
            ins_cell(table1,"на "+Var.CurDate("dd-MM-yyyy"),Element.ALIGN_CENTER,1,1,fonw,0,0);
            document.add(table1);


            PdfPTable gTable;
            Integer Ord=0;
            float[] TableHeaderColumWidths;

            // The rowguid is fetched only to look up each item's MEASURE title and is not printed.
            Cursor StockGoods=Var.db.rawQuery("Select Rowguid,Code,Title,Price_2  from Object where ClassID='GOODS' order by Title",null);
            StockGoods.moveToFirst();

            gTable = new PdfPTable(5);
            gTable.setWidthPercentage(100);
            TableHeaderColumWidths= new float[]{5f,15f, 45f,10f,25f};
            gTable.setWidths(TableHeaderColumWidths);
            fonw = new Font(font_arial, 10, Font.NORMAL, new BaseColor(0,0,0));
            ins_cell(gTable,"№",Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(gTable,"Код",Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(gTable,"Наименование",Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(gTable,"Ед.изм.",Element.ALIGN_CENTER,1,1,fonw,0,1);
            ins_cell(gTable,"Цена",Element.ALIGN_CENTER,1,1,fonw,0,1);
            document.add(gTable);

            while (!StockGoods.isAfterLast()) {
                // The counter goes up before the row is built. If row 3 fails and is skipped, the
                // next printed row shows 4.
                Ord++;
                // A failing row shows its exception message in a short toast and the loop moves
                // on, so one bad item does not stop the whole list.
                try {
                    gTable = new PdfPTable(5);
                    gTable.setWidthPercentage(100);
                    TableHeaderColumWidths= new float[]{5f,15f, 45f,10f,25f};
                    gTable.setWidths(TableHeaderColumWidths);
                    ins_cell(gTable, String.valueOf(Ord), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                    // Align 1 is Element.ALIGN_CENTER, the same as the header cells.
                    ins_cell(gTable, StockGoods.getString(StockGoods.getColumnIndex("Code")), 1, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, StockGoods.getString(StockGoods.getColumnIndex("Title")), Element.ALIGN_LEFT, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, Var.dbHelper.GetRvlTitle(StockGoods.getString(StockGoods.getColumnIndex("Rowguid")), "MEASURE"), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, String.format("%.2f",StockGoods.getFloat(StockGoods.getColumnIndex("Price_2"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                    document.add(gTable);
                } catch (Exception er) {
                    Toast.makeText(context, er.getMessage(), Toast.LENGTH_SHORT).show();
                }
                StockGoods.moveToNext();
            }
            StockGoods.close();
            document.close();

            // Sharing works as in PrintDoc: a FileProvider URI with read permission granted to the
            // viewer.
            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", PdfFile);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.setDataAndType(path, "application/pdf");
            try {
                context.startActivity(pdfIntent);
            } catch(Exception er) {
                Toast.makeText(context, "Не могу открыть pdf файл.", Toast.LENGTH_LONG).show();
            }
        } catch(Exception e){
            Toast.makeText(context, "Не удалось сформировать pdf файл", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes Report/Reyting.pdf: a sales journal of type 60 documents dated from Date_1 to Date_2,
     * with both ends included. It lists quantities and sums per item and price, then the totals,
     * the order count and the agent's name.
     */
    public static void  Rating(Context context,String Date_1,String Date_2){
        File dir = new File(Var.MarsPath, "Report");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File PdfFile = new File(dir.getPath(), "Reyting.pdf");
        if (PdfFile.exists()) {
            PdfFile.delete();
        }
        Document document;
        Font fonw;
        try {
            // A6 is a small page, so the margins are narrower than the A4 reports.
            document = new Document(PageSize.A6, 10, 10, 20, 20);
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(PdfFile.getAbsolutePath()));
            HeaderFooter event = new HeaderFooter();
            writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
            writer.setPageEvent(event);
            BaseFont font_arial = BaseFont.createFont("assets/fonts/arial.ttf", "cp1251", BaseFont.EMBEDDED);
            document.open();
            BaseColor myColor = new BaseColor(0, 153, 204, 255);
            //Header document
            PdfPTable table1 = new PdfPTable(1);
            table1.setWidthPercentage(100);
            float[] columWidths1 = new float[]{100};
            table1.setWidths(columWidths1);
            fonw = new Font(font_arial, 14, Font.BOLD, new BaseColor(0, 0, 0));
            ins_cell(table1, "Журнал продаж", Element.ALIGN_CENTER, 1, 1, fonw, 0, 0);
            // A single-day range prints "за" and one date, and a longer range prints "c … по …".
            if (Date_1.equals(Date_2)) {
                ins_cell(table1, "за " + Date_1, Element.ALIGN_CENTER, 1, 1, fonw, 0, 0);
            } else {
                ins_cell(table1, "c " + Date_1 + " по " + Date_2, Element.ALIGN_CENTER, 1, 1, fonw, 0, 0);
            }
            document.add(table1);

            PdfPTable gTable = new PdfPTable(6);
            gTable.setWidthPercentage(100);
            float[] TableHeaderColumWidths = new float[]{15, 30, 10,15, 15, 15};
            gTable.setWidths(TableHeaderColumWidths);
            fonw = new Font(font_arial, 10, Font.NORMAL, new BaseColor(0, 0, 0));
            ins_cell(gTable, "Код", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            ins_cell(gTable, "Наименование", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            ins_cell(gTable, "Ед.изм.", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            ins_cell(gTable, "Кол-во", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            ins_cell(gTable, "Цена", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            ins_cell(gTable, "Сумма", Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
            document.add(gTable);
            Cursor cursor;
            int Ord = 0;
            float ItogoSan = 0;
            float ItogoPul = 0;
            int sanDoc = 0;
            // Lines are grouped by GoodsID and Price, so an item sold at two prices gets two rows.
            // San and Pul are summed within each group, and a missing code or title becomes an
            // empty string through ifnull.
            String query = "Select GoodsID";
            query = query + ",ifnull((Select Code from Object where Rowguid=GoodsID),'') Code ";
            query = query + ",ifnull((Select Title from Object where Rowguid=GoodsID),'') Title ";
            query = query + ",Price";
            query = query + ",sum(San) San";
            query = query + ",Sum(Pul) Pul";
            query = query + " From DocHeader H inner join DocAction A on H.Rowguid=A.DocID where DocDate>=? and  TypeDoc=60 and DocDate<=?";
            query = query + " group by GoodsID,Price ";
            // A SORTTYPE setting of 0 orders the rows by code, and any other value orders them by
            // title.
            boolean sortType = Var.dbHelper.GetIvl("", "SORTTYPE") == 0;
            if (sortType) {
                query = query + " order by code";
            } else {
                query = query + " order by Title";
            }
            // Date_1 binds to the lower bound and Date_2 to the upper bound. DocDate is compared
            // with the stored values as given.
            cursor = Var.db.rawQuery(query, new String[]{Date_1, String.valueOf(Date_2)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Ord++;
                try {
                    gTable = new PdfPTable(6);
                    gTable.setWidthPercentage(100);
                    TableHeaderColumWidths = new float[]{15, 30, 10,15, 15, 15};
                    gTable.setWidths(TableHeaderColumWidths);
                    ins_cell(gTable, cursor.getString(cursor.getColumnIndex("Code")), 1, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, cursor.getString(cursor.getColumnIndex("Title")), Element.ALIGN_LEFT, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, Var.dbHelper.GetRvlTitle(cursor.getString(cursor.getColumnIndex("GoodsID")), "MEASURE"), 1, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, Var.mFormat("#########.###", cursor.getFloat(cursor.getColumnIndex("San"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("Price"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                    ins_cell(gTable, Var.mFormat("########0.00", cursor.getFloat(cursor.getColumnIndex("Pul"))), Element.ALIGN_CENTER, 1, 1, fonw, 0, 1);
                    document.add(gTable);
                    // The totals are added only after the row was added to the document, so a row
                    // that failed in the try counts toward neither total.
                    ItogoSan += cursor.getFloat(cursor.getColumnIndex("San"));
                    ItogoPul += cursor.getFloat(cursor.getColumnIndex("Pul"));
                } catch (Exception er) {
                    Toast.makeText(context, er.getMessage(), Toast.LENGTH_SHORT).show();
                }
                cursor.moveToNext();
            }
            cursor.close();
            // The totals row has its own four-column layout. The quantity total is printed with
            // String.valueOf, for example 12.5, and the sum total with two decimals.
            gTable = new PdfPTable(4);
            gTable.setWidthPercentage(100);
            TableHeaderColumWidths = new float[]{15, 30, 25, 30};
            gTable.setWidths(TableHeaderColumWidths);
            ins_cell(gTable, "", 1, 1, 1, fonw, 0, 1);
            ins_cell(gTable, "", Element.ALIGN_LEFT, 1, 1, fonw, 0, 1);
            ins_cell(gTable, String.valueOf(ItogoSan), Element.ALIGN_RIGHT, 1, 1, fonw, 0, 1);
            ins_cell(gTable, Var.mFormat("########0.00", ItogoPul), Element.ALIGN_RIGHT, 1, 1, fonw, 0, 1);
            document.add(gTable);
            // Counts the type 60 documents in the same date range. Count(*) returns one row, so
            // the loop runs once, and sanDoc stays 0 only if the cursor is empty.
            query = "Select Count(*) DocCount";
            query = query + " From DocHeader H where DocDate>=? and  DocDate<=? and TypeDoc=60";
            cursor = Var.db.rawQuery(query, new String[]{Date_1, String.valueOf(Date_2)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                sanDoc = cursor.getInt(cursor.getColumnIndex("DocCount"));
                cursor.moveToNext();
            }
            cursor.close();

            gTable = new PdfPTable(1);
            gTable.setWidthPercentage(100);
            TableHeaderColumWidths = new float[]{100};
            gTable.setWidths(TableHeaderColumWidths);
            ins_cell(gTable, "Количество заказов " + String.valueOf(sanDoc), Element.ALIGN_LEFT, 1, 1, fonw, 0, 1);
            document.add(gTable);

            gTable = new PdfPTable(1);
            gTable.setWidthPercentage(100);
            TableHeaderColumWidths = new float[]{100};
            gTable.setWidths(TableHeaderColumWidths);
            // The agent name is the TORGAGENTTITLE value read through GetMvl for Var.VarID().
            ins_cell(gTable, "Торговый агент " + Var.dbHelper.GetMvl(Var.VarID(), "TORGAGENTTITLE"), Element.ALIGN_LEFT, 1, 1, fonw, 0, 1);
            document.add(gTable);

            // As in the other reports, closing finishes the file before the viewer intent is sent,
            // and failures surface only as toasts.
            document.close();

            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", PdfFile);
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.setDataAndType(path, "application/pdf");
            try {
                context.startActivity(pdfIntent);
            } catch (Exception er) {
                Toast.makeText(context, "Не могу открыть pdf файл.", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Toast.makeText(context, "Не удалось сформировать pdf файл", Toast.LENGTH_LONG).show();
        }

    }
}
