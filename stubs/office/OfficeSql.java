/*
 * Turns a T-SQL batch into steps, each holding either H2 SQL with its bound values or an Exec call
 * text, kept in batch order.
 */
package office;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the office stand-in (see {@link OfficeServer}): splits a T-SQL batch into statements H2
 * runs. Declare goes (H2's @variables need none), Set @x stays, Exec becomes a call to
 * {@link OfficeFunctions#exec}, select-list items written alias=expr become expr AS alias, and
 * the @P0.. markers of sp_executesql become bound parameters.
 */
final class OfficeSql {
    static final class Step {
        String sql;
        String exec;
        final List<Object> values = new ArrayList<>();
    }

    private static final Pattern WORD = Pattern.compile("(?i)\\b(declare|set\\s+@|set\\s+(?=(?:transaction|implicit_transactions|quoted_identifier|textsize|nocount|dateformat|ansi_\\w+)\\b)|select|exec|insert|update|delete)");
    private static final Pattern MARKER = Pattern.compile("@P(\\d+)\\b");

    static List<Step> translate(String tsql, List<Object> values) {
        List<String> statements = new ArrayList<>();
        int[] depth = depths(tsql);
        Matcher m = WORD.matcher(tsql);
        int start = 0;
        String first = "";
        while (m.find()) {
            if (depth[m.start()] != 0 || m.start() == start) continue;
            String word = m.group(1).toLowerCase();
            boolean split = word.equals("declare") || word.startsWith("set") || word.equals("exec") || first.equals("select") && word.equals("select")
                    || word.equals("insert") || word.equals("update") || word.equals("delete")
                    || first.equals("declare") || first.startsWith("set") || first.equals("exec");
            if (split) {
                statements.add(tsql.substring(start, m.start()));
                start = m.start();
                first = word;
            }
        }
        statements.add(tsql.substring(start));

        List<Step> steps = new ArrayList<>();
        for (String statement : statements) {
            String text = statement.trim();
            // Declarations, and session options that H2 has no need of
            if (text.isEmpty() || text.toLowerCase().startsWith("declare") || text.matches("(?is)set\\s+[a-z_]+\\s.*")) continue;
            // A Convert to datetime with any style other than 104 becomes a plain CAST, which
            // ignores the style number, whereas SQL Server uses that style to choose how it reads
            // the text.
            text = text.replace("@@MAX_PRECISION", "38").replaceAll("'(\\d{4})(\\d{2})(\\d{2})'", "'$1-$2-$3'")
                    // H2 lets no outer column into a derived table: sum(x) over (select e x from ...) A
                    // becomes sum(e) from ...
                    .replaceAll("(?is)\\(Select\\s+sum\\((\\w+)\\)\\s+from\\s+\\(Select\\s+(.*?)\\s+\\1\\s+from\\s+(.*?)\\)\\s*A\\)", "(Select sum($2) from $3)")
                    .replaceAll("(?i)DateAdd\\(\\s*m\\s*,", "DATEADD(MONTH,")
                    .replaceAll("(?i)^delete\\s+(?!from\\b)", "delete from ")
                    .replaceAll("(?i)Convert\\(\\s*datetime\\s*,([^,()]+),\\s*104\\s*\\)", "PARSEDATETIME($1,'dd-MM-yyyy')")
                    .replaceAll("(?i)Convert\\(\\s*datetime\\s*,([^,()]+),\\s*\\d+\\s*\\)", "CAST($1 AS TIMESTAMP)");
            Step step = new Step();
            Matcher marker = MARKER.matcher(text);
            StringBuffer bound = new StringBuffer();
            while (marker.find()) {
                Object value = values.get(Integer.parseInt(marker.group(1)));
                // uniqueidentifier values may come in braces, as SQL Server accepts them
                if (value instanceof String && ((String) value).matches("\\{[0-9A-Fa-f-]{36}\\}")) {
                    value = ((String) value).substring(1, 37);
                }
                step.values.add(value);
                marker.appendReplacement(bound, "?");
            }
            marker.appendTail(bound);
            text = bound.toString();
            if (text.toLowerCase().startsWith("exec")) {
                step.exec = text.substring(4).trim();
            } else {
                step.sql = aliases(text);
            }
            steps.add(step);
        }
        return steps;
    }

    private static final Pattern SELECT = Pattern.compile("(?i)\\bselect\\b");

    /** "select A=expr, B from" -> "select expr AS A, B from", in every (sub)select. */
    static String aliases(String sql) {
        List<Integer> starts = new ArrayList<>();
        Matcher m = SELECT.matcher(sql);
        while (m.find()) starts.add(m.start());
        for (int k = starts.size() - 1; k >= 0; k--) {
            int p = starts.get(k);
            int[] depth = depths(sql);
            if (depth[p] < 0) continue;
            int end = p + 6;
            while (end < sql.length() && (depth[end] == -1 || depth[end] >= depth[p])
                    && !(depth[end] == depth[p] && sql.regionMatches(true, end, "from", 0, 4) && !Character.isLetterOrDigit(sql.charAt(end - 1))
                    && (end + 4 == sql.length() || !Character.isLetterOrDigit(sql.charAt(end + 4))))) end++;
            List<String> items = new ArrayList<>();
            int s = p + 6;
            for (int i = p + 6; i < end; i++) {
                if (sql.charAt(i) == ',' && depth[i] == depth[p]) { items.add(sql.substring(s, i)); s = i + 1; }
            }
            items.add(sql.substring(s, end));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                Matcher a = ALIAS.matcher(items.get(i));
                out.append(i > 0 ? "," : "").append(a.matches() ? " " + a.group(2) + " AS " + a.group(1) + " " : items.get(i));
            }
            sql = sql.substring(0, p + 6) + out + sql.substring(end);
        }
        return sql;
    }

    private static final Pattern ALIAS = Pattern.compile("^\\s*([A-Za-z_]\\w*)\\s*=(?!=)(.*)$", Pattern.DOTALL);

    /** Parenthesis depth of each position; -1 inside quotes. */
    private static int[] depths(String s) {
        int[] d = new int[s.length() + 1];
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == ')') depth--;
            d[i] = quoted || c == '\'' ? -1 : depth;
            if (!quoted && c == '(') depth++;
        }
        d[s.length()] = depth;
        return d;
    }
}
