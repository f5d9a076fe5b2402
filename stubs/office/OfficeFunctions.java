/*
 * Static helpers that answer the office database's dbo.* calls from the embedded tables. Lookups
 * go through one, which runs a parameterised query and returns the first column of the first row,
 * or null. The Var* getters turn a missing row into 0, false or null by type. exec parses a
 * procedure call's text, fills its ? slots from the given values and its @variables from session
 * variables, then inserts Object rows or replaces Var* rows, and stores output values back with
 * SET.
 */
package office;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Part of the office stand-in (see {@link OfficeServer}): the office system's dbo.* functions and
 * procedures that the app calls, each in its plainest form over the stand-in's tables (Object
 * and the Var* value tables). It does not recompute the office's accounting: a client's debt,
 * for one, is the DOLG value stored for it.
 */
public final class OfficeFunctions {
    private OfficeFunctions() {
    }

    static Object one(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static Object value(Connection c, String table, String column, String id, String field) throws SQLException {
        return one(c, "select " + column + " from " + table + " where MasterID=? and upper(FieldName)=upper(?)", id, field);
    }

    public static String varID() {
        return "00000000-0000-0000-0000-000000000001";
    }

    public static String objectID(Connection c, String classID, String code) throws SQLException {
        return (String) one(c, "select Rowguid from Object where ClassID=? and Code=?", classID, code);
    }

    public static String getRvl(Connection c, String id, String field) throws SQLException {
        return (String) value(c, "VarRvl", "Rvl", id, field);
    }

    public static String getRvlTitle(Connection c, int kind, String id, String field) throws SQLException {
        return (String) one(c, "select Title from Object where Rowguid=?", getRvl(c, id, field));
    }

    public static String getRvlCode(Connection c, String id, String field) throws SQLException {
        return (String) one(c, "select Code from Object where Rowguid=?", getRvl(c, id, field));
    }

    public static String getMvl(Connection c, String id, String field) throws SQLException {
        return (String) value(c, "VarMvl", "Mvl", id, field);
    }

    public static Integer getIvl(Connection c, String id, String field) throws SQLException {
        Object v = value(c, "VarIvl", "Ivl", id, field);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public static Boolean getLvl(Connection c, String id, String field) throws SQLException {
        Object v = value(c, "VarLvl", "Lvl", id, field);
        return v != null && ((Number) v).intValue() == 1;
    }

    public static Double getFvl(Connection c, String id, String field) throws SQLException {
        Object v = value(c, "VarFvl", "Fvl", id, field);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    public static String dateFmt(java.sql.Timestamp date, String format) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** 1 when the object is in the mask's part: an Object_Msk row (MasterID=mask, MskID=part). */
    public static Integer mskIDPart(Connection c, String mask, String id, String part) throws SQLException {
        return one(c, "select 1 from Object_Msk where MasterID=? and ObjectID=? and MskID=?", mask, id, part) == null ? 0 : 1;
    }

    /** First day of the current month. */
    public static java.sql.Date date_Up() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    public static Integer dateValid(java.sql.Date date, java.sql.Date from, java.sql.Date to) {
        return (from == null || !date.before(from)) && (to == null || !date.after(to)) ? 1 : 0;
    }

    public static String cntAgent(Connection c, String id) throws SQLException {
        return getRvl(c, id, "TORGAGENTCLIENT");
    }

    public static String temaUnitID(String code) {
        return code;
    }

    public static Double p_CntAccDate(Connection c, int kind, String id, String unit, java.sql.Date date) throws SQLException {
        return getFvl(c, id, "DOLG");
    }

    public static java.sql.Date dateFirst(String part, java.sql.Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new java.sql.Date(cal.getTimeInMillis());
    }

    public static Integer dateToInt(java.sql.Date date) {
        return Integer.valueOf(new SimpleDateFormat("yyyyMMdd").format(date));
    }

    public static java.sql.Date intToDate(int date) {
        return java.sql.Date.valueOf(String.format("%04d-%02d-%02d", date / 10000, date / 100 % 100, date % 100));
    }

    public static String objectCode(Connection c, String id) throws SQLException {
        return (String) one(c, "select Code from Object where Rowguid=?", id);
    }

    public static String objectTitle(Connection c, int kind, String id) throws SQLException {
        return (String) one(c, "select Title from Object where Rowguid=?", id);
    }

    public static Boolean objectIdExists(Connection c, String id) throws SQLException {
        return one(c, "select Rowguid from Object where Rowguid=?", id) != null;
    }

    public static String classID(Connection c, String id) throws SQLException {
        return (String) one(c, "select ClassID from Object where Rowguid=?", id);
    }

    /** The goods' price of the given price type: its PRICE_<type> value. */
    public static Double p_Price(Connection c, String priceType, String stock, String client, String goods, java.sql.Date date) throws SQLException {
        return getFvl(c, goods, "PRICE_" + priceType);
    }

    /** What the agent has sold of the goods this month: the Fact of the agent's plan. */
    public static Double goodsPlan(Connection c, String agent, String goods, java.sql.Date month, int kind) throws SQLException {
        Object v = one(c, "select sum(Fact) from TorgPlan where MolID=? and GoodsID=? and Date_Up=?", agent, goods, month);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    /** The shift's takings: the sum of its closed receipts. */
    public static Double k_Pul(Connection c, int kind, String shift, int n) throws SQLException {
        Object v = one(c, "select sum(DocSum) from DocHeader where ContractID=? and Closed=1", shift);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    /** A sum in the base currency: the stand-in keeps one currency. */
    public static Double getCur(Double rate, Double sum, int currency, java.sql.Timestamp date) {
        return sum;
    }

    /** Next number of the document kind: the highest DocNum plus one. */
    public static Integer docNum(Connection c, String vdcID, int date) throws SQLException {
        Object v = one(c, "select max(DocNum) from DocHeader where VdcID=?", vdcID);
        return v == null ? 1 : ((Number) v).intValue() + 1;
    }

    private static String newCode(Connection c, String classID) throws SQLException {
        int code = 0;
        try (PreparedStatement ps = c.prepareStatement("select Code from Object where ClassID=?")) {
            ps.setString(1, classID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String digits = rs.getString(1).replaceAll("\\D", "");
                    if (!digits.isEmpty()) code = Math.max(code, Integer.parseInt(digits));
                }
            }
        }
        return String.valueOf(code + 1);
    }

    private static void upsert(Connection c, String table, String column, String id, String field, Object value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("delete from " + table + " where MasterID=? and upper(FieldName)=upper(?)")) {
            ps.setString(1, id);
            ps.setString(2, field);
            ps.execute();
        }
        try (PreparedStatement ps = c.prepareStatement("insert into " + table + " (MasterID,FieldName," + column + ") values (?,?,?)")) {
            ps.setString(1, id);
            ps.setString(2, field.toUpperCase());
            ps.setObject(3, value);
            ps.execute();
        }
    }

    private static void setVariable(Connection c, String name, Object value) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SET " + name + " = ?")) {
            ps.setObject(1, value);
            ps.execute();
        }
    }

    /**
     * Exec name args: the office's procedures P_SetObject, NewCode, Set_Mvl, Set_Ivl and Set_Rvl.
     * "?" takes the next value, "@x Output" reads and sets the @variable, null and literals stand.
     */
    static void exec(Connection c, String call, List<Object> values) throws SQLException {
        String name = call.split("\\s+")[0];
        String[] parts = call.substring(name.length()).trim().split("\\s*,\\s*");
        Object[] args = new Object[parts.length];
        String[] outputs = new String[parts.length];
        int next = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.equals("?")) args[i] = values.get(next++);
            else if (part.startsWith("@")) {
                outputs[i] = part.split("\\s+")[0];
                args[i] = one(c, "select " + outputs[i]);
            } else if (part.equalsIgnoreCase("null")) args[i] = null;
            else args[i] = part.replace("'", "");
        }
        switch (name.toLowerCase().replace("dbo.", "")) {
            case "p_setobject": {
                String id = args[1] == null ? java.util.UUID.randomUUID().toString() : args[1].toString();
                String code = args[2] == null ? newCode(c, (String) args[0]) : args[2].toString();
                if (one(c, "select Rowguid from Object where Rowguid=?", id) == null) {
                    try (PreparedStatement ps = c.prepareStatement("insert into Object (Rowguid,ClassID,ParentID,Code,Title) values (?,?,?,?,?)")) {
                        ps.setString(1, id);
                        ps.setObject(2, args[0]);
                        ps.setObject(3, args[3]);
                        ps.setString(4, code);
                        ps.setObject(5, args[4]);
                        ps.execute();
                    }
                }
                setVariable(c, outputs[1], id);
                setVariable(c, outputs[2], code);
                break;
            }
            case "newcode":
                setVariable(c, outputs[1], newCode(c, (String) args[0]));
                break;
            case "set_mvl":
                upsert(c, "VarMvl", "Mvl", (String) args[0], (String) args[1], args[2]);
                break;
            case "set_ivl":
                upsert(c, "VarIvl", "Ivl", (String) args[0], (String) args[1], args[2]);
                break;
            case "set_rvl":
                upsert(c, "VarRvl", "Rvl", (String) args[0], (String) args[1], args[2]);
                break;
            default:
                throw new SQLException("procedure not served by the stand-in: " + name);
        }
    }
}
