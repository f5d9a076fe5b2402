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

    /** Exec name args: the office's procedures; OUTPUT arguments are set as @variables. */
    static void exec(Connection c, String call, List<Object> values) throws SQLException {
        throw new SQLException("procedure not served by the stand-in: " + call);
    }
}
