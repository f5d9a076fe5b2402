/*
 * Copies a bundled SQLite file from the app's assets to DB_PATH on first run, then wraps queries
 * against it through the shared Var.db handle, so create_db must have run and Var.db must be set
 * before the other methods are called. The Object table is read and written by Rowguid or by
 * ClassID plus Code. Typed per-owner values live in the VarLvl, VarIvl, VarFvl, VarMvl and VarRvl
 * tables, keyed by MasterID and a field name compared in upper case. Their getters and setters
 * replace an empty masterID with Var.VarID(), and each setter first probes for a row to choose
 * between update and insert. Stock methods sum StockGoods quantities and document lines dated from
 * the DATESALDO value to derive balances.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, but assigned by the constructor as Var.MarsPath + DB_NAME, so create_db and open
     * work only after a helper has been constructed.
     */
    private static String DB_PATH ;

    /**
     * Used both as the asset file name to copy and as the name handed to SQLiteOpenHelper.
     */
    private static String DB_NAME        = "marsbase.s3db";
    private static final int SCHEMA      = 1; // версия базы данных

    private String Rowguid;
    public final static String COLUMN_ID       = "_id";
    public final static String COLUMN_ROWGUID  = "Rowguid";
    public final static String COLUMN_CODE     = "Code";
    public final static String COLUMN_TITLE    = "Title";

    /**
     * Shared cursor slot: most lookup methods assign their cursor here and close it before
     * returning.
     */
    private Cursor query;
    Cursor Query;

    private Context myContext;

    /**
     * Stores the context because create_db needs it later to open the asset.
     */
    DatabaseHelper(Context context) {
        super(context, DB_NAME, null, SCHEMA);
        this.myContext = context;
        this.DB_PATH = Var.MarsPath + DB_NAME ;
    }

    /**
     * Left empty because the tables come from the copied asset file, not from DDL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies only when no file exists at DB_PATH, so an existing database, with whatever rows it
     * holds, is never overwritten by the asset.
     */
    void create_db() {

        try
        {
            File file = new File(DB_PATH);
            if (!file.exists()) {
                this.getReadableDatabase();

                //получаем локальную бд как поток
                InputStream myInput = myContext.getAssets().open(DB_NAME);
                // Путь к бд
                String outFileName =  DB_PATH;
                // Открываем файл базы данных для записи
                OutputStream myOutput = new FileOutputStream(outFileName);
                // перемещаем байты из входного файла в выходной
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. A 2500-byte asset is
                // copied as chunks of 1024, 1024 and 452 bytes.
                while ((length = myInput.read(buffer))>0){
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myOutput.close();
                myInput.close();
            }

        }
        catch (IOException ex)
        {
            // Only IOException is caught, and it is only logged. create_db returns normally either
            // way.
            Log.d("DatabaseHelper", ex.getMessage());
        }

    }

    /**
     * Opens the file at DB_PATH directly in read-write mode, outside SQLiteOpenHelper's version
     * handling. It throws if the file cannot be opened.
     */
    public SQLiteDatabase open()throws SQLException
    {
        return SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Returns the next code for a class: the largest numeric code found plus one. Because Code
     * starts at 1, a class with no numeric codes gets 2. CONTRAGENT codes additionally carry the
     * stored PREFIXCONTRAGENT prefix.
     */
    public String NewCode(String ClassID){
        String CodeCnt;
        int LenPrefix;
        int Code=1;

        if (ClassID.equals("CONTRAGENT")){
            String Prefix = Var.dbHelper.GetMvl(Var.VarID(), "PREFIXCONTRAGENT");
            LenPrefix = Prefix.length();
            // The length filter guarantees every returned code is longer than the prefix, so
            // substring(0, LenPrefix) below cannot run past the end.
            Cursor cursor = Var.db.rawQuery("select Code from Object where ClassID=? and length(Code)>" + String.valueOf(LenPrefix), new String[]{ClassID});
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                CodeCnt = cursor.getString(0);
                // Example with prefix "K" and codes "K0007", "K12" and "X5": the first two give 7
                // and 12, "X5" fails the prefix check, so Code ends at 12. With an empty prefix,
                // whole codes are compared instead.
                if (LenPrefix >0) {
                    CodeCnt.substring(0, LenPrefix);
                    if (CodeCnt.substring(0, LenPrefix).equals(Prefix)) {

                        CodeCnt = CodeCnt.substring(LenPrefix);

                        if (Var.isNum(CodeCnt)) {
                            if (Code < Integer.parseInt(CodeCnt)) {
                                Code = Integer.parseInt(CodeCnt);
                            }
                        }
                    }
                }
                else {
                    if (Var.isNum(cursor.getString(0))) {
                        if (Code < cursor.getInt(0)) {
                            Code = cursor.getInt(0);
                        }
                    }
                }
                cursor.moveToNext();
            }
            // Prefix and padding are applied only to the final number, so the scan compares plain
            // integers regardless of how many digits stored codes have.
            Code = Code + 1;

            cursor.close();
            return Prefix + Var.zerostr(Code, 4);
        }
        else {
            // Example: codes "3", "10" and "A7" give a maximum of 10 ("A7" is skipped as
            // non-numeric), so "11" is returned.
            Cursor cursor = Var.db.rawQuery("select Code from Object where ClassID=?", new String[]{ClassID});
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                if (Var.isNum(cursor.getString(0))) {
                    if (Code<cursor.getInt(0)) {
                        Code=cursor.getInt(0);
                    }
                }
                cursor.moveToNext();
            }
            Code=Code + 1;

            cursor.close();
            return Integer.toString(Code);
        }
    }

    /**
     * Find-or-create for an Object row. An empty ObjectID gets a random UUID and an empty Code
     * gets NewCode. If the Rowguid already exists, ObjectID is returned with nothing changed; if
     * ClassID plus Code exists, that row's Rowguid is returned. Only otherwise is a row inserted.
     * Title is never updated on an existing row.
     */
    public static String ObjectCreate(String ClassID,String ObjectID,String Code,String Title){
        String query;
        if (ObjectID.equals("")) ObjectID = UUID.randomUUID().toString();
        // NewCode runs before the existence checks, so it also scans the table when the object
        // turns out to exist already.
        if (Code.equals("")) Code= Var.dbHelper.NewCode(ClassID);
        query="select Rowguid from Object where Rowguid=?";
        Cursor cursor = Var.db.rawQuery(query, new String[]{Var.StrToGuid(ObjectID)});
        cursor.moveToFirst();
        if (cursor.getCount()>0) {
            cursor.close();
            return ObjectID;
        }
        cursor.close();

        query="select Rowguid from Object where ClassID=? and Code=?";
        cursor = Var.db.rawQuery(query, new String[]{ClassID, Code});
        cursor.moveToFirst();
        if (cursor.getCount()>0) {
            // Returns the Rowguid as stored, which may differ in form from the ObjectID passed in,
            // whereas the other paths return ObjectID itself.
            String found = cursor.getString(0);
            cursor.close();
            return found;
        }
        cursor.close();

        query = "Insert into Object (Rowguid,ClassID,Code,Title) " ;
        query = query + " values(?,?,?,?)" ;
        Var.db.execSQL(query, new Object[]{Var.StrToGuid(ObjectID), ClassID, Code, Title});
        return ObjectID;
    }

    /**
     * Returns "" for a null id or when no row matches. Otherwise returns whatever the Title column
     * holds.
     */
    public String TitleByID(String masterID){
        String title="";
        if (masterID != null) {
            String Sql = "select Title from Object where Rowguid=?";
            query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID)});
            query.moveToFirst();
            if (query.getCount() > 0) {
                title = query.getString(0);
            }
            query.close();
        }
        return title;
    }

    public String TitleByCode(String classID,String code){
        String title="";
        String Sql="select Title from Object where ClassID=? and Code=?";
        query = Var.db.rawQuery(Sql, new String[]{classID, code});
        query.moveToFirst();
        if (query.getCount()>0){
            title=query.getString(0);
        }
        query.close();
        return title;
    }

    /**
     * Two-step lookup: reads the reference stored in VarRvl for this owner and field, then returns
     * the Title of the Object row it points to. FieldName is matched exactly here, not upper-cased
     * as in GetRvlTitle.
     */
    public String TitleByRVL(String masterID,String FieldName){
        String title="";
        if (masterID != null) {
            String Sql = "select Rvl from VarRvl where MasterID=? and FieldName=?";
            Cursor cur_rvl = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), FieldName});
            cur_rvl.moveToFirst();
            if (cur_rvl.getCount() > 0) {
                String Rvl = cur_rvl.getString(0);

                Sql = "select Title from Object where Rowguid=?";
                Cursor cur_object = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(Rvl)});
                cur_object.moveToFirst();
                if (cur_object.getCount() > 0) {
                    title = cur_object.getString(0);
                }
                cur_object.close();
            }
            cur_rvl.close();

        }
        return title;
    }

    /**
     * Same pattern as TitleByID but returns the Code column, with "" when the id is null or
     * unknown.
     */
    public String CodeByID(String masterID){
        String title="";
        if (masterID != null) {
            String Sql = "select Code from Object where Rowguid=?";
            query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID)});
            query.moveToFirst();
            if (query.getCount() > 0) {
                title = query.getString(0);
            }
            query.close();
        }
        return title;
    }

    /**
     * Reverse of CodeByID within a class: returns the stored Rowguid for ClassID plus Code, or ""
     * when there is none.
     */
    public String ObjectID(String classID,String code){
        String RowID="";
        String Sql="select Rowguid from Object where ClassID=? and Code=?";
        query = Var.db.rawQuery(Sql, new String[]{classID, code});
        query.moveToFirst();
        if (query.getCount()>0){
            RowID=query.getString(0);
        }

        query.close();
        return RowID;
    }

    /**
     * Returns the object's GroupID as stored, or "" for a null or unknown id.
     */
    public String GroupByID(String masterID){
        String GroupID="";
        if (masterID != null) {
            String Sql = "select GroupID from Object where Rowguid=?";
            query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID)});
            query.moveToFirst();
            if (query.getCount() > 0) {
                GroupID = query.getString(0);
            }
            query.close();
        }
        return GroupID;
    }

    /**
     * A null or empty GroupID leaves the row untouched, so this method cannot clear a group. An
     * empty masterID targets the Var.VarID() object.
     */
    public void SetGroup(String masterID,String GroupID){
        if (masterID.equals("")) masterID=Var.VarID();
        if (GroupID == null) GroupID="";
        if (!GroupID.equals("")) {
            Var.db.execSQL("Update Object set GroupID=? where Rowguid=?", new Object[]{Var.StrToGuid(GroupID), Var.StrToGuid(masterID)});
        }
    }

    /**
     * True when a row with this Rowguid exists. The id goes through Var.StrToGuid just as it does
     * when rows are inserted.
     */
    public Boolean ObjectExists(String ID){
        Boolean RowID=false;
        String Sql="select Rowguid from Object where Rowguid=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(ID)});
        query.moveToFirst();
        if (query.getCount()>0){
            RowID=true;
        }
        query.close();
        return RowID;
    }

    /**
     * Overload that tests by ClassID plus Code, the same pair ObjectCreate uses to detect
     * duplicates.
     */
    public Boolean ObjectExists(String classID,String code){
        Boolean RowID=false;
        String Sql="select Rowguid from Object where ClassID=? and Code=?";
        query = Var.db.rawQuery(Sql, new String[]{classID, code});
        query.moveToFirst();
        if (query.getCount()>0){
            RowID=true;
        }
        query.close();
        return RowID;
    }

    /**
     * Returns true only when the stored Lvl is exactly 1. A missing row, a NULL value, 0 or any
     * other number all give false.
     */
    public boolean GetLvl(String masterID,String varname){
        if ( masterID.equals("") ) masterID = Var.VarID();
        String varid = varname.toUpperCase();
        String Sql = "select Lvl from VarLvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varid});
        query.moveToFirst();
        if (query.getCount() > 0) {
            if (query.isNull(0) || query.getShort(0)==0) {
                query.close();
                return false;
            }
            else {
                if (query.getShort(0)==1){
                    query.close();
                    return true;
                }
                else{
                    return false;
                }
            }
        }
        else{
            query.close();
            return false;
        }

    }

    /**
     * getCount alone decides update versus insert, so no moveToFirst is needed. The flag is always
     * written as 1 or 0, which GetLvl reads back as true or false.
     */
    public void SetLvl(String masterID,String varname,boolean Lvl){
        if (masterID.equals("")) masterID=Var.VarID();

        String Sql="select Lvl from VarLvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        if (query.getCount()>0){
            if (Lvl) {
                Sql = "Update VarLvl set Lvl=1 where MasterID=? and Upper(FieldName)=?";
            }
            else{
                Sql = "Update VarLvl set Lvl=0 where MasterID=? and Upper(FieldName)=?";
            }
            Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        else {
            if (Lvl) {
                Sql = "Insert into VarLvl (MasterID,FieldName,Lvl) values(?,?,1)";
            }
            else{
                Sql = "Insert into VarLvl (MasterID,FieldName,Lvl) values(?,?,0)";
            }
            Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        query.close();
    }

    /**
     * Returns 0 both for a missing row and for a stored 0, so callers cannot tell the two apart.
     */
    public int GetIvl(String masterID,String varname){
        if ( masterID.equals("") ) masterID = Var.VarID();
        String varid = varname.toUpperCase();
        String Sql = "select Ivl from VarIvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varid});
        query.moveToFirst();
        if (query.getCount() > 0) {
            int ivl = query.getInt(0);
            query.close();
            return ivl;
        }
        else{
            query.close();
            return 0;
        }
    }

    public void SetIvl(String masterID,String varname,int ivl){
        if (masterID.equals("")) masterID=Var.VarID();

        String Sql="select Ivl from VarIvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        if (query.getCount()>0){
            // The integer is written into the SQL text rather than bound. For example, -5 produces
            // "Ivl=-5".
            Sql = "Update VarIvl set Ivl="+ Integer.toString(ivl) +" where MasterID=? and Upper(FieldName)=?";
            Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        else {
            Sql = "Insert into VarIvl (MasterID,FieldName,Ivl) values(?,?,"+ Integer.toString(ivl) +")";
            Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        query.close();
    }

    /**
     * Like GetIvl: 0 when no row matches.
     */
    public float GetFvl(String masterID,String varname){
        if ( masterID.equals("") ) masterID = Var.VarID();
        String varid = varname.toUpperCase();
        String Sql = "select Fvl from VarFvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varid});
        query.moveToFirst();
        if (query.getCount() > 0) {
            float fvl = query.getFloat(0);
            query.close();
            return fvl;
        }
        else{
            query.close();
            return 0;
        }
    }

    /**
     * Fvl is boxed and is unboxed by Float.toString, so a null argument throws
     * NullPointerException before any SQL runs.
     */
    public void SetFvl(String masterID,String varname,Float Fvl){
        if (masterID.equals("")) masterID=Var.VarID();

        String Sql="select Fvl from VarFvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        if (query.getCount()>0){
            Sql = "Update VarFvl set Fvl="+ Float.toString(Fvl) +" where MasterID=? and Upper(FieldName)=?";
            Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        else {
            Sql = "Insert into VarFvl (MasterID,FieldName,Fvl) values(?,?,"+ Float.toString(Fvl) +")";
            Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        query.close();
    }

    /**
     * Returns "" when no row matches, the same as for an empty stored string.
     */
    public String GetMvl(String masterID,String varname){
        if ( masterID.equals("") ) masterID = Var.VarID();
        String varid = varname.toUpperCase();
        String Sql = "select Mvl from VarMvl where MasterID=? and Upper(FieldName)=?";
        String Mvl="";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varid});
        query.moveToFirst();
        if (query.getCount() > 0) {
            Mvl=query.getString(0);
        }
        query.close();
        return Mvl;
    }

    /**
     * An existing row is updated even to "", but an empty value never creates a row. Either way
     * GetMvl then returns "". Inserts keep varname in its given case, which lookups tolerate
     * because both sides are compared in upper case.
     */
    public void SetMvl(String masterID,String varname,String Mvl){
        if (masterID.equals("")) masterID=Var.VarID();
        if (Mvl == null) Mvl="";

        String Sql="select Mvl from VarMvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        if (query.getCount()>0){
            Sql = "Update VarMvl set Mvl=? where MasterID=? and Upper(FieldName)=?";
            Var.db.execSQL(Sql, new Object[]{Mvl, Var.StrToGuid(masterID), varname.toUpperCase()});
        }
        else {
            if (Mvl.equals("")) {
                //do nothing
            }
            else {
                Sql = "Insert into VarMvl (MasterID,FieldName,Mvl) values(?,?,?)";
                Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname, Mvl});
            }
        }
        query.close();
    }

    /**
     * Returns the raw stored reference, or "" when no row matches.
     */
    public String GetRvl(String masterID,String varname){
        if ( masterID.equals("") ) masterID = Var.VarID();

        String varid = varname.toUpperCase();
        String Sql = "select Rvl from VarRvl where MasterID=? and Upper(FieldName)=?";
        String Rvl="";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varid});
        query.moveToFirst();
        if (query.getCount()>0) {
            Rvl=query.getString(0);
        }
        query.close();
        return Rvl;
    }

    /**
     * Resolves the reference through the Object table to its Title. Any exception yields "---".
     * For example, a null masterID fails at equals and returns "---" instead of throwing.
     */
    public String GetRvlTitle(String masterID,String varname){
        String Title="";
        try {
            if (masterID.equals("")) masterID = Var.VarID();
            Title = "";

            String varid = varname.toUpperCase();
            String Sql = "select Rvl from VarRvl where MasterID=? and Upper(FieldName)=?";
            query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varid});
            query.moveToFirst();
            if (query.getCount() > 0) {
                String rvl = query.getString(0);
                query.close();
                // A row whose Rvl is NULL leaves Title as "".
                if (rvl != null) {
                    Sql = "select Title from Object where Rowguid=?";
                    query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(rvl)});
                    query.moveToFirst();
                    if (query.getCount() > 0) {
                        Title = query.getString(0);
                    }
                }
            }
            query.close();
            return Title;
        }
        catch(Exception e)
        {
            return "---";
        }
    }

    /**
     * A null or empty rvl deletes an existing reference instead of storing an empty one, and
     * inserts nothing when there is no row. Non-empty values are stored through Var.StrToGuid,
     * just like the MasterID.
     */
    public void SetRvl(String masterID,String varname,String rvl){
        if (masterID.equals("")) masterID=Var.VarID();

        String Sql="select Rvl from VarRvl where MasterID=? and Upper(FieldName)=?";
        query = Var.db.rawQuery(Sql, new String[]{Var.StrToGuid(masterID), varname.toUpperCase()});
        if (rvl == null) rvl="";
        if (query.getCount()>0){
            if (rvl.equals("")){
                Sql = "Delete from VarRvl where MasterID=? and Upper(FieldName)=?";
                Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname.toUpperCase()});
            }
            else {
                Sql = "Update VarRvl set Rvl=? where MasterID=? and Upper(FieldName)=?";
                Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(rvl), Var.StrToGuid(masterID), varname.toUpperCase()});
            }
        }
        else {
            if (rvl.equals("")) {
                //do nothing
            }
            else {
                Sql = "Insert into VarRvl (MasterID,FieldName,Rvl) values(?,?,?)";
                Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID), varname, Var.StrToGuid(rvl)});
            }
        }
        query.close();
    }

    /**
     * Sums San over all StockGoods rows for the goods. GoodsID is bound as given, without
     * Var.StrToGuid. An empty id skips the query and returns 0.
     */
    public Float GetGoodsSaldo(String GoodsID){
        float Saldo=0;
        if (!GoodsID.equals("")) {
            Cursor query = Var.db.rawQuery("select sum(San) from StockGoods where GoodsID=?",new String[]{GoodsID});
            query.moveToFirst();

            Saldo=query.getFloat(0);
            query.close();
        }
        return Saldo;
    }

    /**
     * The MOBILESALDO setting chooses the formula. With San 100, Sales 30 and 20 sold since
     * DATESALDO, mode 0 gives 100-20=80, mode 1 gives 100-30-20=50, and any other mode gives 0.
     */
    public Float GetRealSaldo(String GoodsID){
        float RealSaldo=0;
        if (!GoodsID.equals("")) {
            int TypeSaldo=Var.dbHelper.GetIvl(Var.VarID(), "MOBILESALDO");

            Cursor query = Var.db.rawQuery("select sum(San),sum(Sales) from StockGoods where GoodsID=?",new String[]{GoodsID});
            query.moveToFirst();
            float Saldo=query.getFloat(0);
            float Sales=query.getFloat(1);
            query.close();

            if (TypeSaldo==0){
                RealSaldo=Saldo-GetGoodsProdano(GoodsID);
            }
            else if(TypeSaldo==1){
                RealSaldo=Saldo-Sales-GetGoodsProdano(GoodsID);
            }
            else{
                RealSaldo=0;
            }
        }
        return RealSaldo;
    }

    /**
     * Same as GetGoodsSaldo but sums the Sales column.
     */
    public Float GetGoodsSales(String GoodsID){
        float Saldo=0;
        if (!GoodsID.equals("")) {
            Cursor query = Var.db.rawQuery("select sum(Sales) from StockGoods where GoodsID=?",new String[]{GoodsID});
            query.moveToFirst();

            Saldo=query.getFloat(0);
            query.close();
        }
        return Saldo;
    }

    /**
     * Sums San from document lines joined to their headers, counting only documents whose DocDate
     * is not before the DATESALDO value read through GetMvl.
     */
    public Float GetGoodsProdano(String GoodsID){
        float Saldo=0;
        if (!GoodsID.equals("")) {
            String str="select sum(San) from DocHeader H inner join DocAction A on H.Rowguid=A.DocID where GoodsID=?";
            str+=" and DocDate>=?";

            Cursor query = Var.db.rawQuery(str,new String[]{GoodsID, Var.dbHelper.GetMvl(Var.VarID(), "DATESALDO")});
            query.moveToFirst();

            if (query.getCount()>0){
                Saldo=query.getFloat(0);
            }
            query.close();
        }
        return Saldo;
    }

    /**
     * Adds the document quantity since DATESALDO to the StockGoods Sales total. With 20 sold in
     * documents and Sales 30, it returns 50.
     */
    public Float GetGoodsProdanoMonth(String GoodsID){
        float Prodano=0;
        float Sales=0;
        float Saldo=0;
        if (!GoodsID.equals("")) {
            String str="select sum(San) from DocHeader H inner join DocAction A on H.Rowguid=A.DocID where GoodsID=?";
            str+=" and DocDate>=?";

            Cursor query = Var.db.rawQuery(str,new String[]{GoodsID, Var.dbHelper.GetMvl(Var.VarID(), "DATESALDO")});
            query.moveToFirst();
            if (query.getCount()>0){
                Prodano=query.getFloat(0);
            }
            query.close();

            Cursor query1 = Var.db.rawQuery("select sum(Sales) from StockGoods where GoodsID=?",new String[]{GoodsID});
            query1.moveToFirst();
            if (query1.getCount()>0){
                Sales=query1.getFloat(0);
            }
            query1.close();

            Saldo=Prodano+Sales;
        }
        return Saldo;
    }

    /**
     * Removes every stored value of masterID, whatever its field name, from all eight value
     * tables. Unlike the setters, an empty masterID is not replaced by Var.VarID().
     */
    public void DelVar(String masterID,String varname,String mvl){
        String Sql="Delete from VarMvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarIvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarLvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarDvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarFvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarRvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarTvl where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});

        Sql="Delete from VarPic where MasterId=?";
        Var.db.execSQL(Sql, new Object[]{Var.StrToGuid(masterID)});
    }

}
