/*
 * Draws the current page number, centred, when each PDF page ends.
 */
package com.bralavia.marsagent;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Номер страницы внизу каждой страницы отчета.
 */
class HeaderFooter extends PdfPageEventHelper {
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // x is the midpoint between the left and right margins and y is half the bottom margin,
        // which places the number inside the lower margin.
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                new Phrase(String.valueOf(writer.getPageNumber())),
                (document.left() + document.right()) / 2, document.bottom() / 2, 0);
    }
}
