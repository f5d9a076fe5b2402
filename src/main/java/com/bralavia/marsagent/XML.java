/*
 * Moves data between the app's local database and XML files exchanged with a server. On the way
 * out, the builders create a DOM document under a root "Mars" with a common envelope (FILEID,
 * FILETYPE, SENDER, RECEIVER, DATE) and serialize it to an indented UTF-8 string, which
 * SaveXmlToFile writes under the external MarsAgent/Server folder. Document exports first build an
 * empty DOMAIN skeleton, then helpers append object and variable rows into the first container of
 * each tag, so the skeleton must exist before any helper runs. On the way in, XmltoBase walks the
 * Home folder, branches on each XML file's FILETYPE text to insert or update Object, StockGoods,
 * PlanT and variable rows, and deletes each handled file; jpg and png files there become goods
 * pictures. All state is shared through the static Var database handle and helper, not through
 * fields of this class.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods; nothing is cached between calls, so every import or export reads the
 * database afresh through Var.
 */
public class XML {
    /**
     * Returns a new random UUID in its standard 36-character hyphenated form; unlike the FILEID
     * values built below, it is not passed through Var.GuidToStr.
     */
    public static String NodeValue() {
        String dFiledID = UUID.randomUUID().toString();
        return dFiledID;
    }

    /**
     * Has nothing to initialize, because the class keeps no fields and every method is static.
     */
    public XML(){


    }
    /**
     * Writes XmlString to a file whose name is built from the base name, today's date and NameXml;
     * SaveFile is not a path but the message text to show on success, and an empty SaveFile writes
     * silently.
     */
    public static void SaveXmlToFile(Context context,String  SaveFile,String NameXml,String XmlString){
        // создаем папку
        File sdPath = new File(Environment.getExternalStorageDirectory() + "/MarsAgent/","Server");
        // mkdirs creates both MarsAgent and Server when needed and just returns false when they
        // already exist, so repeated saves carry on to the write.
        sdPath.mkdirs();
        // Example: a BASENAME of "A" and NameXml "doc" give "A_" plus the yyyyMMdd date plus
        // "_doc.xml", so a second save with the same NameXml on the same day replaces the first,
        // because FileWriter opened without append truncates the file.
        String FName = Var.dbHelper.GetMvl("","BASENAME")+"_"+Var.CurDate("yyyyMMdd")+"_"+NameXml+".xml";
        File sdFile = new File(sdPath.getPath(), FName);
        try {
            // открываем поток для записи
            BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile));
            // пишем данные
            bw.write(XmlString);
            // закрываем поток
            bw.close();

            // The success toast depends only on SaveFile being non-empty; the written content is
            // not checked.
            if (! SaveFile.equals("")) Toast.makeText(context, SaveFile, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // Any IOException, from opening, writing or closing, ends up here, and the toast
            // appends NameXml to the failure text so the user sees which export failed.
            Toast.makeText(context, "Не удалось записать файл."+NameXml, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Appends fifteen empty containers to DomainNode in a fixed order; the row helpers below later
     * fill ITEM, MVL, IVL, LVL, DVL, FVL and RVL by taking the first element of that tag name, so
     * this must run before any of them, or item(0) is null and the append throws.
     */
    public static void DomainNodeADD(Document DomainXml, Element DomainNode){
        // LIST comes first and, like ASO, ASOBC, ASOSN, PRICE, RECIPE, DMN and MSK, gets no rows
        // from any method in this class, so these go out as empty elements.
        Element DomainRowSub =  DomainXml.createElement("LIST");
        DomainNode.appendChild(DomainRowSub);
        DomainRowSub =  DomainXml.createElement("ITEM");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("ASO");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("ASOBC");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("ASOSN");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("PRICE");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("RECIPE");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("MVL");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("IVL");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("LVL");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("DVL");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("FVL");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("RVL");
        DomainNode.appendChild(DomainRowSub);

        // getElementsByTagName matches whole tag names only, so these short names never collide
        // with row tags such as DVLROW or ITEMROW when the helpers search for their container.
        DomainRowSub =  DomainXml.createElement("DMN");
        DomainNode.appendChild(DomainRowSub);

        DomainRowSub =  DomainXml.createElement("MSK");
        DomainNode.appendChild(DomainRowSub);


    }



    /**
     * Adds one ITEMROW describing a local Object row to the DOMAIN/ITEM container, at most once
     * per object, so the receiver gets the referenced object's class, code, title and parent along
     * with the document.
     */
    public static void AddItemToXml(Document DomainXml,String  ItemID){

        // A null or empty id returns silently, which lets callers pass nullable header columns
        // without checking them first.
        if (ItemID ==null || ItemID.equals("")) return;



        // Only the first ITEM element is used as the target; with one DomainNodeADD call there is
        // exactly one.
        NodeList  ItemRows = DomainXml.getDocumentElement().getElementsByTagName("ITEM");
        Element ItemCur;
        String ElementValue ="";
        // The id is converted with Var.StrToGuid to match the stored Rowguid form, while the
        // ROWGUID written out below goes back through Var.GuidToStr.
        Cursor curItem =Var.db.rawQuery("Select * from Object where Rowguid='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        // When the object is not in the local table, nothing is added and no error is raised, so
        // the document can still reference an id the receiver has to resolve on its own.
        if (curItem.getCount()>0) {
            // RowID is the exported form of the stored Rowguid; comparing it with the ROWGUID of
            // rows already written keeps each object to a single ITEMROW, for example when two
            // selected documents share the same contragent.
            String RowID = Var.GuidToStr(curItem.getString(curItem.getColumnIndex("Rowguid")));
            NodeList Written = DomainXml.getDocumentElement().getElementsByTagName("ITEMROW");
            for (int i = 0; i < Written.getLength(); i++) {
                ItemCur = (Element) Written.item(i);
                if (RowID.equals(ItemCur.getAttribute("ROWGUID"))) {
                    // Any non-empty value works as the 'already written' flag; the loop keeps
                    // scanning but the result only gates the append below.
                    ElementValue = ItemID;
                }
            }
            if (ElementValue.equals("")) {
                Element ItemRow = DomainXml.createElement("ITEMROW");
                ItemRow.setAttribute("ROWGUID", RowID);
                // Both a SQL NULL and the literal text "null" count as no parent; in either case
                // PARENTID is left out, and the importers read that absence with hasAttribute and
                // store a null ParentID.
                if (curItem.getString(curItem.getColumnIndex("ParentID")) != null && !curItem.getString(curItem.getColumnIndex("ParentID")).equals("null")) {
                    ItemRow.setAttribute("PARENTID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("ParentID"))));
                }
                ItemRow.setAttribute("CLASSID", curItem.getString(curItem.getColumnIndex("ClassID")));
                ItemRow.setAttribute("CODE", curItem.getString(curItem.getColumnIndex("Code")));
                ItemRow.setAttribute("TITLE", curItem.getString(curItem.getColumnIndex("Title")));
                // The row goes into the first ITEM element, after any rows added earlier, so
                // ITEMROW order follows the order of the calls.
                ItemRows.item(0).appendChild(ItemRow);

            }
        }
    }

    /**
     * Copies the object's variable rows from the six Var tables into the matching DOMAIN
     * containers, each as a <kind>ROW element with MASTERID, FIELDNAME and a value attribute named
     * after the kind.
     */
    public static void VarToXml(Document DomainXml,String ItemID)
    {

        if (ItemID ==null || ItemID.equals("")) return;

        Element DomainNode = DomainXml.getDocumentElement();
        NodeList VariantRows;
        Element VariantCur;
        Element VariantRow;
        String ElementValue ="";
        Cursor curItem;

        VariantRows = DomainNode.getElementsByTagName("DVL");
        // Each table is read with its own cursor stepped from the first row until isAfterLast; an
        // empty result makes moveToFirst fail and isAfterLast true at once, so no row is written.
        curItem = Var.db.rawQuery("Select * from VarDvl where MasterID='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        while (!curItem.isAfterLast()) {
            for (int i = 0; i < VariantRows.getLength(); i++) {
                VariantCur = (Element) VariantRows.item(i);
                if (ItemID.equals(VariantCur.getAttribute("MASTERID"))) {
                    ElementValue = Var.GuidToStr(ItemID);
                }
            }
            if (ElementValue.equals("")) {
                VariantRow = DomainXml.createElement("DVLROW");
                VariantRow.setAttribute("MASTERID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("MasterID"))));
                VariantRow.setAttribute("FIELDNAME", curItem.getString(curItem.getColumnIndex("FieldName")));
                VariantRow.setAttribute("DVL", curItem.getString(curItem.getColumnIndex("Dvl")));
                VariantRows.item(0).appendChild(VariantRow);
            }
            curItem.moveToNext();
        }



        VariantRows = DomainNode.getElementsByTagName("FVL");
        ElementValue = "";
        curItem = Var.db.rawQuery("Select * from VarFvl where MasterID='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        while (!curItem.isAfterLast()) {
            for (int i = 0; i < VariantRows.getLength(); i++) {
                VariantCur = (Element) VariantRows.item(i);
                if (ItemID.equals(VariantCur.getAttribute("MASTERID"))) {
                    ElementValue = Var.GuidToStr(ItemID);
                }
            }
            if (ElementValue.equals("")) {
                VariantRow = DomainXml.createElement("FVLROW");
                VariantRow.setAttribute("MASTERID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("MasterID"))));
                VariantRow.setAttribute("FIELDNAME", curItem.getString(curItem.getColumnIndex("FieldName")));
                VariantRow.setAttribute("FVL", curItem.getString(curItem.getColumnIndex("Fvl")));
                VariantRows.item(0).appendChild(VariantRow);
            }
            curItem.moveToNext();
        }


        VariantRows = DomainNode.getElementsByTagName("IVL");
        ElementValue = "";
        curItem = Var.db.rawQuery("Select * from VarIvl where MasterID='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        while (!curItem.isAfterLast()) {
            String FNameVar = curItem.getString(curItem.getColumnIndex("FieldName"));
            // Integer variables named TYPEPAY and TYPEPRICE are never exported through this
            // method; every other IVL field goes out.
            if (!FNameVar.equals("TYPEPAY") && !FNameVar.equals("TYPEPRICE")) {
                for (int i = 0; i < VariantRows.getLength(); i++) {
                    VariantCur = (Element) VariantRows.item(i);
                    if (ItemID.equals(VariantCur.getAttribute("MASTERID"))) {
                        ElementValue = Var.GuidToStr(ItemID);
                    }
                }
                if (ElementValue.equals("")) {
                    VariantRow = DomainXml.createElement("IVLROW");
                    VariantRow.setAttribute("MASTERID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("MasterID"))));
                    VariantRow.setAttribute("FIELDNAME", FNameVar);
                    // The integer value is read as a string from the cursor, so it reaches the XML
                    // exactly as the database returns its text form.
                    VariantRow.setAttribute("IVL", curItem.getString(curItem.getColumnIndex("Ivl")));
                    VariantRows.item(0).appendChild(VariantRow);
                }
            }
            curItem.moveToNext();
        }
        VariantRows = DomainNode.getElementsByTagName("LVL");
        ElementValue = "";
        curItem = Var.db.rawQuery("Select * from VarLvl where MasterID='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        while (!curItem.isAfterLast()) {
            for (int i = 0; i < VariantRows.getLength(); i++) {
                VariantCur = (Element) VariantRows.item(i);
                if (ItemID.equals(VariantCur.getAttribute("MASTERID"))) {
                    ElementValue = Var.GuidToStr(ItemID);
                }
            }
            if (ElementValue.equals("")) {
                VariantRow = DomainXml.createElement("LVLROW");
                VariantRow.setAttribute("MASTERID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("MasterID"))));
                VariantRow.setAttribute("FIELDNAME", curItem.getString(curItem.getColumnIndex("FieldName")));
                VariantRow.setAttribute("LVL", curItem.getString(curItem.getColumnIndex("Lvl")));
                VariantRows.item(0).appendChild(VariantRow);
            }
            curItem.moveToNext();
        }
        VariantRows = DomainNode.getElementsByTagName("MVL");
        ElementValue = "";
        curItem = Var.db.rawQuery("Select * from VarMvl where MasterID='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        while (!curItem.isAfterLast()) {
            for (int i = 0; i < VariantRows.getLength(); i++) {
                VariantCur = (Element) VariantRows.item(i);
                if (ItemID.equals(VariantCur.getAttribute("MASTERID"))) {
                    ElementValue = Var.GuidToStr(ItemID);
                }
            }
            if (ElementValue.equals("")) {
                VariantRow = DomainXml.createElement("MVLROW");
                VariantRow.setAttribute("MASTERID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("MasterID"))));
                VariantRow.setAttribute("FIELDNAME", curItem.getString(curItem.getColumnIndex("FieldName")));
                VariantRow.setAttribute("MVL", curItem.getString(curItem.getColumnIndex("Mvl")));
                VariantRows.item(0).appendChild(VariantRow);
            }
            curItem.moveToNext();
        }


        VariantRows = DomainNode.getElementsByTagName("RVL");
        ElementValue = "";
        curItem = Var.db.rawQuery("Select * from VarRvl where MasterID='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        while (!curItem.isAfterLast()) {
            for (int i = 0; i < VariantRows.getLength(); i++) {
                VariantCur = (Element) VariantRows.item(i);
                if (ItemID.equals(VariantCur.getAttribute("MASTERID"))) {
                    ElementValue = Var.GuidToStr(ItemID);
                }
            }
            if (ElementValue.equals("")) {
                VariantRow = DomainXml.createElement("RVLROW");
                VariantRow.setAttribute("MASTERID", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("MasterID"))));
                VariantRow.setAttribute("FIELDNAME", curItem.getString(curItem.getColumnIndex("FieldName")));
                // Unlike the other kinds, the RVL value passes through Var.GuidToStr like
                // MasterID, because the importers store ids in it (for example TERID or MEASURE)
                // and the receiver expects exported id form.
                VariantRow.setAttribute("RVL", Var.GuidToStr(curItem.getString(curItem.getColumnIndex("Rvl"))));
                VariantRows.item(0).appendChild(VariantRow);
            }
            curItem.moveToNext();
        }

    }

    /**
     * Appends one MVLROW with no duplicate check, so calling it twice for the same object and
     * field writes two rows; only a null or empty ItemID is skipped.
     */
    public static void MvlToXml(Document DomainXml,String ItemID,String NameVar,String Mvl){

        if (ItemID ==null || ItemID.equals("")) return;

        NodeList  VariantRows = DomainXml.getDocumentElement().getElementsByTagName("MVL");

        Element VariantRow = DomainXml.createElement("MVLROW");
        // ItemID goes through Var.GuidToStr here, so callers may pass the stored form of the id.
        VariantRow.setAttribute("MASTERID", Var.GuidToStr(ItemID));
        VariantRow.setAttribute("FIELDNAME", NameVar);
        VariantRow.setAttribute("MVL", Mvl);
        VariantRows.item(0).appendChild(VariantRow);


    }

    /**
     * Writes one RVLROW unless the object id or the referenced id is empty; "{}" is also treated
     * as empty, so an unset reference such as {} produces no row.
     */
    public static void RvlToXml(Document DomainXml,String ItemID,String NameVar,String Rvl){

        if (ItemID ==null || ItemID.equals("") || Rvl ==null || Rvl.equals("") || Rvl.equals("{}")) return;

        NodeList  VariantRows = DomainXml.getDocumentElement().getElementsByTagName("RVL");

        Element VariantRow = DomainXml.createElement("RVLROW");
        VariantRow.setAttribute("MASTERID", Var.GuidToStr(ItemID));
        VariantRow.setAttribute("FIELDNAME", NameVar);
        // The referenced id is converted the same way as MASTERID so both ends of the link use the
        // exported form.
        VariantRow.setAttribute("RVL", Var.GuidToStr(Rvl));
        VariantRows.item(0).appendChild(VariantRow);
    }

    /**
     * Writes one FVLROW using String.valueOf on the float, so 55.75f is written as "55.75" and 0
     * as "0.0"; unlike RvlToXml, a zero value is still written.
     */
    public static void FvlToXml(Document DomainXml,String ItemID,String NameVar,float Fvl){

        if (ItemID ==null || ItemID.equals("")) return;

        NodeList  VariantRows = DomainXml.getDocumentElement().getElementsByTagName("FVL");

        Element VariantRow = DomainXml.createElement("FVLROW");
        VariantRow.setAttribute("MASTERID", Var.GuidToStr(ItemID));
        VariantRow.setAttribute("FIELDNAME", NameVar);
        VariantRow.setAttribute("FVL", String.valueOf(Fvl));
        VariantRows.item(0).appendChild(VariantRow);
    }

    /**
     * Makes sure the object identified by ItemID exists locally, using the ITEMROW data carried in
     * DomainXml, and returns the id the caller should store: ItemID itself, or the Rowguid of an
     * existing object with the same class and code.
     */
    public static String AddItemToBase(Document DomainXml,String ItemID){

        // Empty or null ids come back unchanged, so the caller keeps its own value without any
        // lookup.
        if (ItemID ==null || ItemID.equals("")) return ItemID;

        Element ItemRow;
        Cursor curItem =Var.db.rawQuery("Select * from Object where Rowguid='"+Var.StrToGuid(ItemID)+"'",null);
        curItem.moveToFirst();
        // Nothing happens when the Rowguid is already present; the method then just returns
        // ItemID.
        if (curItem.getCount() == 0) {
            // The first cursor is closed before curItem is reassigned below, since its result is
            // no longer needed.
            curItem.close();
            NodeList ItemRows;
            ItemRows = DomainXml.getDocumentElement().getElementsByTagName("ITEMROW");
            for (int i = 0; i < ItemRows.getLength(); i++) {
                ItemRow = (Element) ItemRows.item(i);
                // The match is on the raw attribute text, so ItemID must be in the same form as
                // ROWGUID in the incoming file, not in the stored form.
                if (ItemID.equals(ItemRow.getAttribute("ROWGUID"))) {
                    String CLASSID = ItemRow.getAttribute("CLASSID");
                    String CODE = ItemRow.getAttribute("CODE");
                    // A second lookup by class and code catches an object the server knows under a
                    // different id; the attribute values are placed in quotes inside the SQL text.
                    curItem = Var.db.rawQuery("Select Rowguid from Object where ClassID='" + CLASSID + "' and Code='" + CODE + "'", null);
                    curItem.moveToFirst();
                    if (curItem.getCount() == 0) {
                        // The insert keeps the incoming id, so later rows in the same file that
                        // refer to this id resolve to the new row.
                        String InsQuery = "Insert into Object (Rowguid,ClassID,ParentID,Code,Title) ";
                        InsQuery = InsQuery + "values('" + Var.StrToGuid(ItemID) + "'";
                        InsQuery = InsQuery + ",'" + ItemRow.getAttribute("CLASSID") + "'";
                        if (ItemRow.hasAttribute("PARENTID")) {
                            InsQuery = InsQuery + ",'" + Var.StrToGuid(ItemRow.getAttribute("PARENTID")) + "'";
                        } else {
                            InsQuery = InsQuery + ",null";
                        }
                        InsQuery = InsQuery + ",'" + ItemRow.getAttribute("CODE") + "'";
                        InsQuery = InsQuery + ",'" + ItemRow.getAttribute("TITLE") + "'";
                        InsQuery = InsQuery + ")";
                        Var.db.execSQL(InsQuery);
                    } else {
                        // When class and code already match a local object, that object's Rowguid
                        // is returned instead, and no second row with the same code is created.
                        ItemID = curItem.getString(0);
                    }
                    // Only the first ITEMROW with this ROWGUID is used; later duplicates in the
                    // file are ignored.
                    break;
                }
            }
        }

        // If no ITEMROW matches, the id comes back unchanged even though no Object row exists for
        // it.
        return ItemID;
    }



    /**
     * Returns the text of the first element named tag anywhere under element, in document order,
     * or an empty string when there is no such element or it has no children.
     */
    public static String getNodeValue( String tag, Element element ) {
        Node node = element.getElementsByTagName(tag).item(0);
        // Example: <DATE/> gives "", the same as a missing DATE, so callers cannot tell the two
        // apart.
        if (node == null || !node.hasChildNodes()) return "";

        Node child = node.getFirstChild();
        while( child != null ) {
            // Comments and child elements are skipped; only the first text node is returned, so
            // "a<b/>c" yields "a" and not "ac".
            if( child.getNodeType() == Node.TEXT_NODE  ) {
                return child.getNodeValue();
            }
            child = child.getNextSibling();
        }
        return "";
    }

    // Файлы папки Home на Google диске скачиваются в Home, откуда их загружает XmltoBase
    public static void XmltoBaseGoogle(){
        // Without a Drive helper this does nothing, so the Home folder keeps whatever it already
        // holds.
        if (Var.mDriveServiceHelper == null) return;
        // The query runs asynchronously and the downloads start only in the success listener, so
        // files may still be arriving after this method returns; a following XmltoBase call may
        // miss them.
        Var.mDriveServiceHelper.queryFiles(Var.HomeFolderID)
                .addOnSuccessListener(fileList -> {
                    for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                        // Each file is saved under its Drive name directly in the Home folder.
                        Var.mDriveServiceHelper.downloadFile(Var.GetMainPath() + "/Home/" + file.getName(), file.getId(), file.getMimeType());
                    }
                });
    }

    /**
     * Imports every file in the Home folder: XML files are processed by the text of their first
     * FILETYPE element and then deleted, and jpg or png files are moved to Pictures or stored as
     * goods pictures and deleted.
     */
    public static void XmltoBase(Context context){
        // One DocumentBuilder is created and reused to parse every file in the loop.
        DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
        DocumentBuilder DB;
        Document XmlDoc;
        Element node;
        try {
            // обьект для работы с xml документом
            DB = DBF.newDocumentBuilder();
            // путь к папке входящих файлов
            String sFile = Var.GetMainPath()+"/Home";
            // обьект для работы с папкой
            File dir = new File(sFile);
            // лист всех файлов
            File[] files = dir.listFiles();
            // перебор всех файлов папки

            for (int i = 0, len = files.length; i < len; i++) {
                File f = files[i];
                // The single & evaluates both operands; the extension must equal "xml" exactly,
                // since String.equals is case-sensitive.
                if (f.isFile()&Var.GetExtension(f.getPath()).equals("xml")) {
                    String filename = f.getPath().toString();
                    // A file that fails to parse throws, which the outer catch turns into a
                    // RuntimeException; files after it are not processed and it stays in Home.
                    XmlDoc = DB.parse(new File(filename));
                    Element XmlNode = XmlDoc.getDocumentElement();
                    NodeList FileType = XmlNode.getElementsByTagName("FILETYPE");
                    node = (Element) FileType.item(0);
                    // A missing FILETYPE gives "", which matches none of the branches below, so
                    // such a file falls to the final else and is deleted unread.
                    String F = getNodeValue("FILETYPE",XmlNode);
                    // This branch takes one CLASSID for the whole file, from the first CLASSID
                    // element, and applies it to every ITEMROW.
                    if (F.equals("3")) {
                        NodeList RowObject = XmlNode.getElementsByTagName("ITEMROW");
                        String CLASSID = getNodeValue("CLASSID",XmlNode);
                        for (int i2=0;i2< RowObject.getLength();i2++){
                            Element ObjectRow = (Element) RowObject.item(i2);
                            String ItemID = ObjectRow.getAttribute("ROWGUID");
                            String Code = ObjectRow.getAttribute("CODE");

                            // Each row is first matched on its converted Rowguid; a found row is
                            // left untouched, so this import never changes titles or parents of
                            // known objects.
                            Cursor curItem =Var.db.rawQuery("Select Rowguid from Object where Rowguid=?",new String[]{Var.StrToGuid(ItemID)});
                            curItem.moveToFirst();
                            // Only when the id is unknown does the class-plus-code lookup run; a
                            // hit there means the object exists under another id and nothing is
                            // inserted.
                            if (curItem.getCount() == 0) {
                                // Ищем по класс ид и коду
                                curItem =Var.db.rawQuery("Select Rowguid,ClassID from Object where ClassID=? and Code=?",new String[]{CLASSID,Code});
                                curItem.moveToFirst();
                                if (curItem.getCount() == 0) {
                                    String InsQuery = "Insert into Object (Rowguid,ClassID,ParentID,Code,Title) ";
                                    ArrayList<Object> args = new ArrayList<>();
                                    InsQuery = InsQuery + "values(?";
                                    args.add(Var.StrToGuid(ItemID));
                                    InsQuery = InsQuery + ",?";
                                    args.add(CLASSID);
                                    // PARENTID is optional: with it the parent id is converted and
                                    // bound, without it the column gets a literal null.
                                    if (ObjectRow.hasAttribute("PARENTID")){
                                        InsQuery = InsQuery + ",?";
                                        args.add(Var.StrToGuid(ObjectRow.getAttribute("PARENTID")));
                                    }
                                    else{
                                        InsQuery = InsQuery + ",null";
                                    }

                                    InsQuery = InsQuery + ",?";
                                    args.add(ObjectRow.getAttribute("CODE"));
                                    InsQuery = InsQuery + ",?";
                                    args.add(ObjectRow.getAttribute("TITLE"));
                                    InsQuery = InsQuery + ")";
                                    // Values go in as bound arguments in the same order as the
                                    // placeholders were appended, so each args.add must stay next
                                    // to its ",?".
                                    Var.db.execSQL(InsQuery, args.toArray());
                                }
                                else{
                                    ItemID = curItem.getString(0);
                                }
                            }
                        }

                        // The file is deleted only after all rows are written; an exception in any
                        // row skips the delete and the toast, and the file is tried again on the
                        // next run.
                        new File(filename).delete();
                        // информационное сообщение об удачном импорте
                        Toast.makeText(context, "Получен справочник", Toast.LENGTH_LONG).show();
                    }
                    // Объекты справочника
                    else if (F.equals("10")) {
                        // Unlike the branch above, each ITEMROW carries its own CLASSID, so one
                        // file can hold objects of several classes.
                        NodeList  DomainRows = XmlNode.getElementsByTagName("ITEMROW");
                        for (int i2 =0;i2<DomainRows.getLength();i2++){
                            Element DomainNode = (Element) DomainRows.item(i2);
                            String ItemID = DomainNode.getAttribute("ROWGUID");
                            String CLASSID = DomainNode.getAttribute("CLASSID");
                            String Code = DomainNode.getAttribute("CODE");

                            Cursor curItem =Var.db.rawQuery("Select Rowguid from Object where Rowguid=?",new String[]{Var.StrToGuid(ItemID)});
                            curItem.moveToFirst();
                            if (curItem.getCount() == 0) {
                                // Ищем по класс ид и коду
                                curItem =Var.db.rawQuery("Select Rowguid from Object where ClassID=? and Code=?",new String[]{CLASSID,Code});
                                curItem.moveToFirst();
                                if (curItem.getCount() == 0) {
                                    String InsQuery = "Insert into Object (Rowguid,ClassID,ParentID,Code,Title) ";
                                    ArrayList<Object> args = new ArrayList<>();
                                    InsQuery = InsQuery + "values(?";
                                    args.add(Var.StrToGuid(ItemID));
                                    InsQuery = InsQuery + ",?";
                                    args.add(CLASSID);
                                    if (DomainNode.hasAttribute("PARENTID")){
                                        InsQuery = InsQuery + ",?";
                                        args.add(Var.StrToGuid(DomainNode.getAttribute("PARENTID")));
                                    }
                                    else{
                                        InsQuery = InsQuery + ",null";
                                    }

                                    InsQuery = InsQuery + ",?";
                                    args.add(DomainNode.getAttribute("CODE"));
                                    InsQuery = InsQuery + ",?";
                                    args.add(DomainNode.getAttribute("TITLE"));
                                    InsQuery = InsQuery + ")";
                                    Var.db.execSQL(InsQuery, args.toArray());
                                }
                                else{
                                    ItemID = curItem.getString(0);
                                }
                            }
                        }

                        new File(filename).delete();
                        // информационное сообщение об удачном импорте
                        Toast.makeText(context, "Получены объекты справочника", Toast.LENGTH_LONG).show();
                    }
                    // Обновление остатков
                    else if (F.equals("13")) {
                        // Datesaldo becomes the DocDate of every StockGoods row written below.
                        String Datesaldo = getNodeValue("DATE",XmlNode);
                        // These settings are all stored against Var.VarID(); DATESALDO is later
                        // read back from there to work out the document purge.
                        Var.dbHelper.SetRvl(Var.VarID(),"TORGAGENTID",getNodeValue("TORGAGENTID",XmlNode));
                        Var.dbHelper.SetMvl(Var.VarID(),"TORGAGENTTITLE",getNodeValue("TORGAGENTTITLE",XmlNode));
                        Var.dbHelper.SetMvl(Var.VarID(),"DATESALDO",getNodeValue("DATE",XmlNode));
                        Var.dbHelper.SetRvl(Var.VarID(),"VDCID",Var.StrToGuid(getNodeValue("VDCID",XmlNode)));
                        Var.dbHelper.SetMvl(Var.VarID(),"VDCTITLE",getNodeValue("VDCTITLE",XmlNode));
                        Var.dbHelper.SetMvl(Var.VarID(),"VDCCODE",getNodeValue("VDCCODE",XmlNode));
                        Var.dbHelper.SetMvl(Var.VarID(),"TYPEDOC",getNodeValue("TYPEDOC",XmlNode));

                        Var.dbHelper.SetRvl(Var.VarID(),"STOCKID",Var.StrToGuid(getNodeValue("STOCKID",XmlNode)));
                        Var.dbHelper.SetMvl(Var.VarID(),"STOCKCODE",getNodeValue("STOCKCODE",XmlNode));
                        Var.dbHelper.SetMvl(Var.VarID(),"STOCKTITLE",getNodeValue("STOCKTITLE",XmlNode));
                        Var.dbHelper.SetMvl(Var.VarID(),"PREFIXCONTRAGENT",getNodeValue("PREFIXCONTRAGENT",XmlNode));

                        // Integer.parseInt throws on a missing or non-numeric value; the whole
                        // import then stops through the outer catch, while the settings above are
                        // already saved and the file stays.
                        Var.dbHelper.SetIvl(Var.VarID(),"MOBILESALDO",Integer.parseInt(getNodeValue("MOBILESALDO",XmlNode)));
                        Var.dbHelper.SetIvl(Var.VarID(),"MOBILEDAYFORDELETE",Integer.parseInt(getNodeValue("MOBILEDAYFORDELETE",XmlNode)));

                        String torgsetprc= getNodeValue("TORGAGENTSETPRC",XmlNode);
                        // The flag is on when the text contains a "1" anywhere, so "1" and "10"
                        // both give true, while "0" or an empty value give false.
                        if (torgsetprc.contains("1")) Var.dbHelper.SetLvl(Var.VarID(),"TORGAGENTSETPRC",true);
                        else Var.dbHelper.SetLvl(Var.VarID(),"TORGAGENTSETPRC",false);

                        String torgagentpricechange= getNodeValue("TORGAGENTPRICECHANGE",XmlNode);
                        if (torgagentpricechange.contains("1")) Var.dbHelper.SetLvl(Var.VarID(),"TORGAGENTPRICECHANGE",true);
                        else Var.dbHelper.SetLvl(Var.VarID(),"TORGAGENTPRICECHANGE",false);

                        // StockGoods is emptied, DISABLESALE flags are removed and all goods are
                        // made inactive before reading the rows, so after the loop only goods
                        // listed in this file are active and hold stock rows.
                        String qdel = "Delete from StockGoods";
                        Var.db.execSQL(qdel);

                        qdel = "Delete from VarLVl where fieldname='DISABLESALE'";
                        Var.db.execSQL(qdel);

                        qdel = "Update Object set Active=0 where ClassID='GOODS' ";
                        Var.db.execSQL(qdel);

                        NodeList CodeRows = XmlNode.getElementsByTagName("GoodsSaldo");
                        String Query ="";
                        for (int i2 = 0; i2 < CodeRows.getLength(); i2++) {
                            // Each row has its own try, so a bad row shows a toast and the loop
                            // moves on to the next one.
                            try {
                                Element SaldoRow = (Element) CodeRows.item(i2);
                                // Goods are matched by converted id and then by GOODS code; when
                                // only the code matches, the Object row is left as it is.
                                if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")))) {
                                    if (!Var.dbHelper.ObjectExists("GOODS", SaldoRow.getAttribute("CODE"))) {
                                        // выполняем добавление
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Price_2) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                            sqlgoods = sqlgoods + ",'GOODS'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("CODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("TITLE"));
                                            // PRICE is put into the SQL text as a number after
                                            // swapping a decimal comma for a dot, so "12,50"
                                            // becomes 12.50; an empty PRICE leaves a gap in the
                                            // statement and it fails.
                                            sqlgoods = sqlgoods + "," + SaldoRow.getAttribute("PRICE").replace(",", ".") + "";
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                        } catch (Exception e2) {
                                            // On a failed insert the toast shows the SQL text
                                            // built so far, which helps locate the bad attribute.
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // выполняем обновление кода, наименования и цены
                                    ArrayList<Object> args = new ArrayList<>();
                                    String sqlgoods = "Update Object set Code=?"; args.add(SaldoRow.getAttribute("CODE"));
                                    try {
                                        sqlgoods = sqlgoods + ",Title=?"; args.add(SaldoRow.getAttribute("TITLE"));
                                        // The update changes code, title and Price_2, keyed by the
                                        // converted ROWGUID, so a goods item that moves between
                                        // codes keeps its local id.
                                        sqlgoods = sqlgoods + ",Price_2=" + SaldoRow.getAttribute("PRICE").replace(",", ".");
                                        sqlgoods = sqlgoods + " where Rowguid=?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                        Var.db.execSQL(sqlgoods, args.toArray());
                                    } catch (Exception e2) {
                                        Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                    }
                                }
                                // признак запрета продажи
                                if (SaldoRow.hasAttribute("DISABLESALE")) {
                                    if (SaldoRow.getAttribute("DISABLESALE").equals("true")) {
                                        Var.dbHelper.SetLvl(SaldoRow.getAttribute("ROWGUID"), "DISABLESALE", true);
                                    } else
                                        Var.dbHelper.SetLvl(SaldoRow.getAttribute("ROWGUID"), "DISABLESALE", false);
                                }

                                // A measure unit is created when its id is unknown; a local
                                // MEASURE with the same code is deleted first, so the code is not
                                // held twice under different ids.
                                if (SaldoRow.hasAttribute("MSRID")) {
                                    if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("MSRID")))) {
                                        if (Var.dbHelper.ObjectExists("MEASURE", SaldoRow.getAttribute("MSRCODE"))) {
                                            String sqlMeasure = "Delete from Object where ClassID='MEASURE' and Code=?";
                                            Var.db.execSQL(sqlMeasure, new Object[]{SaldoRow.getAttribute("MSRCODE")});
                                        }
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("MSRID")));
                                            sqlgoods = sqlgoods + ",'MEASURE'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("MSRCODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("MSRTITLE"));
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                            // MSRRATE goes to the VOLUME integer through
                                            // Integer.valueOf; a value such as "1.5" throws, the
                                            // e2 toast appears, and the measure row stays inserted
                                            // without a volume.
                                            if (SaldoRow.hasAttribute("MSRRATE"))
                                                Var.dbHelper.SetIvl(SaldoRow.getAttribute("MSRID"), "VOLUME", Integer.valueOf(SaldoRow.getAttribute("MSRRATE")));

                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // The goods item is linked to the measure through an RVL named
                                    // MEASURE holding MSRID as it appears in the file, whether the
                                    // measure was just created or already existed.
                                    Var.dbHelper.SetRvl(SaldoRow.getAttribute("ROWGUID"),"MEASURE",SaldoRow.getAttribute("MSRID"));
                                }
                                // Groups follow the same pattern as measures: replace a same-code
                                // GROUPGOODS row, insert under GROUPID, then attach the goods item
                                // with SetGroup.
                                if (SaldoRow.hasAttribute("GROUPID")) {

                                    if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("GROUPID")))) {
                                        if (Var.dbHelper.ObjectExists("GROUPGOODS", SaldoRow.getAttribute("GROUPCODE"))) {
                                            String sqlMeasure = "Delete from Object where ClassID='GROUPGOODS' and Code=?";
                                            Var.db.execSQL(sqlMeasure, new Object[]{SaldoRow.getAttribute("GROUPCODE")});
                                        }
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("GROUPID")));
                                            sqlgoods = sqlgoods + ",'GROUPGOODS'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("GROUPCODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("GROUPTITLE"));
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());

                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    Var.dbHelper.SetGroup(SaldoRow.getAttribute("ROWGUID"), SaldoRow.getAttribute("GROUPID"));
                                }
                                // Reactivates the goods item after the blanket Active=0 above;
                                // rows that fail before this line stay inactive.
                                Query = "Update Object set Active=1 where Rowguid=?";
                                Var.db.execSQL(Query, new Object[]{Var.StrToGuid(SaldoRow.getAttribute("ROWGUID"))});
                                ArrayList<Object> args = new ArrayList<>();
                                Query = "";
                                // Each row adds one StockGoods entry; missing MSRTITLE or
                                // GROUPTITLE are stored as empty strings, and GOODSPLAN and
                                // GOODSFACT fill San and Sales.
                                Query = Query + "Insert into StockGoods (GoodsID,GoodsCode,GoodsTitle ";
                                Query = Query + ",MsrTitle,GroupTitle,DocDate,Price,San,Sales) ";
                                Query = Query + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                Query = Query + ",?"; args.add(SaldoRow.getAttribute("CODE"));
                                Query = Query + ",?"; args.add(SaldoRow.getAttribute("TITLE"));
                                if (SaldoRow.hasAttribute("MSRTITLE"))
                                    { Query = Query + ",?"; args.add(SaldoRow.getAttribute("MSRTITLE")); }
                                else Query = Query + ",''";
                                if (SaldoRow.hasAttribute("GROUPTITLE"))
                                    { Query = Query + ",?"; args.add(SaldoRow.getAttribute("GROUPTITLE")); }
                                else Query = Query + ",''";

                                Query = Query + ",?"; args.add(Datesaldo);
                                Query = Query + "," + SaldoRow.getAttribute("PRICE").replace(",", ".");
                                // getAttribute returns "" for an absent attribute, so a row
                                // without GOODSPLAN or GOODSFACT builds an invalid statement and
                                // is reported by the e3 toast.
                                Query = Query + "," + SaldoRow.getAttribute("GOODSPLAN").replace(",", ".");
                                Query = Query + "," + SaldoRow.getAttribute("GOODSFACT").replace(",", ".");
                                Query = Query + ")";
                                Query = Query + " ";
                                Var.db.execSQL(Query, args.toArray());
                            } catch (Exception e3) {
                                Toast.makeText(context, "Ошибка приема строки остатков", Toast.LENGTH_LONG).show();
                            }
                        }

                        // территории
                        NodeList TerRows = XmlNode.getElementsByTagName("TERROW");
                        // Territories use mark and sweep: all CODETER objects are marked inactive,
                        // the listed ones are inserted or reactivated, and the rest are deleted
                        // after the loop.
                        qdel = "Update Object set Active=0 where ClassID='CODETER' ";
                        Var.db.execSQL(qdel);
                        for (int i2 = 0; i2 < TerRows.getLength(); i2++) {
                            try {
                                Element SaldoRow = (Element) TerRows.item(i2);
                                if (!Var.dbHelper.ObjectExists(SaldoRow.getAttribute("ROWGUID"))) {
                                    ArrayList<Object> args = new ArrayList<>();
                                    String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Active) ";
                                    try {
                                        sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                        sqlgoods = sqlgoods + ",'CODETER'";
                                        sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("CODE"));
                                        sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("TITLE"));
                                        // New territories get Active=1 at insert time so the sweep
                                        // below does not remove them.
                                        sqlgoods = sqlgoods + ",1)";
                                        Var.db.execSQL(sqlgoods, args.toArray());
                                    } catch (Exception e2) {
                                        Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    ArrayList<Object> args = new ArrayList<>();
                                    // Existing territories are reactivated and their code and
                                    // title overwritten in one statement.
                                    String sqlgoods = "Update Object Set Active=1";
                                    try {
                                        sqlgoods = sqlgoods + ",Code=?"; args.add(SaldoRow.getAttribute("CODE"));
                                        sqlgoods = sqlgoods + ",Title=?"; args.add(SaldoRow.getAttribute("TITLE"));
                                        sqlgoods = sqlgoods + " Where Rowguid=?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                        Var.db.execSQL(sqlgoods, args.toArray());
                                    } catch (Exception e2) {
                                        Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e3) {
                                Toast.makeText(context, "Ошибка приема строки территорий", Toast.LENGTH_LONG).show();
                            }
                        }
                        // Territories not present in TERROW are deleted here; the ones inserted
                        // later from contragent TERID attributes come after this step and survive.
                        qdel = "Delete From Object where ClassID='CODETER' and Active=0 ";
                        Var.db.execSQL(qdel);

                        // покупатели
                        NodeList CntRows = XmlNode.getElementsByTagName("CntSaldo");
                        // Contragents are marked inactive and reactivated per row, but no sweep
                        // follows, so unlisted contragents stay in the table as inactive.
                        qdel = "Update Object set Active=0 where ClassID='CONTRAGENT' ";
                        Var.db.execSQL(qdel);
                        for (int i2 = 0; i2 < CntRows.getLength(); i2++) {
                            try {
                                Element SaldoRow = (Element) CntRows.item(i2);
                                if (!Var.dbHelper.ObjectExists(SaldoRow.getAttribute("ROWGUID"))) {
                                    if (!Var.dbHelper.ObjectExists("CONTRAGENT", SaldoRow.getAttribute("CODE"))) {
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Price_2) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                            sqlgoods = sqlgoods + ",'CONTRAGENT'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("CODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("TITLE"));
                                            // The DOLG value goes into Price_2, with the same
                                            // comma-to-dot swap as prices; an empty DOLG makes the
                                            // statement fail.
                                            sqlgoods = sqlgoods + "," + SaldoRow.getAttribute("DOLG").replace(",", ".");
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    ArrayList<Object> args = new ArrayList<>();
                                    String sqlgoods = "Update Object Set ";
                                    try {
                                        sqlgoods = sqlgoods + " Code=?"; args.add(SaldoRow.getAttribute("CODE"));
                                        sqlgoods = sqlgoods + ",Title=?"; args.add(SaldoRow.getAttribute("TITLE"));
                                        sqlgoods = sqlgoods + ",Price_2=" + SaldoRow.getAttribute("DOLG").replace(",", ".");
                                        sqlgoods = sqlgoods + " Where Rowguid=?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                        Var.db.execSQL(sqlgoods, args.toArray());
                                    } catch (Exception e2) {
                                        Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                    }
                                }
                                // A territory named by the contragent is created when missing,
                                // replacing a same-code territory, and linked through an RVL named
                                // TERID.
                                if (SaldoRow.hasAttribute("TERID")) {
                                    if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("TERID")))) {
                                        if (Var.dbHelper.ObjectExists("CODETER", SaldoRow.getAttribute("TERCODE"))) {
                                            String sqlMeasure = "Delete from Object where ClassID='CODETER' and Code=?";
                                            Var.db.execSQL(sqlMeasure, new Object[]{SaldoRow.getAttribute("TERCODE")});
                                        }
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("TERID")));
                                            sqlgoods = sqlgoods + ",'CODETER'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("TERCODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("TERTITLE"));
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    Var.dbHelper.SetRvl(SaldoRow.getAttribute("ROWGUID"), "TERID", SaldoRow.getAttribute("TERID"));
                                }
                                // Address and phone are stored only when the attribute is present,
                                // so an omitted attribute keeps the value stored earlier.
                                if (SaldoRow.hasAttribute("ADRESS"))
                                    Var.dbHelper.SetMvl(SaldoRow.getAttribute("ROWGUID"), "ADRESS", SaldoRow.getAttribute("ADRESS"));
                                if (SaldoRow.hasAttribute("TELEFON"))
                                    Var.dbHelper.SetMvl(SaldoRow.getAttribute("ROWGUID"), "TELEFON", SaldoRow.getAttribute("TELEFON"));
                                // Reactivation comes last, so a row whose earlier steps threw
                                // stays inactive.
                                Query = "Update Object set Active=1 where Rowguid=?";
                                Var.db.execSQL(Query, new Object[]{Var.StrToGuid(SaldoRow.getAttribute("ROWGUID"))});
                            } catch (Exception e3) {
                                Toast.makeText(context, "Ошибка приема строки остатков покупателей", Toast.LENGTH_LONG).show();
                            }
                        }

                        // график посещений
                        NodeList PlanRows = XmlNode.getElementsByTagName("PLANROW");
                        // Formatting today as yyyy-MM-dd and parsing it back gives today at
                        // midnight, which is the base for the cutoff below.
                        Date dateplan = new SimpleDateFormat("yyyy-MM-dd").parse(Var.CurDate("yyyy-MM-dd"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dateplan);
                        // удаляем график старше 60 дней
                        cal.add(Calendar.DAY_OF_YEAR, -60);
                        Date DateDelete = cal.getTime();
                        Var.db.execSQL("Delete from PlanT where pDate<='" + Var.DateToStr(DateDelete, "yyyy-MM-dd") + "'");
                        for (int i2 = 0; i2 < PlanRows.getLength(); i2++) {
                            try {
                                Element SaldoRow = (Element) PlanRows.item(i2);
                                String sqlgoods = "Select Rowguid from PlanT where CntID=? and pDate=?";
                                // A plan row is identified by contragent and date; an existing one
                                // gets its VAL replaced, otherwise a new row is inserted under the
                                // file's ROWGUID.
                                Cursor curPlan = Var.db.rawQuery(sqlgoods, new String[]{Var.StrToGuid(SaldoRow.getAttribute("CNTID")), SaldoRow.getAttribute("PDATE")});
                                curPlan.moveToFirst();
                                if (curPlan.getCount() > 0) {
                                    // VAL is put into the SQL text as it appears in the file, so
                                    // it must be a plain number.
                                    Var.db.execSQL("Update PlanT set Val=" + SaldoRow.getAttribute("VAL") + " where CntID=? and pDate=?", new Object[]{Var.StrToGuid(SaldoRow.getAttribute("CNTID")), SaldoRow.getAttribute("PDATE")});
                                } else {
                                    ArrayList<Object> args = new ArrayList<>();
                                    String InsQuery = "Insert into PlanT (Rowguid,CntID,pDate,Val,MolID) ";
                                    InsQuery = InsQuery + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                    InsQuery = InsQuery + ",?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("CNTID")));
                                    InsQuery = InsQuery + ",?"; args.add(SaldoRow.getAttribute("PDATE"));
                                    // MolID is set to an empty string for every imported plan row.
                                    InsQuery = InsQuery + "," + SaldoRow.getAttribute("VAL") + ",'')";
                                    Var.db.execSQL(InsQuery, args.toArray());
                                }
                            } catch (Exception e3) {
                                Toast.makeText(context, "Ошибка приема строки графика посещений", Toast.LENGTH_LONG).show();
                            }
                        }

                        // удаляем документы старше заданного числа дней от даты остатков
                        int daydelete = Var.dbHelper.GetIvl(Var.VarID(), "MOBILEDAYFORDELETE");
                        // A value of zero or less, including the 0 that parseInt gives for "0",
                        // keeps all documents.
                        if (daydelete > 0) {
                            // DATESALDO was stored from the file's DATE earlier in this branch and
                            // must be in yyyy-MM-dd form, or parse throws and the outer catch ends
                            // the import.
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(Var.dbHelper.GetMvl(Var.VarID(), "DATESALDO"));
                            cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.DAY_OF_YEAR, daydelete * -1);
                            DateDelete = cal.getTime();
                            // Example: with MOBILEDAYFORDELETE 30 and a balance date of day S,
                            // document headers dated S minus 30 or earlier are removed.
                            String sqlgoods = "Delete from DocHeader where DocDate<='" + Var.DateToStr(DateDelete, "yyyy-MM-dd") + "'";
                            Var.db.execSQL(sqlgoods);
                        }

                        // The file is deleted only after every section has run; a failure outside
                        // the per-row try blocks leaves it in Home.
                        new File(filename).delete();
                        // информационное сообщение об удачном импорте
                        Toast.makeText(context, "Получены файлы остатков для торгагента", Toast.LENGTH_LONG).show();
                    }
                    else if (F.equals("15")){
                        // Handles OBJECT rows with the same goods, measure, group and stock logic
                        // as the branch above, but nothing is cleared or deactivated first, so
                        // existing stock rows stay and new ones are added.
                        String Datesaldo = getNodeValue("DATE",XmlNode);
                        // Because StockGoods is not emptied here, a goods item already present
                        // gets a second stock row.
                        NodeList RowObject = XmlNode.getElementsByTagName("OBJECT");
                        String Query ="";
                        for (int i2=0;i2< RowObject.getLength();i2++) {
                            try {
                                Element SaldoRow = (Element) RowObject.item(i2);
                                if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")))) {
                                    if (!Var.dbHelper.ObjectExists("GOODS", SaldoRow.getAttribute("CODE"))) {
                                        // выполняем добавление
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Price_2) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                            sqlgoods = sqlgoods + ",'GOODS'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("CODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("TITLE"));
                                            sqlgoods = sqlgoods + "," + SaldoRow.getAttribute("PRICE").replace(",", ".") + "";
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // выполняем обновление кода, наименования и цены
                                    ArrayList<Object> args = new ArrayList<>();
                                    String sqlgoods = "Update Object set Code=?"; args.add(SaldoRow.getAttribute("CODE"));
                                    try {
                                        sqlgoods = sqlgoods + ",Title=?"; args.add(SaldoRow.getAttribute("TITLE"));
                                        sqlgoods = sqlgoods + ",Price_2=" + SaldoRow.getAttribute("PRICE").replace(",", ".");
                                        sqlgoods = sqlgoods + " where Rowguid=?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                        Var.db.execSQL(sqlgoods, args.toArray());
                                    } catch (Exception e2) {
                                        Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                    }

                                }
                                // признак запрета продажи
                                if (SaldoRow.hasAttribute("DISABLESALE")) {
                                    if (SaldoRow.getAttribute("DISABLESALE").equals("true")) {
                                        Var.dbHelper.SetLvl(SaldoRow.getAttribute("ROWGUID"), "DISABLESALE", true);
                                    } else
                                        Var.dbHelper.SetLvl(SaldoRow.getAttribute("ROWGUID"), "DISABLESALE", false);
                                }


                                if (SaldoRow.hasAttribute("MSRID")) {
                                    if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("MSRID")))) {
                                        if (Var.dbHelper.ObjectExists("MEASURE", SaldoRow.getAttribute("MSRCODE"))) {
                                            String sqlMeasure = "Delete from Object where ClassID='MEASURE' and Code=?";
                                            Var.db.execSQL(sqlMeasure, new Object[]{SaldoRow.getAttribute("MSRCODE")});
                                        }
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("MSRID")));
                                            sqlgoods = sqlgoods + ",'MEASURE'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("MSRCODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("MSRTITLE"));
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                            if (SaldoRow.hasAttribute("MSRRATE"))
                                                Var.dbHelper.SetIvl(SaldoRow.getAttribute("MSRID"), "VOLUME", Integer.valueOf(SaldoRow.getAttribute("MSRRATE")));

                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    Var.dbHelper.SetRvl(SaldoRow.getAttribute("ROWGUID"),"MEASURE",SaldoRow.getAttribute("MSRID"));
                                }
                                if (SaldoRow.hasAttribute("GROUPID")) {

                                    if (!Var.dbHelper.ObjectExists(Var.StrToGuid(SaldoRow.getAttribute("GROUPID")))) {
                                        if (Var.dbHelper.ObjectExists("GROUPGOODS", SaldoRow.getAttribute("GROUPCODE"))) {
                                            String sqlMeasure = "Delete from Object where ClassID='GROUPGOODS' and Code=?";
                                            Var.db.execSQL(sqlMeasure, new Object[]{SaldoRow.getAttribute("GROUPCODE")});
                                        }
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("GROUPID")));
                                            sqlgoods = sqlgoods + ",'GROUPGOODS'";
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("GROUPCODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(SaldoRow.getAttribute("GROUPTITLE"));
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());

                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    Var.dbHelper.SetGroup(SaldoRow.getAttribute("ROWGUID"), SaldoRow.getAttribute("GROUPID"));
                                }
                                Query = "Update Object set Active=1 where Rowguid=?";
                                Var.db.execSQL(Query, new Object[]{Var.StrToGuid(SaldoRow.getAttribute("ROWGUID"))});
                                ArrayList<Object> args = new ArrayList<>();
                                Query = "";
                                Query = Query + "Insert into StockGoods (GoodsID,GoodsCode,GoodsTitle ";
                                Query = Query + ",MsrTitle,GroupTitle,DocDate,Price,San,Sales) ";
                                Query = Query + "values(?"; args.add(Var.StrToGuid(SaldoRow.getAttribute("ROWGUID")));
                                Query = Query + ",?"; args.add(SaldoRow.getAttribute("CODE"));
                                Query = Query + ",?"; args.add(SaldoRow.getAttribute("TITLE"));
                                if (SaldoRow.hasAttribute("MSRTITLE"))
                                    { Query = Query + ",?"; args.add(SaldoRow.getAttribute("MSRTITLE")); }
                                else Query = Query + ",''";
                                if (SaldoRow.hasAttribute("GROUPTITLE"))
                                    { Query = Query + ",?"; args.add(SaldoRow.getAttribute("GROUPTITLE")); }
                                else Query = Query + ",''";

                                Query = Query + ",?"; args.add(Datesaldo);
                                Query = Query + "," + SaldoRow.getAttribute("PRICE").replace(",", ".");
                                Query = Query + "," + SaldoRow.getAttribute("GOODSPLAN").replace(",", ".");
                                Query = Query + "," + SaldoRow.getAttribute("GOODSFACT").replace(",", ".");
                                Query = Query + ")";
                                Query = Query + " ";
                                Var.db.execSQL(Query, args.toArray());
                            } catch (Exception e3) {
                                Toast.makeText(context, "Ошибка приема строки остатков", Toast.LENGTH_LONG).show();
                            }
                        }

                        // This branch deletes its file without a toast.
                        new File(filename).delete();
                    }
                    else if (F.equals("20")){

                        // Shows the GOODS rows of the file in a non-cancelable dialog instead of
                        // writing to the database.
                        List<Map<String, String>> dataG = new ArrayList<Map<String, String>>();
                        // The inner listener needs a final copy of the path to delete the file
                        // when the dialog closes.
                        final String afilename =filename;
                        LayoutInflater li = LayoutInflater.from(context);
                        View dlglist = li.inflate(R.layout.listview, null);
                        ListView mListG = (ListView) dlglist.findViewById(R.id.list);

                        NodeList GoodsRows = XmlNode.getElementsByTagName("GOODS");
                        for (int i2=0;i2<GoodsRows.getLength();i2++) {

                            Element Row = (Element) GoodsRows.item(i2);
                            Map<String, String> datanum = new HashMap<String, String>();

                            // The keys used here must match the from array below, which maps them
                            // to the row views.
                            datanum.put("title",Row.getAttribute("TITLE_GOODS"));
                            datanum.put("code",Row.getAttribute("CODE_GOODS"));
                            datanum.put("stock",Row.getAttribute("TITLE_STOCK"));
                            datanum.put("price",Row.getAttribute("PRICE"));
                            datanum.put("san",Row.getAttribute("SAN"));
                            dataG.add(datanum);
                        }
                        AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(context);
                        // setCancelable(false) leaves the exit button as the only way to close, so
                        // the file is deleted when the dialog is dismissed.
                        dlgbuilder.setTitle("Товары по запросу")
                                .setCancelable(false);
                        dlgbuilder.setView(dlglist);

                        // The file stays in Home until this button is pressed; another run of
                        // XmltoBase before that shows the same dialog again.
                        dlgbuilder.setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // удаляем ненужный теперь файл
                                new File(afilename).delete();
                                dialog.cancel();
                            }
                        });

                        // from and to are paired by position: title to c_title, code to c_code,
                        // stock to c_stock, price to c_price, san to c_san.
                        String[] from = { "title","code","stock","price","san"};
                        int[] to = { R.id.c_title,R.id.c_code,R.id.c_stock,R.id.c_price,R.id.c_san};
                        final SimpleAdapter ADS;
                        ADS = new SimpleAdapter(context,dataG,R.layout.dlg_goodsquery,from,to);
                        mListG.setAdapter(ADS);
                        // show() does not block, so the loop carries on with the next file while
                        // the dialog is on screen.
                        dlgbuilder.create().show();

                    }
                    // Остатки товаров по складам
                    else if (F.equals("32")) {
                        // Updates stock per warehouse: each SALDOROW creates the goods item if
                        // neither its id nor its code is known, then inserts or updates the
                        // StockGoods row for that goods and stock pair.
                        NodeList CodeRows = XmlNode.getElementsByTagName("SALDOROW");
                        String QUpdate ="";
                        String QIsert ="";

                        for (int i2 = 0; i2 < CodeRows.getLength(); i2++) {
                            try {
                                Element Row = (Element) CodeRows.item(i2);

                                // The goods lookup and insert use GOODSID as it appears in the
                                // file, without the StrToGuid conversion used for the StockGoods
                                // key below.
                                if (!Var.dbHelper.ObjectExists(Row.getAttribute("GOODSID"))) {
                                    if (!Var.dbHelper.ObjectExists("GOODS",Row.getAttribute("GOODSCODE"))) {
                                        ArrayList<Object> args = new ArrayList<>();
                                        String sqlgoods = "Insert into Object (Rowguid,ClassID,Code,Title,Price_2) ";
                                        try {
                                            sqlgoods = sqlgoods + "values(?"; args.add(Row.getAttribute("GOODSID"));
                                            sqlgoods = sqlgoods + ",'GOODS'";
                                            sqlgoods = sqlgoods + ",?"; args.add(Row.getAttribute("GOODSCODE"));
                                            sqlgoods = sqlgoods + ",?"; args.add(Row.getAttribute("GOODSTITLE"));
                                            sqlgoods = sqlgoods + "," + Row.getAttribute("PRICE").replace(",", ".");
                                            sqlgoods = sqlgoods + ")";
                                            Var.db.execSQL(sqlgoods, args.toArray());
                                        } catch (Exception e2) {
                                            Toast.makeText(context, sqlgoods, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                // StockGoods rows are keyed by goods plus stock, so the same goods
                                // held in two warehouses keeps two separate rows.
                                Cursor curSaldo =Var.db.rawQuery("Select * from StockGoods where GoodsID=? and StockID=?",new String[]{Var.StrToGuid(Row.getAttribute("GOODSID")),Var.StrToGuid(Row.getAttribute("STOCKID"))});
                                curSaldo.moveToFirst();
                                if (curSaldo.getCount()==0) {
                                    ArrayList<Object> args = new ArrayList<>();
                                    QIsert = "";
                                    QIsert = QIsert + "Insert into StockGoods (StockID,StockCode,StockTitle,GoodsID,GoodsCode,GoodsTitle ";
                                    QIsert = QIsert + ",BarCode,Model,MsrTitle,GroupTitle,DocDate,Price,San) ";
                                    QIsert = QIsert + " values(?"; args.add(Var.StrToGuid(Row.getAttribute("STOCKID")));
                                    QIsert = QIsert + ",?"; args.add(Row.getAttribute("STOCKCODE"));
                                    QIsert = QIsert + ",?"; args.add(Row.getAttribute("STOCKTITLE"));
                                    QIsert = QIsert + ",?"; args.add(Var.StrToGuid(Row.getAttribute("GOODSID")));
                                    QIsert = QIsert + ",?"; args.add(Row.getAttribute("GOODSCODE"));
                                    QIsert = QIsert + ",?"; args.add(Row.getAttribute("GOODSTITLE"));
                                    // BARCODE, MODEL, MSRTITLE and GROUPTITLE are optional and
                                    // become empty strings when missing.
                                    if (Row.hasAttribute("BARCODE"))
                                        { QIsert = QIsert + ",?"; args.add(Row.getAttribute("BARCODE")); }
                                    else QIsert = QIsert + ",''";

                                    if (Row.hasAttribute("MODEL"))
                                        { QIsert = QIsert + ",?"; args.add(Row.getAttribute("MODEL")); }
                                    else QIsert = QIsert + ",''";

                                    if (Row.hasAttribute("MSRTITLE"))
                                        { QIsert = QIsert + ",?"; args.add(Row.getAttribute("MSRTITLE")); }
                                    else QIsert = QIsert + ",''";

                                    if (Row.hasAttribute("GROUPTITLE")) { QIsert = QIsert + ",?"; args.add(Row.getAttribute("GROUPTITLE")); }
                                    else QIsert = QIsert + ",''";
                                    QIsert = QIsert + ",?"; args.add(Row.getAttribute("DOCDATE"));
                                    QIsert = QIsert + "," + Row.getAttribute("PRICE").replace(",", ".");
                                    // SAN goes into San with the comma-to-dot swap; "3,5" becomes
                                    // 3.5.
                                    QIsert = QIsert + "," + Row.getAttribute("SAN").replace(",", ".");

                                    QIsert = QIsert + ")";
                                    QIsert = QIsert + " ";
                                    Var.db.execSQL(QIsert, args.toArray());
                                }else{
                                    ArrayList<Object> args = new ArrayList<>();
                                    QUpdate = "";
                                    // An existing row only gets a new date, price and quantity;
                                    // its titles, barcode and model keep their old values.
                                    QUpdate = QUpdate + "Update StockGoods Set";
                                    QUpdate = QUpdate + " DocDate=?"; args.add(Row.getAttribute("DOCDATE"));
                                    QUpdate = QUpdate + ",Price=" + Row.getAttribute("PRICE").replace(",", ".");
                                    QUpdate = QUpdate + ",San=" + Row.getAttribute("SAN").replace(",", ".");
                                    QUpdate = QUpdate + " where StockID=?"; args.add(Var.StrToGuid(Row.getAttribute("STOCKID")));
                                    QUpdate = QUpdate + " and GoodsID=?"; args.add(Var.StrToGuid(Row.getAttribute("GOODSID")));
                                    Var.db.execSQL(QUpdate, args.toArray());
                                }
                            }catch (Exception e){
                                // A failed row is reported and skipped, and the loop goes on.
                                Toast.makeText(context, "Ошибка према строки остатков", Toast.LENGTH_LONG).show();
                            }
                        }

                        // The file is deleted after all rows, whether or not some of them failed.
                        new File(filename).delete();
                        // информационное сообщение об удачном импорте
                        Toast.makeText(context, "Получены остатки товаров", Toast.LENGTH_LONG).show();
                    }
                    else if (F.equals("33")) {
                        // удаляем файл
                        new File(filename).delete();
                        // This type needs no database work; the file is removed and the same toast
                        // as above is shown.
                        Toast.makeText(context, "Получены остатки товаров", Toast.LENGTH_LONG).show();
                    } else {
                        // удаляем файл с неизвестным типом
                        new File(filename).delete();
                    }
                }
                else if (f.isFile()&Var.GetExtension(f.getPath()).equals("jpg")||f.isFile()&Var.GetExtension(f.getPath()).equals("png")){
                    // When pictures are kept as files, the image is moved to the Pictures folder
                    // under the same name and no database row is written.
                    if (Var.PictureFromFile()){
                        File foutput = new File(Var.GetMainPath()+"/Pictures/"+f.getName());
                        f.renameTo(foutput);
                    }else {
                        // картинка товара: код товара берется из имени файла после GOODS_
                        String filename = f.getPath().toString();
                        // The goods code is the text after the last "GOODS_" (6 characters) up to
                        // the last dot, so "GOODS_1234.jpg" gives "1234".
                        String CodeGoods = filename.substring(filename.lastIndexOf("GOODS_")+6);
                        int lpos = CodeGoods.lastIndexOf(".");
                        CodeGoods = CodeGoods.substring(0, lpos);
                        // Only pictures whose code matches an existing GOODS object are stored;
                        // others are just deleted.
                        if (Var.dbHelper.ObjectExists("GOODS",CodeGoods)) {
                            String GoodsID = Var.dbHelper.ObjectID("GOODS", CodeGoods);
                            // The decoded image is re-encoded as JPEG at quality 100, so a png is
                            // stored in JPEG form.
                            Bitmap bmp = BitmapFactory.decodeFile(filename);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] img = bos.toByteArray();

                            // Earlier pictures of the goods item are deleted first, so each item
                            // keeps a single picture row named "main".
                            String QDel = "Delete from VarPic where MasterID='" + GoodsID + "'";
                            Var.db.execSQL(QDel);

                            ContentValues cv = new ContentValues();
                            // подготовим данные для вставки в виде пар: наименование столбца - значение
                            cv.put("MasterID", GoodsID);
                            cv.put("FieldName", "main");
                            cv.put("Pic", img);
                            // ContentValues and insert bind the byte array directly, which
                            // string-built SQL could not do for binary data.
                            Var.db.insert("VarPic", null, cv);
                        }
                        File file = new File(filename);

                        // The source file is deleted whether or not a matching goods item was
                        // found.
                        file.delete();
                    }
                }

            }


        } catch (Exception e) {
            // Any failure, checked or not, leaves the loop as an unchecked exception; files
            // already handled stay deleted and database changes already made are kept.
            throw new RuntimeException(e);
        }


    }

    /**
     * Builds a request with only the common envelope and FILETYPE 13, the same code XmltoBase
     * handles on the way back in.
     */
    public static String QueryToForSaldo() {
        try {
            // обьект для создания экземпляров классов парсеров
            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder DB = DBF.newDocumentBuilder();
            // создаем пoстой xml документ
            Document XmlDoc = DB.newDocument();
            // создаем корневой узел
            Element XmlNode = XmlDoc.createElement("Mars");
            // добавляем его в документ
            XmlDoc.appendChild(XmlNode);
            // добавляем первый дочерний тег c текстом
            Element nodeFileID = XmlDoc.createElement("FILEID");
            XmlNode.appendChild(nodeFileID);
            String dFiledID = UUID.randomUUID().toString();
            // FILEID is a fresh UUID passed through Var.GuidToStr, so every request gets its own
            // id.
            dFiledID = Var.GuidToStr(dFiledID);
            Node UuidtextTitle = XmlDoc.createTextNode(dFiledID);
            nodeFileID.appendChild(UuidtextTitle);

            Element FileType = XmlDoc.createElement("FILETYPE");
            XmlNode.appendChild(FileType);
            Node textFileType = XmlDoc.createTextNode("13");
            FileType.appendChild(textFileType);


            Element nodeSender = XmlDoc.createElement("SENDER");
            XmlNode.appendChild(nodeSender);

            // SENDER and RECEIVER come from the BASENAME and SERVERBASE settings read with an
            // empty owner id, not the Var.VarID() owner used for the agent's settings.
            Node textSender = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","BASENAME"));
            nodeSender.appendChild(textSender);

            Element nodeReceiver = XmlDoc.createElement("RECEIVER");
            XmlNode.appendChild(nodeReceiver);
            Node textReceiver = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","SERVERBASE"));
            nodeReceiver.appendChild(textReceiver);

            Element DateQuery = XmlDoc.createElement("DATE");
            XmlNode.appendChild(DateQuery);
            // The envelope DATE uses dd-MM-yyyy, while imported dates are expected in yyyy-MM-dd.
            Node textDateQuery = XmlDoc.createTextNode(Var.CurDate("dd-MM-yyyy"));
            DateQuery.appendChild(textDateQuery);




            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();

            // Indented output with an explicit XML 1.0 declaration and UTF-8 encoding; every
            // builder in this class uses the same settings.
            Properties outFormat = new Properties(); // создаем обьект форматирования
            outFormat.setProperty(OutputKeys.INDENT, "yes" );
            outFormat.setProperty( OutputKeys.METHOD, "xml" );
            outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );

            outFormat.setProperty( OutputKeys.VERSION, "1.0" );
            outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
            transFormer.setOutputProperties(outFormat); // устанавливаем форматирование
            // Only the root element is serialized; the declaration still comes from the output
            // properties above.
            DOMSource domSource = new DOMSource(XmlDoc.getDocumentElement()); // создаем обьект для записи в поток
            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transFormer.transform(domSource, result);
            // The ByteArrayOutputStream is turned into a String for the caller to save or send.
            String xmlString = output.toString();
            return xmlString.toString();
        }catch (Exception e) {
            // Parser, transformer and database errors all turn into an unchecked exception for the
            // caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same envelope as the balance request but with FILETYPE 16 and no extra elements.
     */
    public static String QueryForPhoto(){


        try {
            // обьект для создания экземпляров классов парсеров
            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder DB = DBF.newDocumentBuilder();
            // создаем пoстой xml документ
            Document XmlDoc = DB.newDocument();
            // создаем корневой узел
            Element XmlNode = XmlDoc.createElement("Mars");
            // добавляем его в документ
            XmlDoc.appendChild(XmlNode);
            // добавляем первый дочерний тег c текстом
            Element nodeFileID = XmlDoc.createElement("FILEID");
            XmlNode.appendChild(nodeFileID);
            String dFiledID = UUID.randomUUID().toString();
            dFiledID = Var.GuidToStr(dFiledID);
            Node UuidtextTitle = XmlDoc.createTextNode(dFiledID);
            nodeFileID.appendChild(UuidtextTitle);

            Element FileType = XmlDoc.createElement("FILETYPE");
            XmlNode.appendChild(FileType);
            // The FILETYPE text is the only difference from QueryToForSaldo.
            Node textFileType = XmlDoc.createTextNode("16");
            FileType.appendChild(textFileType);


            Element nodeSender = XmlDoc.createElement("SENDER");
            XmlNode.appendChild(nodeSender);

            Node textSender = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","BASENAME"));
            nodeSender.appendChild(textSender);

            Element nodeReceiver = XmlDoc.createElement("RECEIVER");
            XmlNode.appendChild(nodeReceiver);
            Node textReceiver = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","SERVERBASE"));
            nodeReceiver.appendChild(textReceiver);

            Element DateQuery = XmlDoc.createElement("DATE");
            XmlNode.appendChild(DateQuery);
            Node textDateQuery = XmlDoc.createTextNode(Var.CurDate("dd-MM-yyyy"));
            DateQuery.appendChild(textDateQuery);




            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();

            Properties outFormat = new Properties(); // создаем обьект форматирования
            outFormat.setProperty(OutputKeys.INDENT, "yes" );
            outFormat.setProperty( OutputKeys.METHOD, "xml" );
            outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );

            outFormat.setProperty( OutputKeys.VERSION, "1.0" );
            outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
            transFormer.setOutputProperties(outFormat); // устанавливаем форматирование
            DOMSource domSource = new DOMSource(XmlDoc.getDocumentElement()); // создаем обьект для записи в поток
            // сохраняем xml в строку
            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transFormer.transform(domSource, result);
            String xmlString = output.toString();
            return xmlString.toString();
        }catch (Exception e) {
            // Errors are rethrown unchecked in the same way as the other builders.
            throw new RuntimeException(e);
        }

    }

    /**
     * Same envelope with FILETYPE 17, plus a DOMAINNAME element carrying the caller's text.
     */
    public static String QueryForDomain(String DomainName){


        try {
            // обьект для создания экземпляров классов парсеров
            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder DB = DBF.newDocumentBuilder();
            // создаем пoстой xml документ
            Document XmlDoc = DB.newDocument();
            // создаем корневой узел
            Element XmlNode = XmlDoc.createElement("Mars");
            // добавляем его в документ
            XmlDoc.appendChild(XmlNode);
            // добавляем первый дочерний тег c текстом
            Element nodeFileID = XmlDoc.createElement("FILEID");
            XmlNode.appendChild(nodeFileID);
            String dFiledID = UUID.randomUUID().toString();
            dFiledID = Var.GuidToStr(dFiledID);
            Node UuidtextTitle = XmlDoc.createTextNode(dFiledID);
            nodeFileID.appendChild(UuidtextTitle);

            Element FileType = XmlDoc.createElement("FILETYPE");
            XmlNode.appendChild(FileType);
            Node textFileType = XmlDoc.createTextNode("17");
            FileType.appendChild(textFileType);


            Element nodeSender = XmlDoc.createElement("SENDER");
            XmlNode.appendChild(nodeSender);

            Node textSender = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","BASENAME"));
            nodeSender.appendChild(textSender);

            // DOMAINNAME goes between SENDER and RECEIVER; a receiver reading by tag name does not
            // depend on this order.
            Element nodeDomainName = XmlDoc.createElement("DOMAINNAME");
            XmlNode.appendChild(nodeDomainName);

            // createTextNode escapes markup characters on output, so any DomainName text is
            // written as data.
            Node textDomainName = XmlDoc.createTextNode(DomainName);
            nodeDomainName.appendChild(textDomainName);

            Element nodeReceiver = XmlDoc.createElement("RECEIVER");
            XmlNode.appendChild(nodeReceiver);
            Node textReceiver = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","SERVERBASE"));
            nodeReceiver.appendChild(textReceiver);

            Element DateQuery = XmlDoc.createElement("DATE");
            XmlNode.appendChild(DateQuery);
            Node textDateQuery = XmlDoc.createTextNode(Var.CurDate("dd-MM-yyyy"));
            DateQuery.appendChild(textDateQuery);




            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();

            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes" );
            outFormat.setProperty( OutputKeys.METHOD, "xml" );
            outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );

            outFormat.setProperty( OutputKeys.VERSION, "1.0" );
            outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
            transFormer.setOutputProperties(outFormat);
            DOMSource domSource = new DOMSource(XmlDoc.getDocumentElement());
            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transFormer.transform(domSource, result);
            String xmlString = output.toString();
            return xmlString.toString();
        }catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Exports one document as FILETYPE 2: envelope, DOMAIN with the referenced objects and
     * variables, DOCHEADER with one DOCROW, and DOCACTION with one ACTIONROW per line; typedoc is
     * not read, the type comes from the header.
     */
    public static String WriteDoctoXml(int typedoc,final String docid){

        try {
            // обьект для создания экземпляров классов парсеров
            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder DB = DBF.newDocumentBuilder();
            // создаем пoстой xml документ
            Document XmlDoc = DB.newDocument();
            // создаем корневой узел
            Element XmlNode = XmlDoc.createElement("Mars");
            // добавляем его в документ
            XmlDoc.appendChild(XmlNode);
            // добавляем первый дочерний тег c текстом
            Element nodeFileID = XmlDoc.createElement("FILEID");
            XmlNode.appendChild(nodeFileID);
            String dFiledID = UUID.randomUUID().toString();
            dFiledID = Var.GuidToStr(dFiledID);
            Node UuidtextTitle = XmlDoc.createTextNode(dFiledID);
            nodeFileID.appendChild(UuidtextTitle);

            Element FileType = XmlDoc.createElement("FILETYPE");
            XmlNode.appendChild(FileType);
            Node textFileType = XmlDoc.createTextNode("2");
            FileType.appendChild(textFileType);


            Element nodeSender = XmlDoc.createElement("SENDER");
            XmlNode.appendChild(nodeSender);

            Cursor curG;
            Node textSender = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","BASENAME"));
            nodeSender.appendChild(textSender);

            Element nodeReceiver = XmlDoc.createElement("RECEIVER");
            XmlNode.appendChild(nodeReceiver);

            // docid is used in the stored form both here and in the DocAction query; it is
            // converted only for the DOCID element.
            Cursor curHead = Var.db.rawQuery("Select * from DocHeader where Rowguid='"+docid+"'",null);
            curHead.moveToFirst();

            Node textReceiver = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","SERVERBASE"));
            nodeReceiver.appendChild(textReceiver);

            Element DateQuery = XmlDoc.createElement("DATE");
            XmlNode.appendChild(DateQuery);
            Node textDateQuery = XmlDoc.createTextNode(Var.CurDate("dd-MM-yyyy"));
            DateQuery.appendChild(textDateQuery);

            Element DocIdNode = XmlDoc.createElement("DOCID");
            XmlNode.appendChild(DocIdNode);
            Node textDocIdNode= XmlDoc.createTextNode(Var.GuidToStr(docid));
            DocIdNode.appendChild(textDocIdNode);

            Element VDCIDNode = XmlDoc.createElement("VDCID");
            XmlNode.appendChild(VDCIDNode);
            // The header is read here before the count check below, so docid must exist in
            // DocHeader or this getString throws and the call ends in a RuntimeException.
            Node textVDCIDNode= XmlDoc.createTextNode(Var.GuidToStr(curHead.getString(curHead.getColumnIndex("VDCID"))));
            VDCIDNode.appendChild(textVDCIDNode);

            Element TypeDocNode = XmlDoc.createElement("TYPEDOC");
            XmlNode.appendChild(TypeDocNode);
            Node textTypeDocNode= XmlDoc.createTextNode(curHead.getString(curHead.getColumnIndex("TypeDoc")));
            TypeDocNode.appendChild(textTypeDocNode);
            // подключенный домен
            Element DomainNode = XmlDoc.createElement("DOMAIN");
            XmlNode.appendChild(DomainNode);
            // The DOMAIN skeleton is created before any helper call, because AddItemToXml and the
            // other helpers append into its first ITEM, MVL, FVL and RVL elements.
            DomainNodeADD(XmlDoc,DomainNode);

            Element DocNode = XmlDoc.createElement("DOCUMENT");
            XmlNode.appendChild(DocNode);

            Element DocHeaderNode = XmlDoc.createElement("DOCHEADER");
            DocNode.appendChild(DocHeaderNode);

            if (curHead.getCount() > 0) {
                Element RowHead = XmlDoc.createElement("DOCROW");
                RowHead.setAttribute("ROWGUID",Var.GuidToStr(curHead.getString(curHead.getColumnIndex("Rowguid"))));
                RowHead.setAttribute("TYPEDOC",curHead.getString(curHead.getColumnIndex("TypeDoc")));
                // The warehouse object is added to DOMAIN/ITEM so the receiver gets its code and
                // title along with the id.
                AddItemToXml(XmlDoc,curHead.getString(curHead.getColumnIndex("VDCID")));
                RowHead.setAttribute("VDCID",Var.GuidToStr(curHead.getString(curHead.getColumnIndex("VDCID"))));
                RowHead.setAttribute("DOCDATE",Var.dateSql(curHead.getString(curHead.getColumnIndex("DocDate"))));
                // DATE_UP is the document date moved to the first day of its month by
                // StrDateToFirstDayStr, then formatted by Var.dateSql like DOCDATE.
                RowHead.setAttribute("DATE_UP",Var.dateSql(Var.StrDateToFirstDayStr(curHead.getString(curHead.getColumnIndex("DocDate")), "yyyy-MM-dd")));
                RowHead.setAttribute("DOCNUM",curHead.getString(curHead.getColumnIndex("DocNum")));
                RowHead.setAttribute("DOCSUM",curHead.getString(curHead.getColumnIndex("DocSum")));
                // Agent details are written only when AgentID is set: the object row, then address
                // and phone as MVL rows and the territory link as an RVL row.
                if (curHead.getString(curHead.getColumnIndex("AgentID"))!=null) {
                    // загружаем данные об контрагенте
                    AddItemToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("AgentID")));
                    // добавляем реквизиты
                    RowHead.setAttribute("AGENTID", Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))));
                    MvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))), "ADRESS", Var.dbHelper.GetMvl(curHead.getString(curHead.getColumnIndex("AgentID")),"ADRESS"));
                    MvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))), "TELEFON", Var.dbHelper.GetMvl(curHead.getString(curHead.getColumnIndex("AgentID")),"TELEFON"));
                    // An agent without a territory gets no TERID row, because RvlToXml skips empty
                    // and "{}" values.
                    RvlToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("AgentID")), "TERID", Var.GuidToStr(Var.dbHelper.GetRvl(curHead.getString(curHead.getColumnIndex("AgentID")),"TERID")));
                }
                // MOLID starts as the agent id from settings and is replaced below when the header
                // has its own MolID.
                RowHead.setAttribute("MOLID",Var.GuidToStr(Var.dbHelper.GetRvl(Var.VarID(),"TORGAGENTID")));

                // The document's coordinates and location time go out as FVL and MVL rows keyed by
                // the document Rowguid.
                FvlToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("Rowguid")), "LAT", Var.dbHelper.GetFvl(curHead.getString(curHead.getColumnIndex("Rowguid")),"LAT"));
                FvlToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("Rowguid")), "LNG", Var.dbHelper.GetFvl(curHead.getString(curHead.getColumnIndex("Rowguid")),"LNG"));
                MvlToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("Rowguid")),"DATELOCATION", Var.dbHelper.GetMvl(curHead.getString(curHead.getColumnIndex("Rowguid")),"DATELOCATION"));

                if (curHead.getString(curHead.getColumnIndex("ContragentID"))!=null) {
                    AddItemToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("ContragentID"))));
                    RowHead.setAttribute("CONTRAGENTID",Var.GuidToStr(curHead.getString(curHead.getColumnIndex("ContragentID"))));
                }
                if (curHead.getString(curHead.getColumnIndex("MolID"))!=null) {
                    AddItemToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("MolID"))));
                    RowHead.setAttribute("MOLID",Var.GuidToStr(curHead.getString(curHead.getColumnIndex("MolID"))));
                }
                // NullToStr is applied to BaseName only, so the other attribute values are set
                // directly from the cursor.
                RowHead.setAttribute("BASENAME", Var.NullToStr(curHead.getString(curHead.getColumnIndex("BaseName"))));
                RowHead.setAttribute("SUM_S", curHead.getString(curHead.getColumnIndex("Sum_S")));
                RowHead.setAttribute("TYPEPAY", curHead.getString(curHead.getColumnIndex("TypePay")));
                DocHeaderNode.appendChild(RowHead);

                // Only the type "60" adds a COMMENT MVL row built from the document number.
                if (curHead.getString(curHead.getColumnIndex("TypeDoc")).equals("60")){
                    // для заказа добавляем комментарий с номером
                    MvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("Rowguid"))),"COMMENT","№ заказa "+curHead.getString(curHead.getColumnIndex("DocNum")));

                }

            }
            // The header cursor is closed before the action cursor is opened.
            curHead.close();
            Element DocActionNode = XmlDoc.createElement("DOCACTION");
            DocNode.appendChild(DocActionNode);
            // Every DocAction row of the document becomes an ACTIONROW, in the order the query
            // returns them.
            curG = Var.db.rawQuery("Select * from DocAction where DocID='"+docid+"'",null);
            curG.moveToFirst();
            while (!curG.isAfterLast()) {
                Element RowActionNode = XmlDoc.createElement("ACTIONROW");
                RowActionNode.setAttribute("ROWGUID",Var.GuidToStr(curG.getString(curG.getColumnIndex("Rowguid"))));
                RowActionNode.setAttribute("MASTERID",Var.GuidToStr(curG.getString(curG.getColumnIndex("DocID"))));
                RowActionNode.setAttribute("ORD",curG.getString(curG.getColumnIndex("Ord")));

                // Lines without a goods item leave out COR_2_ID entirely instead of writing an
                // empty value.
                if (curG.getString(curG.getColumnIndex("GoodsID"))!=null) {
                    RowActionNode.setAttribute("COR_2_ID",Var.GuidToStr(curG.getString(curG.getColumnIndex("GoodsID"))));
                }
                // The local column names differ from the exported ones: San goes out as
                // COUNTACTION and Pul as SUMACTION.
                RowActionNode.setAttribute("COUNTACTION",curG.getString(curG.getColumnIndex("San")));
                RowActionNode.setAttribute("SAN_1",curG.getString(curG.getColumnIndex("San_1")));
                RowActionNode.setAttribute("SAN_2",curG.getString(curG.getColumnIndex("San_2")));
                RowActionNode.setAttribute("PRICE",curG.getString(curG.getColumnIndex("Price")));
                RowActionNode.setAttribute("PRC",curG.getString(curG.getColumnIndex("Prc")));
                RowActionNode.setAttribute("SUMACTION",curG.getString(curG.getColumnIndex("Pul")));

                DocActionNode.appendChild(RowActionNode);
                curG.moveToNext();
            }


            // Serialization uses the same output settings as the request builders.
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();


            // создаем обьект форматирования
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes" );
            outFormat.setProperty( OutputKeys.METHOD, "xml" );
            outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );

            outFormat.setProperty( OutputKeys.VERSION, "1.0" );
            outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
            // устанавливаем форматирование
            transFormer.setOutputProperties(outFormat);
            // создаем обьект для записи в поток
            DOMSource domSource = new DOMSource(XmlDoc.getDocumentElement());

            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transFormer.transform(domSource, result);
            String xmlString = output.toString();


            return xmlString.toString();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Exports every selected document from datav into one FILETYPE 2 file, sharing one DOMAIN, one
     * DOCHEADER and one DOCACTION, and marks each exported document with EXPORTED=true.
     */
    public static String WriteDocstoXml(final String TypeDoc,  List<Map<String, String>> datav){
        try {

            // k is the last index; for an empty list it is -1, the loop below does not run, and
            // the result holds only the envelope and empty containers.
            int k = datav.size() - 1;


            // обьект для создания экземпляров классов парсеров
            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder DB = DBF.newDocumentBuilder();
            // создаем пoстой xml документ
            Document XmlDoc = DB.newDocument();
            // создаем корневой узел
            Element XmlNode = XmlDoc.createElement("Mars");
            // добавляем его в документ
            XmlDoc.appendChild(XmlNode);
            // добавляем первый дочерний тег c текстом
            Element nodeFileID = XmlDoc.createElement("FILEID");
            XmlNode.appendChild(nodeFileID);
            String dFiledID = UUID.randomUUID().toString();
            dFiledID = Var.GuidToStr(dFiledID);
            Node UuidtextTitle = XmlDoc.createTextNode(dFiledID);
            nodeFileID.appendChild(UuidtextTitle);

            Element FileType = XmlDoc.createElement("FILETYPE");
            XmlNode.appendChild(FileType);
            Node textFileType = XmlDoc.createTextNode("2");
            FileType.appendChild(textFileType);


            Element nodeSender = XmlDoc.createElement("SENDER");
            XmlNode.appendChild(nodeSender);

            Cursor curG;
            Node textSender = XmlDoc.createTextNode(Var.dbHelper.GetMvl("", "BASENAME"));
            nodeSender.appendChild(textSender);

            Element nodeReceiver = XmlDoc.createElement("RECEIVER");
            XmlNode.appendChild(nodeReceiver);

            Cursor curHead;
            Node textReceiver = XmlDoc.createTextNode(Var.dbHelper.GetMvl("", "SERVERBASE"));
            nodeReceiver.appendChild(textReceiver);

            Element DateQuery = XmlDoc.createElement("DATE");
            XmlNode.appendChild(DateQuery);
            Node textDateQuery = XmlDoc.createTextNode(Var.CurDate("dd-MM-yyyy"));
            DateQuery.appendChild(textDateQuery);

            Element VDCIDNode = XmlDoc.createElement("VDCID");
            XmlNode.appendChild(VDCIDNode);
            // VDCID in the envelope comes from the agent settings, not from any document header,
            // so all documents in the file share it.
            Node textVDCIDNode = XmlDoc.createTextNode(Var.GuidToStr(Var.dbHelper.GetRvl(Var.VarID(),"VDCID")));
            VDCIDNode.appendChild(textVDCIDNode);

            Element TypeDocNode = XmlDoc.createElement("TYPEDOC");
            XmlNode.appendChild(TypeDocNode);
            Node textTypeDocNode = XmlDoc.createTextNode(TypeDoc);
            TypeDocNode.appendChild(textTypeDocNode);

            Element DomainNode = XmlDoc.createElement("DOMAIN");
            XmlNode.appendChild(DomainNode);
            DomainNodeADD(XmlDoc, DomainNode);

            Element DocNode = XmlDoc.createElement("DOCUMENT");
            XmlNode.appendChild(DocNode);

            Element DocHeaderNode = XmlDoc.createElement("DOCHEADER");
            DocNode.appendChild(DocHeaderNode);

            Element DocActionNode = XmlDoc.createElement("DOCACTION");
            DocNode.appendChild(DocActionNode);

            String docid = "";
            // Each map must hold "selected"; a missing key gives null and the equals call throws,
            // ending the export.
            for (int i = 0; i <= k; i++) {
                Map<String, String> datanum = new HashMap<String, String>();

                // The entry is copied into a new map before reading, so datav is only read here.
                datanum.putAll(datav.get(i));

                if (datanum.get("selected").equals("1")) {
                    // The rowguid value is put into the SQL as given, so it must already be in the
                    // stored form of DocHeader.Rowguid.
                    docid = datanum.get("rowguid");

                    curHead = Var.db.rawQuery("Select * from DocHeader where Rowguid='" + docid + "'", null);
                    curHead.moveToFirst();
                    if (curHead.getCount() > 0) {
                        Element RowHead = XmlDoc.createElement("DOCROW");
                        RowHead.setAttribute("ROWGUID", Var.GuidToStr(curHead.getString(curHead.getColumnIndex("Rowguid"))));
                        RowHead.setAttribute("TYPEDOC", curHead.getString(curHead.getColumnIndex("TypeDoc")));

                        // Objects shared by several documents are written only once, because
                        // AddItemToXml checks the ROWGUID of ITEMROWs already present.
                        AddItemToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("VDCID")));
                        RowHead.setAttribute("VDCID", Var.GuidToStr(curHead.getString(curHead.getColumnIndex("VDCID"))));
                        RowHead.setAttribute("DOCDATE", Var.dateSql(curHead.getString(curHead.getColumnIndex("DocDate"))));

                        RowHead.setAttribute("DATE_UP", Var.dateSql(Var.StrDateToFirstDayStr(curHead.getString(curHead.getColumnIndex("DocDate")), "yyyy-MM-dd")));

                        RowHead.setAttribute("DOCNUM", curHead.getString(curHead.getColumnIndex("DocNum")));
                        RowHead.setAttribute("DOCSUM", curHead.getString(curHead.getColumnIndex("DocSum")));
                        if (curHead.getString(curHead.getColumnIndex("AgentID")) != null) {
                            // загружаем данные об контрагенте
                            AddItemToXml(XmlDoc, curHead.getString(curHead.getColumnIndex("AgentID")));
                            // добавляем реквизиты
                            RowHead.setAttribute("AGENTID", Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))));
                            // MvlToXml does not check for duplicates, so two documents with the
                            // same agent each add ADRESS and TELEFON rows for it.
                            MvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))), "ADRESS", Var.dbHelper.GetMvl(curHead.getString(curHead.getColumnIndex("AgentID")),"ADRESS"));
                            MvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))), "TELEFON", Var.dbHelper.GetMvl(curHead.getString(curHead.getColumnIndex("AgentID")),"TELEFON"));
                            RvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("AgentID"))), "TERID", Var.GuidToStr(Var.dbHelper.GetRvl(curHead.getString(curHead.getColumnIndex("AgentID")),"TERID")));
                        }
                        // As in WriteDoctoXml, the agent from settings is the default MOLID and
                        // the header's MolID replaces it.
                        RowHead.setAttribute("MOLID",Var.GuidToStr(Var.dbHelper.GetRvl(Var.VarID(),"TORGAGENTID")));
                        if (curHead.getString(curHead.getColumnIndex("ContragentID")) != null) {
                            AddItemToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("ContragentID"))));
                            RowHead.setAttribute("CONTRAGENTID", Var.GuidToStr(curHead.getString(curHead.getColumnIndex("ContragentID"))));
                        }
                        if (curHead.getString(curHead.getColumnIndex("MolID")) != null) {
                            AddItemToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("MolID"))));
                            RowHead.setAttribute("MOLID", Var.GuidToStr(curHead.getString(curHead.getColumnIndex("MolID"))));
                        }
                        RowHead.setAttribute("BASENAME", Var.NullToStr(curHead.getString(curHead.getColumnIndex("BaseName"))));
                        RowHead.setAttribute("SUM_S", curHead.getString(curHead.getColumnIndex("Sum_S")));
                        RowHead.setAttribute("TYPEPAY", curHead.getString(curHead.getColumnIndex("TypePay")));
                        // Headers are appended in datav order, so the file lists documents in the
                        // order they were shown.
                        DocHeaderNode.appendChild(RowHead);

                        if (curHead.getString(curHead.getColumnIndex("TypeDoc")).equals("60")) {
                            // для заказа добавляем комментарий с номером
                            MvlToXml(XmlDoc, Var.GuidToStr(curHead.getString(curHead.getColumnIndex("Rowguid"))), "COMMENT", "№ заказa " + curHead.getString(curHead.getColumnIndex("DocNum")));

                        }

                    }
                    // The cursor is closed even when the header was not found, and the actions are
                    // still read for that docid.
                    curHead.close();
                    // All lines go into the single shared DOCACTION; each ACTIONROW's MASTERID
                    // ties it back to its header.
                    curG = Var.db.rawQuery("Select * from DocAction where DocID='" + docid + "'", null);
                    curG.moveToFirst();
                    while (!curG.isAfterLast()) {
                        Element RowActionNode = XmlDoc.createElement("ACTIONROW");
                        RowActionNode.setAttribute("ROWGUID", Var.GuidToStr(curG.getString(curG.getColumnIndex("Rowguid"))));
                        RowActionNode.setAttribute("MASTERID", Var.GuidToStr(curG.getString(curG.getColumnIndex("DocID"))));
                        RowActionNode.setAttribute("ORD", curG.getString(curG.getColumnIndex("Ord")));
                        if (curG.getString(curG.getColumnIndex("GoodsID")) != null) {
                            RowActionNode.setAttribute("COR_2_ID", Var.GuidToStr(curG.getString(curG.getColumnIndex("GoodsID"))));
                        }
                        RowActionNode.setAttribute("COUNTACTION", curG.getString(curG.getColumnIndex("San")));
                        RowActionNode.setAttribute("SAN_1", curG.getString(curG.getColumnIndex("San_1")));
                        RowActionNode.setAttribute("SAN_2", curG.getString(curG.getColumnIndex("San_2")));
                        RowActionNode.setAttribute("PRICE", curG.getString(curG.getColumnIndex("Price")));
                        RowActionNode.setAttribute("PRC", curG.getString(curG.getColumnIndex("Prc")));
                        RowActionNode.setAttribute("SUMACTION", curG.getString(curG.getColumnIndex("Pul")));

                        DocActionNode.appendChild(RowActionNode);
                        curG.moveToNext();

                    }

                    // The EXPORTED flag is set as each document is added, before serialization; if
                    // the export later throws, the documents processed so far stay marked.
                    Var .dbHelper.SetLvl(docid,"EXPORTED",true);
                }
            }


            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();


            // создаем обьект форматирования
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
            // устанавливаем форматирование
            transFormer.setOutputProperties(outFormat);
            // создаем обьект для записи в поток
            DOMSource domSource = new DOMSource(XmlDoc.getDocumentElement());

            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transFormer.transform(domSource, result);
            String xmlString = output.toString();

            return xmlString.toString();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds a FILETYPE 35 report with the agent's id and title, the latitude and longitude of
     * imHere, and the current time.
     */
    public static String WriteLocationToXml(Location imHere){

        try {
            // обьект для создания экземпляров классов парсеров
            DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder DB = DBF.newDocumentBuilder();
            // создаем пoстой xml документ
            Document XmlDoc = DB.newDocument();
            // создаем корневой узел
            Element XmlNode = XmlDoc.createElement("Mars");
            // добавляем его в документ
            XmlDoc.appendChild(XmlNode);
            // добавляем первый дочерний тег c текстом
            Element nodeFileID = XmlDoc.createElement("FILEID");
            XmlNode.appendChild(nodeFileID);
            String dFiledID = UUID.randomUUID().toString();
            dFiledID = Var.GuidToStr(dFiledID);
            Node UuidtextTitle = XmlDoc.createTextNode(dFiledID);
            nodeFileID.appendChild(UuidtextTitle);

            Element FileType = XmlDoc.createElement("FILETYPE");
            XmlNode.appendChild(FileType);
            Node textFileType = XmlDoc.createTextNode("35");
            FileType.appendChild(textFileType);


            Element nodeSender = XmlDoc.createElement("SENDER");
            XmlNode.appendChild(nodeSender);

            Node textSender = XmlDoc.createTextNode(Var.dbHelper.GetMvl("","BASENAME"));
            nodeSender.appendChild(textSender);

            Element nodeReceiver = XmlDoc.createElement("RECEIVER");
            // RECEIVER is added empty; the variable is then reused for each following element.
            XmlNode.appendChild(nodeReceiver);
            nodeReceiver = XmlDoc.createElement("TORGAGENTID");
            XmlNode.appendChild(nodeReceiver);
            // The agent id is read from the agent settings and converted with Var.GuidToStr, like
            // other exported ids.
            nodeReceiver.appendChild(XmlDoc.createTextNode(Var.GuidToStr(Var.dbHelper.GetRvl(Var.VarID(),"TORGAGENTID"))));

            nodeReceiver = XmlDoc.createElement("TORGAGENTTITLE");
            XmlNode.appendChild(nodeReceiver);
            nodeReceiver.appendChild(XmlDoc.createTextNode(Var.dbHelper.GetMvl(Var.VarID(),"TORGAGENTTITLE")));

            nodeReceiver = XmlDoc.createElement("LAT");
            XmlNode.appendChild(nodeReceiver);
            // String.valueOf on the double keeps full precision and uses a dot as the decimal
            // separator whatever the locale.
            nodeReceiver.appendChild(XmlDoc.createTextNode(String.valueOf(imHere.getLatitude())));

            nodeReceiver = XmlDoc.createElement("LNG");
            XmlNode.appendChild(nodeReceiver);
            nodeReceiver.appendChild(XmlDoc.createTextNode(String.valueOf(imHere.getLongitude())));

            nodeReceiver = XmlDoc.createElement("DATE");
            XmlNode.appendChild(nodeReceiver);
            // Unlike the other builders' DATE, this one includes hours and minutes, in yyyy-MM-dd
            // HH:mm form.
            nodeReceiver.appendChild(XmlDoc.createTextNode(Var.CurDate("yyyy-MM-dd HH:mm")));




            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();

            Properties outFormat = new Properties(); // создаем обьект форматирования
            outFormat.setProperty(OutputKeys.INDENT, "yes" );
            outFormat.setProperty( OutputKeys.METHOD, "xml" );
            outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );

            outFormat.setProperty( OutputKeys.VERSION, "1.0" );
            outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
            transFormer.setOutputProperties(outFormat); // устанавливаем форматирование
            DOMSource domSource = new DOMSource(XmlDoc.getDocumentElement()); // создаем обьект для записи в поток
            // сохраняем xml в строку
            OutputStream output = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(output);
            transFormer.transform(domSource, result);
            String xmlString = output.toString();
            return xmlString.toString();
        }catch (Exception e) {
            // As in the other builders, any failure comes back as an unchecked exception and no
            // partial XML is returned.
            throw new RuntimeException(e);
        }


    }

    }
