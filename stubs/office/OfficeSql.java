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

    /** Positions at parenthesis depth 0 and outside quotes. */
    private static boolean[] topLevel(String s) {
        boolean[] top = new boolean[s.length() + 1];
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == '(') depth++;
            top[i] = !quoted && depth == 0;
            if (!quoted && c == ')') depth--;
        }
        top[s.length()] = true;
        return top;
    }

    static List<Step> translate(String tsql, List<Object> values) {
        List<String> statements = new ArrayList<>();
        boolean[] top = topLevel(tsql);
        Matcher m = WORD.matcher(tsql);
        int start = 0;
        String first = "";
        while (m.find()) {
            if (!top[m.start()] || m.start() == start) continue;
            String word = m.group(1).toLowerCase();
            boolean split = word.equals("declare") || word.startsWith("set") || word.equals("exec") || first.equals("select") && word.equals("select")
                    || first.equals("declare") || first.startsWith("set") || first.equals("exec");
            if (split) {
                statements.add(tsql.substring(start, m.start()));
                start = m.start();
                first = word;
            }
            if (start == m.start()) first = word;
        }
        statements.add(tsql.substring(start));

        List<Step> steps = new ArrayList<>();
        for (String statement : statements) {
            String text = statement.trim();
            // Declarations, and session options that H2 has no need of
            if (text.isEmpty() || text.toLowerCase().startsWith("declare") || text.matches("(?is)set\\s+[a-z_]+\\s.*")) continue;
            text = text.replace("@@MAX_PRECISION", "38");
            Step step = new Step();
            Matcher marker = MARKER.matcher(text);
            StringBuffer bound = new StringBuffer();
            while (marker.find()) {
                step.values.add(values.get(Integer.parseInt(marker.group(1))));
                marker.appendReplacement(bound, "?");
            }
            marker.appendTail(bound);
            text = bound.toString();
            if (text.toLowerCase().startsWith("exec")) {
                step.exec = text.substring(4).trim();
            } else if (text.toLowerCase().startsWith("select")) {
                step.sql = aliases(text);
            } else {
                step.sql = text;
            }
            steps.add(step);
        }
        return steps;
    }

    /** "Select A=expr, B" -> "Select expr AS A, B" for the select list at depth 0. */
    private static String aliases(String select) {
        boolean[] top = topLevel(select);
        Matcher from = Pattern.compile("(?i)\\bfrom\\b").matcher(select);
        int end = select.length();
        while (from.find()) {
            if (top[from.start()]) { end = from.start(); break; }
        }
        String list = select.substring(6, end);
        boolean[] listTop = topLevel(list);
        List<String> items = new ArrayList<>();
        int s = 0;
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == ',' && listTop[i]) { items.add(list.substring(s, i)); s = i + 1; }
        }
        items.add(list.substring(s));
        StringBuilder out = new StringBuilder("Select ");
        Pattern alias = Pattern.compile("^\\s*(?:top\\s+\\d+\\s+)?(\\w+)\\s*=(?!=)(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        for (int i = 0; i < items.size(); i++) {
            Matcher a = alias.matcher(items.get(i));
            out.append(i > 0 ? "," : "").append(a.matches() && !a.group(1).startsWith("@") ? a.group(2) + " AS " + a.group(1) : items.get(i));
        }
        return out + " " + select.substring(end);
    }
}
