/*
 * iText page event that repeats a six-column price table heading (number, name, unit, price,
 * quantity, sum) at the top of every page after the first. It counts pages itself, so one instance
 * serves exactly one document.
 */
package com.bralavia.marsagent;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

class HeaderFooterPrice extends PdfPageEventHelper {
    int pagenumber;

    // Шапка таблицы на каждой странице, кроме первой
    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        // The counter starts at 0 and is never reset, so the first call makes it 1 and skips the
        // header.
        pagenumber++;
        if (pagenumber > 1) {
            try {
                PdfPTable aTable = new PdfPTable(6);
                aTable.setWidthPercentage(100);
                // The relative widths sum to 100 and the table spans the full width, so each
                // number is that column's percentage: the name takes 40 percent.
                float[] widths = new float[]{5, 40, 10, 15, 15, 15};
                aTable.setWidths(widths);
                // Loaded from assets with the cp1251 encoding so the Cyrillic headings render, and
                // embedded into the PDF.
                BaseFont font_arial = BaseFont.createFont("assets/fonts/arial.ttf", "cp1251", true);
                Font fonw = new Font(font_arial, 10, Font.NORMAL, new BaseColor(0, 0, 0));
                PDF.ins_cell(aTable, "№", 1, 1, PdfPCell.ALIGN_CENTER, fonw, 0, 1);
                PDF.ins_cell(aTable, "Наименование", 1, 1, PdfPCell.ALIGN_CENTER, fonw, 0, 1);
                PDF.ins_cell(aTable, "Ед.изм.", 1, 1, PdfPCell.ALIGN_CENTER, fonw, 0, 1);
                PDF.ins_cell(aTable, "Цена", 1, 1, PdfPCell.ALIGN_CENTER, fonw, 0, 1);
                PDF.ins_cell(aTable, "Кол-во", 1, 1, PdfPCell.ALIGN_CENTER, fonw, 0, 1);
                PDF.ins_cell(aTable, "Сумма", 1, 1, PdfPCell.ALIGN_CENTER, fonw, 0, 1);
                document.add(aTable);
            } catch (IOException | DocumentException e) {
            }
        }
    }
}
