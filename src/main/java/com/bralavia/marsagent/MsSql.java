/*
 * Wraps a Microsoft SQL Server database reached through the jTDS JDBC driver for lookups and
 * writes on generic Object rows, per-object values (VarLvl, VarIvl, VarMvl and the Set_*
 * procedures) and the current user's latest Doc350 row. Connect builds a connection from the
 * settings held in Var. Each other method takes an optional Connection: when it is null, the
 * method opens its own through Var.mssql.Connect(null) and closes it after a successful call.
 * Failures are caught and logged under the tag "ERRO", and the caller gets a default value such as
 * "", false or 0 instead of an exception.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Callers doing several calls in a row can open one connection with Connect and pass it to each
 * helper, so a new connection is not built per call; a passed connection is never closed here.
 */
public class MsSql {

    /**
     * Driver class loaded by name in Connect so the jTDS driver is registered with DriverManager
     * before the jdbc:jtds URL is used.
     */
    private String classs = "net.sourceforge.jtds.jdbc.Driver";
    private String Rowguid;

    public Connection Connect(Context con)
    {

        // A permit-all thread policy stops Android from rejecting network access on the calling
        // thread, so the blocking JDBC connect can run even when called from the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Connection conn = null;
        // A connection is only attempted when all four settings are non-empty; otherwise null is
        // returned with no message. The non-short-circuit & evaluates every equals call, and the
        // check sits outside the try, so each of these fields must be non-null.
        if (!Var.server.equals("") &
                !Var.dbname.equals("") &
                !Var.user.equals("") &
                !Var.psw.equals("")

                )
        {
        try
        {
            // Class.forName throws ClassNotFoundException when the jTDS library is not on the
            // classpath, which is reported like a connection error below.
            Class.forName(classs);
            String ConnURL = "jdbc:jtds:sqlserver://" + Var.server + ":1433/" + Var.dbname;
            conn = DriverManager.getConnection(ConnURL, Var.user, Var.psw);
        }
        catch (SQLException se)
        {
            // A null context means no UI is available, so the message goes to the log; with a
            // context it is shown to the user as a long Toast.
            if (con==null) Log.e("ERRO",  se.getMessage());
            else
            {
                Toast.makeText(con, se.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        catch (ClassNotFoundException e)
        {
            if (con==null) Log.e("ERRO",  e.getMessage());
            else
            {
                Toast.makeText(con, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            if (con==null) Log.e("ERRO",  e.getMessage());
            else
            {
                Toast.makeText(con, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        }
        // Null means no connection: either a setting was empty or connecting failed. Every helper
        // in this class treats null as "no database" and returns its default.
        return conn;
    }

    /**
     * Returns the Rowguid of the Object row with ClassID VAR_BALANS and Code '0', or "" when there
     * is no connection, no such row, or the query fails.
     */
    public static String varID(Connection con)
    {
        String Rowid = "";
        // Only a connection opened here is closed afterwards; one passed in stays open for the caller.
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Rowid = "";
            }
            else
            {
                String query = "select Rowguid from Object where ClassID='VAR_BALANS' and Code='0' ";
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(query);
                // Only the first row is read; if several rows match, the rest are ignored.
                if (rs.next())
                {
                    Rowid = rs.getString("Rowguid");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Rowid;
    }


    /**
     * Asks the database function dbo.ObjectIdExists whether ObjectID exists; returns false when
     * there is no connection, no row comes back, or the call fails.
     */
    public static Boolean ObjectExists(Connection con, String ObjectID)
    {
        Boolean isExists = false;
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                isExists = false;
            }
            else
            {
                // The function result is aliased as isExists so it can be read by column name
                // below.
                String query = "Select dbo.ObjectIdExists(?) isExists";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ObjectID);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    isExists = rs.getBoolean("isExists");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return isExists;
    }



    /**
     * Unlike most helpers here this is an instance method. It runs the stored procedure NewCode
     * for ClassID and returns the code it hands back, or "" on any failure.
     */
    public  String NewCode(Connection con, String ClassID)
    {
        String code = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                code = "";
            }
            else
            {
                // The procedure writes its result into an output variable; the trailing Select
                // turns that variable into a one-row result set so executeQuery can return it.
                String query = "Declare @Code Varchar(50) Exec NewCode ?,@Code OutPut Select @Code code";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ClassID);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    code = rs.getString("code");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }

        return code;
    }


    /**
     * Returns the class ID the database function dbo.ClassID gives for ObjectID, or "" when there
     * is no connection or the call fails.
     */
    public  String ClassID(Connection con, String ObjectID)
    {
        String code = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                code = "";
            }
            else
            {
                String query = "Select dbo.ClassID(?) code";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ObjectID);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    code = rs.getString("code");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }

        return code;
    }

    /**
     * This method returns the ID of the created or updated object, or "" when no connection is
     * available or the call fails.
     */
    public  static  String ObjectCreate(Connection con,String ClassID,String ObjectID,String Code,String Title)
    {
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        // An empty ObjectID is replaced by a new ID from Var.newID, so the object is created under
        // a client-side ID that is returned on success.
        if (ObjectID.equals("")) ObjectID = Var.newID();

        // Without a connection the generated ID is discarded and "" is returned, so callers cannot
        // mistake it for a stored object.
        if (con == null)
        {
            ObjectID = "";
        }
        else
        {
            try
            {
                // Example with ObjectID "A1" and Code "": the text becomes "... Set @CodeID=? Set
                // @Code=null Exec P_SetObject ?,@CodeID Output,@Code OutPut,null,? Select @CodeID
                // ObjectID", with parameters 1=A1, 2=ClassID, 3=Title.
                String query = "Declare @Code Varchar(50), @CodeID uniqueidentifier";
                if (ObjectID.equals("")) query = query + "Set @CodeID=null";
                else  query = query + " Set @CodeID=?";
                if (Code.equals("")) query = query + " Set @Code=null";
                else  query = query + " Set @Code=?";
                // ClassID goes first and Title last in the P_SetObject call; @CodeID and @Code are
                // output parameters the procedure may overwrite.
                query = query + " Exec P_SetObject ?,@CodeID Output,@Code OutPut,null,?";
                query = query + " Select @CodeID ObjectID";
                PreparedStatement stmt = con.prepareStatement(query);
                // parameters follow the order of the placeholders built above
                int param = 0;
                if (!ObjectID.equals("")) stmt.setString(++param, ObjectID);
                if (!Code.equals("")) stmt.setString(++param, Code);
                stmt.setString(++param, ClassID);
                stmt.setString(++param, Title);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    // The returned ID is whatever the procedure left in @CodeID, which may differ
                    // from the ID passed in.
                    ObjectID = rs.getString("ObjectID");
                }
                if (isCon) con.close();
            }
            catch (Exception e)
            {
                // A failed call returns "", as without a connection.
                ObjectID = "";
                Log.e("ERRO",  e.getMessage());
            }
        }

        return ObjectID;
    }

    /**
     * Returns the Title of the first Object row with the given ClassID and Code, or "" when none
     * matches or the query fails.
     */
    public static String TitleByCode(Connection con, String ClassID,String Code)
    {
        String Title = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Title = "";
            }
            else
            {
                String query = "select Title from Object where ClassID=? and Code=? ";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ClassID);
                stmt.setString(2, Code);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    Title = rs.getString("Title");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Title;
    }

    /**
     * Looks up an Object row by its Rowguid and returns its Title, or "" when not found or on
     * failure.
     */
    public static String TitleByID(Connection con, String ID)
    {
        String Title = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Title = "";
            }
            else
            {
                String query = "select Title from Object where Rowguid=?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ID);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    Title = rs.getString("Title");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Title;

    }

    /**
     * Same lookup as TitleByID but returns the Code column.
     */
    public static String CodeByID(Connection con, String ID)
    {
        String Code = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Code = "";
            }
            else
            {
                String query = "select Code from Object where Rowguid=?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ID);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    Code = rs.getString("Code");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Code;
    }



    /**
     * Reads the boolean Lvl stored for MasterID under the field VarName; false when there is no
     * connection, no row, or an error.
     */
    public static Boolean GetLVL(Connection con, String MasterID,String VarName)
    {
        Boolean Lvl= false;
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Lvl = false;
            }
            else
            {
                // FieldName is upper-cased on the server while VarName is sent unchanged, so
                // callers pass the name in upper case, e.g. "PRICE".
                String query = "select Lvl from VarLvl where MasterID=? and Upper(FieldName)=?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, MasterID);
                stmt.setString(2, VarName);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    // JDBC getBoolean yields false for an SQL NULL, so a NULL Lvl reads the same
                    // as a missing row.
                    Lvl= rs.getBoolean("Lvl");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Lvl;
    }

    /**
     * Reads the integer Ivl stored for MasterID under VarName; 0 when there is no connection, no
     * row, or an error.
     */
    public static Integer GetIVL(Connection con, String MasterID,String VarName)
    {
        Integer Ivl= 0;
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Ivl = 0;
            }
            else
            {
                String query = "select Ivl from VarIvl where MasterID=? and Upper(FieldName)=?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, MasterID);
                stmt.setString(2, VarName);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    // JDBC getInt returns 0 for an SQL NULL, so a stored NULL and a missing row
                    // both give 0.
                    Ivl= rs.getInt("Ivl");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Ivl;
    }

    /**
     * Reads the string Mvl stored for MasterID under VarName; "" when absent or on failure, while
     * a stored NULL comes back as null.
     */
    public static String GetMVL(Connection con, String MasterID,String VarName)
    {
        String Mvl= "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Mvl = "";
            }
            else
            {
                String query = "select Mvl from VarMvl where MasterID=? and Upper(FieldName)=?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, MasterID);
                stmt.setString(2, VarName);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    Mvl= rs.getString("Mvl");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Mvl;
    }



    /**
     * Stores an integer value for ObjectID and VarName through the Set_Ivl procedure; returns
     * nothing, and failures are only logged.
     */
    public static void SetIVL(Connection con, String ObjectID,String VarName,int IVL)
    {
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        if (con != null)
        {
            try
            {
                String query = "Exec Set_Ivl ?,?,?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ObjectID);
                stmt.setString(2, VarName);
                stmt.setInt(3, IVL);
                // execute is used rather than executeQuery because the procedure call is not
                // expected to return rows here.
                stmt.execute();
                if (isCon) con.close();
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
    }

    /**
     * Stores a string value through the Set_Mvl procedure, with the same arguments and error
     * handling as SetIVL.
     */
    public static void SetMVL(Connection con, String ObjectID,String VarName,String MVL)
    {
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        if (con != null)
        {
            try
            {
                String query = "Exec Set_Mvl ?,?,?";
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, ObjectID);
                stmt.setString(2, VarName);
                stmt.setString(3, MVL);
                stmt.execute();
                if (isCon) con.close();
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
    }



    /**
     * Stores a reference value through Set_Rvl; an empty RVL is sent as SQL null.
     */
    public static void SetRVL(Connection con, String ObjectID,String VarName,String RVL)
    {
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        if (con != null)
        {
            try
            {
                String query="";
                // With an empty RVL the SQL has only two placeholders, so the third setString
                // below must be skipped to match.
                if (RVL.equals("")) query = "Exec Set_Rvl ?,?,null";
                else query = "Exec Set_Rvl ?,?,?";
                PreparedStatement stmt = con.prepareStatement(query);
                // Both the object ID and a non-empty RVL go through Var.GuidToStr before binding,
                // unlike SetIVL and SetMVL which send ObjectID as given.
                stmt.setString(1, Var.GuidToStr(ObjectID));
                stmt.setString(2, VarName);
                if (!RVL.equals("")) stmt.setString(3, Var.GuidToStr(RVL));
                stmt.execute();
                if (isCon) con.close();
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
    }


    /**
     * Runs the caller's SQL text as given and returns the column named Val from the first row, so
     * the query must alias its result as Val, e.g. "select Count(*) Val from Object".
     */
    public static String F_SQL(Connection con,String Str)
    {
        String Title = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                Title = "";
            }
            else
            {
                String query = Str;
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(query);
                if (rs.next())
                {
                    // A missing Val column throws here and is logged, leaving the result "".
                    Title = rs.getString("Val");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return Title;
    }


    /**
     * Returns the Rowguid of the newest Doc350 row dated today whose agent code equals the
     * connected user name, or "" when none exists or on failure.
     */
    public static String F_SmenaID(Connection con)
    {
        String SmenaID = "";
        Boolean isCon = false;
        if (con == null)
        {
            try
            {
                con = Var.mssql.Connect(null);
                isCon = true;
            }
            catch (Exception e)
            {
                Log.e("ERRO",  e.getMessage());
            }
        }
        try
        {
            if (con == null)
            {
                SmenaID = "";
            }
            else
            {
                // Top 1 with order by Created DESC picks the most recently created row when
                // several share the date and agent.
                String query = "Select Top 1 Rowguid from Doc350 where DocDate=Convert(datetime,?,104) and dbo.ObjectCode(AgentID)=? order by Created DESC";
                PreparedStatement stmt = con.prepareStatement(query);
                // The date string is built day-first to match the day-month-year order that
                // Convert style 104 expects.
                stmt.setString(1, Var.CurDate("dd-MM-yyyy"));
                stmt.setString(2, Var.user);
                ResultSet rs = stmt.executeQuery();
                if (rs.next())
                {
                    SmenaID = rs.getString("Rowguid");
                }
                if (isCon) con.close();
            }
        }
        catch (Exception e)
        {
            Log.e("ERRO",  e.getMessage());
        }
        return SmenaID;
    }
}
