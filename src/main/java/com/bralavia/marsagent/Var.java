/*
 * Holds process-wide static state and a set of stateless helpers for strings, numbers, dates,
 * files and list or dialog views. The shared state covers storage paths, Google sign-in and Drive
 * objects, a remote SQL connection helper, the local SQLite database, locations, login settings
 * and the current document and class selection. DomainImport is the only method here that uses
 * that state: it opens a connection through mssql, reads Object rows for one class and upserts
 * them into db, so db must already be open. The date helpers convert between fixed-position
 * day-first and year-first strings and SimpleDateFormat patterns.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class Var {

    public  static String MarsPath;
    public  static String RootPath;
    public static  String HomeFolderID;
    public static String ServerFolderID;
    public static  GoogleSignInClient client = null;
    public static  Boolean isGoogleDrive;
    /**
     * One shared instance whose Connect supplies the connection that DomainImport stores in con.
     */
    public static MsSql mssql= new MsSql();
    /**
     * Set by each DomainImport call and closed before that call returns.
     */
    public static Connection con = null;
    /**
     * Local database used by DomainImport; it must be opened elsewhere before the import runs, or
     * the first local query fails.
     */
    public static SQLiteDatabase db=null;
    public static DatabaseHelper dbHelper;
    public static Location imHere;
    public static Location lastHere;
    public static ArrayList<Item>  ArrayDomain=null;
    public static String  GoodsID;
    public static DriveServiceHelper mDriveServiceHelper=null;
    public static Boolean GoogleSaveActive=false;
    /**
     * Returns the same built-in constant on every call rather than generating a value as newID
     * does.
     */
    public static String VarID()
    {
        return "MARS2019-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    }
    /**
     * Builds a path under the external storage root; nothing here creates the folder.
     */
    public static String  GetMainPath()
    {
         return  Environment.getExternalStorageDirectory() +"/MarsAgent";
    }
    public static String  vdcID;
    public static String  docID;
    public static String  classID;
    public static String  user;
    public static String  psw;
    public static String  server;
    public static String  dbname;
    public static String  typebase;
    public static String  typedoc;
    public static String  closed;
    public static Boolean docSelect;
    /**
     * Counts a connection that is still being set up as online, so true can come back before
     * traffic actually flows.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * With no dot, lastIndexOf gives -1 and substring(0) returns the whole name. So "a.b.png"
     * gives "png" but "readme" gives "readme".
     */
    public static String GetExtension(String filename)
    {
        int i = filename.lastIndexOf('.');
        String extension = filename.substring(i+1);
        return  extension;
    }

    /**
     * Takes no input and returns true on every call.
     */
    public static boolean PictureFromFile()
    {
        return true;
    }

    /**
     * Changes only the first character: "abc" becomes "Abc", and null or empty input gives "".
     */
    public static String firstUpperCase(String word){
        if(word == null || word.isEmpty())
        {return "";}
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }
    /**
     * Goes through Double.toString so the decimal text is rounded rather than the binary value.
     * Round(2.675, 2) gives 2.68, while new BigDecimal(2.675) sits just below that and would round
     * to 2.67.
     */
    public static double Round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * True only for non-empty text made entirely of digits. "123" is true, while "12a", "-5" and
     * "1.5" are false because a sign or point is not a digit. Null input throws.
     */
    public static boolean isNum(String val){
        boolean check=false;
        if(val.equals("")){check=false;
        }
        else {
            for (int j = 0; j < val.length(); j++) {
            if (!Character.isDigit(val.charAt(j))) {
                check = false;
                break;
            }else {check=true;}
            }
        }
        return check;
    }

    /**
     * Each call returns a new random 36-character hyphenated form; GuidToStr adds braces when a
     * braced form is needed.
     */
    public static String newID() {//генерация guid в виде строки без обрамляющих фигурных скобок
        return UUID.randomUUID().toString();
    }

    /**
     * Strips every brace wherever it occurs, not only at the ends, and returns null unchanged.
     */
    public static String StrToGuid(String val) {
        if(val==null){return(val);
        }else {val = val.replace("{", "");val = val.replace("}", "");return val;}
    }
    /**
     * Wraps in braces unless a "{" already appears anywhere, so "abc" gives "{abc}" and "" stays
     * "". Null input throws.
     */
    public static String GuidToStr(String val){
        if((val.contains("{"))){return(val);
        }else {if(val.equals("")){return(val);
        }else {val="{"+val; val=val+"}";return val;}
        }
    }
    public static String mFormat( String pattern, Float value)
    {
        // Compares the unboxed float, so zero shows as blank and a null value throws on unboxing.
        if(value==0){return "";}
        // The separator symbols come from the default locale, so "0.00" with 3.5 may print "3.50"
        // or "3,50".
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        String output = myFormatter.format(value);
        return output;
    }

    public static String NullToStr( String val) {
        String str=val;
        // Also blanks the literal text "null", which String.valueOf produces for a SQL NULL, as in
        // DomainImport.
        if ((val==null)||(val.equals("null"))) { return "";} else {return str;}
    }
    public static String zerostr(int val,int len_str){
        //преобразует целое в строку длиной len_str
        String f=String.valueOf(val);
        // Left-pads with zeros only: zerostr(7,3) gives "007", and zerostr(1234,3) stays "1234"
        // without truncation.
        while (f.length()<len_str){
            f="0"+f;
        }
        return f;
    }
    public static Float StrToFloat(String value){
        float Rez;
        // Null and empty both give 0. Otherwise a comma becomes a point, so "3,5" gives 3.5, and
        // unparseable text throws NumberFormatException.
        if(value==null){Rez= Float.parseFloat("0");}else {
            if (value.equals("")){Rez= Float.parseFloat("0");}else{
                value=value.replace(",",".");
                Rez= Float.parseFloat(value);
            }
        }
        return (Rez);
    }

    public static String FloatToSql(Float san){
        // Float's own text form, e.g. 3.5 gives "3.5", but 1e7 gives "1.0E7" and a null argument
        // gives "null".
        String s=String.valueOf(san);
        s=s.replace(",",".");
        return s;
    }
    public static  String CurDate(String FMT){
        Date currentDate = new Date();
        // The pattern and default time zone decide the output; a new formatter per call shares no
        // state between threads.
        DateFormat dateFormat = new SimpleDateFormat(FMT);
        return dateFormat.format(currentDate);
    }
    public static  String DateToStr(Date date,String FMT){
        DateFormat dateFormat = new SimpleDateFormat(FMT);
        return dateFormat.format(date);
    }
    public static Date DateAdd(Date sDate,int x){
        Date rDate;
        Calendar cal = GregorianCalendar.getInstance();
        // A null start date means counting from the current moment.
        if (sDate != null) {
            cal.setTime(sDate);
        }
        // Adding by day rolls over months and years, so the last day of a month plus 1 becomes the
        // first of the next, and a negative x goes back.
        cal.add(Calendar.DAY_OF_YEAR,x);
        rDate = cal.getTime();
        return rDate;
    }

    public static Date StrToDate(String sDate,String FMT){
        Date date;
        try {
            date =( new SimpleDateFormat(FMT)).parse(sDate);
        }catch ( Exception e){
            Date currentDate = new Date();
            date=currentDate;
        }
        return date;
    }
    /**
     * Reads fixed positions as day 0-1, month 3-4 and year 6-9, so "DD.MM.YYYY" becomes
     * "YYYY-MM-DD". Text shorter than ten characters throws.
     */
    public static String dateLite(String sDate){
        String s;
        if(sDate.equals("")){s=sDate;} else{
            s=sDate.substring (6,10)+"-"+sDate.substring (3,5)+"-"+sDate.substring (0,2);
        }
        return s;
    }
    /**
     * Reverses the layout: "YYYY-MM-DD" becomes "DD-MM-YYYY", and anything after the tenth
     * character, such as a time, is dropped.
     */
    public static String dateSql(String sDate){
        String s;
        if(sDate.equals("")){s=sDate;} else{
            s=sDate.substring (8,10)+"-"+sDate.substring (5,7)+"-"+sDate.substring (0,4);
        }
        return s;
    }
    /**
     * On success, the text is reparsed and formatted with the same pattern, so lenient overflow is
     * normalised; day 32 of one month comes back as day 1 of the next. On failure, it returns the
     * first day of the current month instead.
     */
    public static String StrDateToStr(String sDate,String FMT){
        Date date;
        try {
            date = new SimpleDateFormat(FMT).parse(sDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            cal.set(year, month, day);

            DateFormat dateFormat = new SimpleDateFormat(FMT);
            return dateFormat.format(cal.getTime());
        }catch (Exception e) {
            date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            int day = 1;
            cal.set(year, month, day);

            DateFormat dateFormat = new SimpleDateFormat(FMT);
            return dateFormat.format(cal.getTime());
        }
    }
    /**
     * Returns day 1 of the parsed month, or of the current month when parsing fails. Hours and
     * minutes are not reset, so a pattern with time fields keeps the parsed or current time.
     */
    public static String StrDateToFirstDayStr(String sDate,String FMT){
        Date date;
        try {
            date = new SimpleDateFormat(FMT).parse(sDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            int day = 1;
            cal.set(year, month, day);

            DateFormat dateFormat = new SimpleDateFormat(FMT);
            return dateFormat.format(cal.getTime());
        }catch ( Exception e){
            date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            int day = 1;
            cal.set(year, month, day);

            DateFormat dateFormat = new SimpleDateFormat(FMT);
            return dateFormat.format(cal.getTime());
        }
    }

    public static void AlertDialogTitlecolor(AlertDialog dialog, int color){
        // Looks up the framework's title view id by name. An id of 0 means the platform has none,
        // and the colour is then left unchanged.
        int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (textViewId != 0) {
            TextView tv = (TextView) dialog.findViewById(textViewId);
            tv.setTextColor(color);
        }
    }

    /**
     * readLine strips line breaks and the lines are appended with no separator, so "a\nb" comes
     * back as "ab". Text is decoded with the default charset.
     */
    public static String ConvertStreamToString(InputStream stream) {
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder response = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }catch (IOException e) {
            // read errors are ignored, the text read so far is returned
        }catch (Exception e) {
        }
        finally{
            // The stream is closed whether reading succeeded or failed, so callers must not reuse
            // it.
            try {
                stream.close();
            }catch (IOException e) {
            }catch (Exception e) {
            }
        }
        return response.toString();
    }

    /**
     * Copies one class of Object rows from the remote database into the local one. A row matched
     * by Rowguid is updated only when ReWrite is true. An unmatched row is inserted only if no
     * local row has the same ClassID and Code.
     */
    public static void DomainImport(Context context ,String ClassID,Boolean ReWrite){
        try {
            con = mssql.Connect(context);
            // These three classes only get a message; the connection opened above is still closed
            // in finally.
            if(ClassID.equals("VDC")){
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"Импорт не предусмотрен",Toast.LENGTH_LONG).show());
            }else if (ClassID.equals("GOODS")){
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"Импорт не предусмотрен",Toast.LENGTH_LONG).show());
            } else if (ClassID.equals("CONTRAGENT")){
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"Импорт не предусмотрен",Toast.LENGTH_LONG).show());
            } else {
                String query = "Select Rowguid,ParentID,Code,Title from Object where ClassID=?";

                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ClassID);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    String title = rs.getString("Title");
                    // String.valueOf turns a SQL NULL into the text "null", so that text can reach
                    // the Rowguid lookup and be stored as Code.
                    String rowguid = String.valueOf(rs.getString("Rowguid"));
                    String code = String.valueOf(rs.getString("Code"));
                    // Matching by Rowguid first keeps an existing row's identity, and without
                    // ReWrite such a row is left untouched.
                    Cursor dataset = Var.db.rawQuery("Select * from Object Where Rowguid=?", new String[]{rowguid});
                    dataset.moveToFirst();
                    if (dataset.getCount() > 0) {
                        if (ReWrite) {
                            ArrayList<Object> args = new ArrayList<>();
                            String sql = "Update Object set ";
                            sql += " Title=?";
                            // Apostrophes in titles become ^ on both update and insert, so stored
                            // titles never contain '.
                            args.add(title.replace("'", "^"));
                            sql += ",Code=?";
                            args.add(code);
                            if (rs.getString("ParentID") != null) {
                                sql += ",ParentID=?";
                                args.add(rs.getString("ParentID"));
                            } else {
                                // A missing parent is written as a SQL null literal instead of a
                                // bound argument, keeping the argument count equal to the
                                // placeholders.
                                sql += ",ParentID=null";
                            }
                            sql += " where Rowguid=?";
                            args.add(rowguid);
                            Var.db.execSQL(sql, args.toArray());
                        }
                    } else {
                        // The first cursor is closed before the variable is reused for the second
                        // lookup.
                        dataset.close();
                        // A local row with the same class and code but a different Rowguid blocks
                        // the insert, and the remote row is skipped rather than merged.
                        dataset = Var.db.rawQuery("Select * from Object Where ClassID=? and Code=?", new String[]{ClassID, code});
                        dataset.moveToFirst();
                        if (dataset.getCount() == 0) {// если нет объекта с таким классом и кодом
                            ArrayList<Object> args = new ArrayList<>();
                            String sql = "Insert into Object (Rowguid,ClassID,ParentID,Code,Title) ";
                            sql += "values(?,?";
                            args.add(rowguid);
                            args.add(ClassID);
                            if (rs.getString("ParentID") != null) {
                                sql += ",?";
                                args.add(rs.getString("ParentID"));
                            } else {
                                sql += ",null";
                            }
                            sql += ",?";
                            args.add(code);
                            sql += ",?";
                            args.add(title.replace("'", "^"));
                            sql += ")";
                            Var.db.execSQL(sql, args.toArray());
                        }
                    }
                    dataset.close();
                }
                rs.close();
                stmt.close();
                con.close();
            }
        }catch (Exception ex){
            // Any failure ends the import with a toast, shown on the UI thread since the import
            // runs in the background. Rows already written by earlier iterations stay in the
            // local database.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,ex.getMessage(),Toast.LENGTH_LONG).show());
        }finally {
            // Closing the connection also closes its statement and result set.
            try { if (con != null) con.close(); } catch (Exception e) { }
        }
    }
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        // Only visible rows have child views. With first visible position 10 and five children,
        // rows 10 to 14 come from getChildAt; pos 12 maps to child 2.
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // Outside that range the adapter builds a fresh view with no recycled view, and that
            // view is not attached to the list.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public static void MoveFile(File sourceFile, File destFile) throws IOException {
        // renameTo can fail, for example across separate file systems, and that surfaces as an
        // IOException naming the source; CopyFile is the copying alternative.
        if (!sourceFile.renameTo(destFile)) throw new IOException("Не удалось переместить " + sourceFile.getPath());
    }
    public static void CopyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            // FileOutputStream truncates an existing destination, so its old content is fully
            // replaced.
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            // Both channels are closed even when the transfer throws. If opening the source fails,
            // destination is still null and is skipped.
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
}
