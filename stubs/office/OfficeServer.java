/*
 * Runs a loopback TCP server that gives each connection its own daemon thread and answers it over
 * TDS: an optional pre-login, a login, then a loop of SQL batches and RPC calls. Every request
 * runs under a lock on one shared H2 connection. OfficeSql.translate splits the request into
 * steps; procedure steps go to OfficeFunctions.exec, and the rest run as prepared statements whose
 * results Tds encodes as tokens. Replies go out in packets, and an SQLException becomes an error
 * token for that request while the session carries on.
 */
package office;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the office's MS SQL server, which is not to be had on these machines. It speaks
 * just enough TDS 7.1 for the unchanged jTDS driver: pre-login, login with a user and password,
 * language batches and the sp_executesql calls that jTDS makes for prepared statements (it
 * refuses sp_prepare, so jTDS falls back to sp_executesql). Rows live in an embedded H2 base in
 * MSSQLServer mode, seeded from office.sql beside this file; {@link OfficeSql} turns the T-SQL
 * forms the app sends into H2 and {@link OfficeFunctions} holds the office's dbo.* functions in
 * their plainest form. Start: {@code java office.OfficeServer [port]} (1433 by default).
 */
public class OfficeServer {
    public static final String DATABASE = "office", USER = "agent", PASSWORD = "secret";
    private final ServerSocket server;
    final Connection base;

    public OfficeServer(int port) throws Exception {
        base = DriverManager.getConnection("jdbc:h2:mem:office" + port + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        try (InputStream seed = OfficeServer.class.getResourceAsStream("office.sql")) {
            base.createStatement().execute(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> serve(client));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void close() throws Exception {
        server.close();
        base.close();
    }

    public static void main(String[] args) throws Exception {
        new OfficeServer(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
        System.out.println("office stand-in on 127.0.0.1, database " + DATABASE + ", user " + USER);
        Thread.currentThread().join();
    }

    // ---- TDS framing

    private static byte[] readMessage(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status;
        do {
            byte[] header = new byte[8];
            in.readFully(header);
            type[0] = header[0] & 0xFF;
            status = header[1] & 0xFF;
            byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
            in.readFully(data);
            body.write(data, 0, data.length);
        } while ((status & 1) == 0);
        return body.toByteArray();
    }

    private static void send(OutputStream out, Tds reply) throws IOException {
        byte[] data = reply.toByteArray();
        int pos = 0, packet = 1;
        do {
            // Replies are cut into packets of at most 4096 bytes including the 8-byte header,
            // matching the size announced at login, whatever packet size the client asked for,
            // where SQL Server negotiates it.
            int n = Math.min(4088, data.length - pos);
            boolean last = pos + n >= data.length;
            out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) packet++, 0});
            out.write(data, pos, n);
            pos += n;
        } while (pos < data.length);
        out.flush();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int[] type = new int[1];
            byte[] message = readMessage(in, type);
            if (type[0] == 0x12) {
                Tds pre = new Tds();
                pre.b(0).s2be(11).s2be(6).b(1).s2be(17).s2be(1).b(0xFF);
                pre.b(8).b(0).b(0).b(0).b(0).b(0).b(2);
                send(out, pre);
                message = readMessage(in, type);
            }
            if (!login(message, out)) return;
            while (true) {
                message = readMessage(in, type);
                Tds reply = new Tds();
                try {
                    if (type[0] == 0x03) {
                        rpc(new Rpc(message), reply);
                        reply.done(0xFE, 0, 0);
                    } else {
                        run(new String(message, StandardCharsets.UTF_16LE), new ArrayList<>(), reply);
                        reply.done(0xFD, 0, 0);
                    }
                } catch (SQLException e) {
                    System.err.println("office stand-in: " + e.getMessage());
                    reply = new Tds();
                    // Every failure is reported as error 50000 with severity 16 and the exception
                    // text, whereas SQL Server reports each error under its own number and
                    // severity.
                    reply.error(50000, e.getMessage());
                    reply.done(0xFD, 2, 0);
                }
                send(out, reply);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static String field(byte[] login, int at) {
        int offset = (login[at] & 0xFF) | (login[at + 1] & 0xFF) << 8;
        int length = (login[at + 2] & 0xFF) | (login[at + 3] & 0xFF) << 8;
        return new String(login, offset, length * 2, StandardCharsets.UTF_16LE);
    }

    private boolean login(byte[] login, OutputStream out) throws IOException {
        String user = field(login, 40), database = field(login, 68);
        int at = (login[44] & 0xFF) | (login[45] & 0xFF) << 8;
        byte[] scrambled = new byte[((login[46] & 0xFF) | (login[47] & 0xFF) << 8) * 2];
        for (int i = 0; i < scrambled.length; i++) {
            int b = (login[at + i] & 0xFF) ^ 0xA5;
            scrambled[i] = (byte) (((b & 0x0F) << 4) | (b >> 4));
        }
        String password = new String(scrambled, StandardCharsets.UTF_16LE);
        Tds reply = new Tds();
        // Only the one fixed account and database are accepted here, unlike SQL Server's own
        // logins; of the login record, only the user, password and database fields are read.
        if (!USER.equals(user) || !PASSWORD.equals(password) || !DATABASE.equalsIgnoreCase(database)) {
            reply.error(18456, "Login failed for user '" + user + "'.");
            reply.done(0xFD, 2, 0);
            send(out, reply);
            return false;
        }
        Tds env = new Tds().b(1).bvarchar(DATABASE).bvarchar("master");
        reply.b(0xE3).s2(env.size()).bytes(env.toByteArray());
        env = new Tds().b(7).b(5).bytes(new byte[]{9, 4, (byte) 0xD0, 0, 0x34}).b(0);
        reply.b(0xE3).s2(env.size()).bytes(env.toByteArray());
        env = new Tds().b(4).bvarchar("4096").bvarchar("4096");
        reply.b(0xE3).s2(env.size()).bytes(env.toByteArray());
        Tds ack = new Tds().b(1).b(0x71).b(0).b(0).b(1).bvarchar("Office stand-in").b(8).b(0).b(0).b(0);
        reply.b(0xAD).s2(ack.size()).bytes(ack.toByteArray());
        reply.done(0xFD, 0, 0);
        send(out, reply);
        return true;
    }

    // ---- RPC: sp_executesql (10), sp_prepare (11, refused)

    private void rpc(Rpc call, Tds reply) throws SQLException {
        if (call.procId == 11) {
            throw new SQLException("sp_prepare is not served by the stand-in");
        }
        if (call.procId != 10 && !"sp_executesql".equalsIgnoreCase(call.procName)) {
            throw new SQLException("unknown procedure " + call.procName);
        }
        // The statement text is the first argument. The declaration list in the second argument is
        // skipped, so the remaining values are bound by their order rather than by the parameter
        // names SQL Server would match them on.
        List<Object> values = new ArrayList<>(call.values.subList(2, call.values.size()));
        run((String) call.values.get(0), values, reply);
        reply.b(0x79).i4(0);
    }

    /** Runs a T-SQL batch with @P0.. values, writing each result set and count into the reply. */
    void run(String tsql, List<Object> values, Tds reply) throws SQLException {
        synchronized (base) {
            for (OfficeSql.Step step : OfficeSql.translate(tsql, values)) {
                if (step.exec != null) {
                    OfficeFunctions.exec(base, step.exec, step.values);
                    continue;
                }
                try (PreparedStatement ps = base.prepareStatement(step.sql)) {
                    for (int i = 0; i < step.values.size(); i++) ps.setObject(i + 1, step.values.get(i));
                    if (ps.execute()) {
                        try (ResultSet rs = ps.getResultSet()) {
                            reply.rows(rs);
                        }
                    } else {
                        reply.done(0xFF, 0x11, ps.getUpdateCount());
                    }
                }
            }
        }
    }

    /** An incoming RPC request: the procedure and its parameter values in order. */
    static final class Rpc {
        int procId = -1;
        String procName;
        final List<Object> values = new ArrayList<>();
        private final byte[] d;
        private int p;

        Rpc(byte[] data) {
            d = data;
            int len = u2();
            if (len == 0xFFFF) procId = u2();
            else procName = str(len);
            u2();
            while (p < d.length) {
                int nameLength = d[p++] & 0xFF;
                str(nameLength);
                p++;
                values.add(value());
            }
        }

        private int u2() {
            int v = (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
            p += 2;
            return v;
        }

        private long le(int n) {
            long v = 0;
            for (int i = 0; i < n; i++) v |= (long) (d[p + i] & 0xFF) << (8 * i);
            p += n;
            return v;
        }

        private String str(int chars) {
            String s = new String(d, p, chars * 2, StandardCharsets.UTF_16LE);
            p += chars * 2;
            return s;
        }

        private Object value() {
            int type = d[p++] & 0xFF;
            switch (type) {
                case 0x26: case 0x68: case 0x6D: case 0x6F: case 0x6A: case 0x6C: {
                    int max = d[p++] & 0xFF;
                    if (type == 0x6A || type == 0x6C) p += 2;
                    int n = d[p++] & 0xFF;
                    if (n == 0) return null;
                    if (type == 0x6D) {
                        long bits = le(n);
                        return n == 8 ? Double.longBitsToDouble(bits) : (double) Float.intBitsToFloat((int) bits);
                    }
                    if (type == 0x68) return le(n) != 0;
                    if (type == 0x6F) {
                        long days = (int) le(4), ticks = le(4);
                        return new java.sql.Timestamp((days - 25567) * 86400000L + ticks * 10 / 3);
                    }
                    if (type == 0x6A || type == 0x6C) {
                        int sign = d[p++];
                        java.math.BigInteger v = java.math.BigInteger.ZERO;
                        for (int i = n - 2; i >= 0; i--) v = v.shiftLeft(8).add(java.math.BigInteger.valueOf(d[p + i] & 0xFF));
                        p += n - 1;
                        return new java.math.BigDecimal(sign == 1 ? v : v.negate(), max);
                    }
                    long v = le(n);
                    return n == 8 ? (Object) v : (Object) (int) v;
                }
                case 0xE7: case 0xA7: case 0xAF: case 0xEF: case 0xA5: case 0xAD: {
                    u2();
                    if (type != 0xA5 && type != 0xAD) p += 5;
                    int n = u2();
                    if (n == 0xFFFF) return null;
                    String s = type == 0xE7 || type == 0xEF ? str(n / 2) : new String(d, p, n, StandardCharsets.ISO_8859_1);
                    if (type != 0xE7 && type != 0xEF) p += n;
                    return s;
                }
                case 0x63: case 0x23: {
                    le(4);
                    p += 5;
                    int n = (int) le(4);
                    String s = type == 0x63 ? str(n / 2) : new String(d, p, n, StandardCharsets.ISO_8859_1);
                    if (type == 0x23) p += n;
                    return s;
                }
                default:
                    throw new IllegalStateException("TDS type " + type + " is not served by the stand-in");
            }
        }
    }

    /** A TDS 7.1 token stream being written. */
    static final class Tds extends ByteArrayOutputStream {
        Tds b(int v) { write(v); return this; }
        Tds s2(int v) { write(v); write(v >> 8); return this; }
        Tds s2be(int v) { write(v >> 8); write(v); return this; }
        Tds i4(long v) { for (int i = 0; i < 4; i++) write((int) (v >> (8 * i))); return this; }
        Tds i8(long v) { for (int i = 0; i < 8; i++) write((int) (v >> (8 * i))); return this; }
        Tds bytes(byte[] v) { write(v, 0, v.length); return this; }
        Tds bvarchar(String v) { b(v.length()); return bytes(v.getBytes(StandardCharsets.UTF_16LE)); }
        Tds usvarchar(String v) { s2(v.length()); return bytes(v.getBytes(StandardCharsets.UTF_16LE)); }

        void done(int token, int status, long count) {
            b(token).s2(status).s2(0xC1).i4(count);
        }

        void error(int number, String text) {
            Tds e = new Tds().i4(number).b(1).b(16);
            e.usvarchar(text == null ? "error" : text).bvarchar("office").bvarchar("").s2(1);
            b(0xAA).s2(e.size()).bytes(e.toByteArray());
        }

        void rows(ResultSet rs) throws SQLException {
            ResultSetMetaData meta = rs.getMetaData();
            int n = meta.getColumnCount();
            int[] kind = new int[n + 1];
            b(0x81).s2(n);
            for (int c = 1; c <= n; c++) {
                int t = meta.getColumnType(c);
                s2(0).s2(0x09);
                // Only integer, bigint, floating, decimal and boolean columns get numeric TDS
                // types, and decimals go out as 8-byte floats. Every other column, dates included,
                // is sent as nvarchar text, and timestamps are cut to whole seconds, where SQL
                // Server sends DECIMAL and DATETIME columns in their own types.
                if (t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT) { kind[c] = 1; b(0x26).b(4); }
                else if (t == Types.BIGINT) { kind[c] = 2; b(0x26).b(8); }
                else if (t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL || t == Types.DECIMAL || t == Types.NUMERIC) { kind[c] = 3; b(0x6D).b(8); }
                else if (t == Types.BOOLEAN || t == Types.BIT) { kind[c] = 4; b(0x68).b(1); }
                else { kind[c] = 0; b(0xE7).s2(8000).bytes(new byte[]{9, 4, (byte) 0xD0, 0, 0x34}); }
                bvarchar(meta.getColumnLabel(c));
            }
            long count = 0;
            while (rs.next()) {
                count++;
                b(0xD1);
                for (int c = 1; c <= n; c++) {
                    Object v = rs.getObject(c);
                    if (kind[c] == 0) {
                        if (v == null) s2(0xFFFF);
                        else {
                            String s = v instanceof java.sql.Timestamp ? v.toString().substring(0, 19) : v.toString();
                            byte[] text = s.getBytes(StandardCharsets.UTF_16LE);
                            s2(text.length).bytes(text);
                        }
                    } else if (v == null) b(0);
                    else if (kind[c] == 1) b(4).i4(((Number) v).intValue());
                    else if (kind[c] == 2) b(8).i8(((Number) v).longValue());
                    else if (kind[c] == 3) b(8).i8(Double.doubleToLongBits(((Number) v).doubleValue()));
                    else b(1).b(Boolean.TRUE.equals(v) ? 1 : 0);
                }
            }
            done(0xFF, 0x11, count);
        }
    }
}
