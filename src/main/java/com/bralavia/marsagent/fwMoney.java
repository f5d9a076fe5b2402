/*
 * Turns a decimal amount into Russian words for the roubles, followed by two-digit kopecks and
 * their word. The constructor parses and rounds the amount. num2str splits the roubles into
 * three-digit groups, spells each group with its unit word and gender, and joins the groups from
 * the highest down.
 */
package com.bralavia.marsagent;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Сумма прописью: рубли словами, копейки цифрами.
 */
class fwMoney {
    /**
     * Row 0 is masculine and row 1 feminine; the last column of FORMS picks the row, so thousands
     * use одна/две.
     */
    private static final String[][] UNITS = {
            {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"},
            {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"}};
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
            "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"};
    // Формы (1, 2-4, 5-20) и род для рублей, тысяч, миллионов, миллиардов
    private static final String[][] FORMS = {
            {"рубль", "рубля", "рублей", "0"}, {"тысяча", "тысячи", "тысяч", "1"},
            {"миллион", "миллиона", "миллионов", "0"}, {"миллиард", "миллиарда", "миллиардов", "0"}};

    private final long rub;
    private final int kop;

    fwMoney(String sum) {
        // A comma is taken as the decimal point, rounding is half-up to kopecks, and the sign is
        // dropped: "-1234,567" gives 1234 roubles and 57 kopecks.
        BigDecimal value = new BigDecimal(sum.trim().replace(',', '.')).setScale(2, RoundingMode.HALF_UP).abs();
        rub = value.longValue();
        kop = value.subtract(new BigDecimal(rub)).movePointRight(2).intValue();
    }

    /**
     * Teens 11–19 take the third form; otherwise the last digit decides: 1 gives the first form,
     * 2–4 the second, and anything else, including 0, the third. For example, 21 gives рубль, 34
     * gives рубля and 12 gives рублей.
     */
    private static String form(long n, String[] forms) {
        long d = n % 100;
        if (d >= 11 && d <= 19) return forms[2];
        d = n % 10;
        return d == 1 ? forms[0] : (d >= 2 && d <= 4 ? forms[1] : forms[2]);
    }

    String num2str() {
        StringBuilder out = new StringBuilder();
        if (rub == 0) out.append("ноль ");
        long rest = rub;
        String[] groups = new String[FORMS.length];
        for (int g = 0; g < FORMS.length; g++) {
            int n = (int) (rest % 1000);
            rest /= 1000;
            StringBuilder s = new StringBuilder();
            if (n > 0) {
                s.append(HUNDREDS[n / 100]).append(' ');
                int t = n % 100;
                if (t >= 10 && t < 20) s.append(TEENS[t - 10]).append(' ');
                else s.append(TENS[t / 10]).append(' ').append(UNITS[Integer.parseInt(FORMS[g][3])][t % 10]).append(' ');
                if (g > 0) s.append(form(n, FORMS[g])).append(' ');
            }
            groups[g] = s.toString();
        }
        for (int g = FORMS.length - 1; g >= 0; g--) out.append(groups[g]);
        out.append(form(rub, FORMS[0])).append(' ');
        out.append(String.format("%02d", kop)).append(' ').append(form(kop, new String[]{"копейка", "копейки", "копеек"}));
        // Empty hundreds, tens or groups leave runs of spaces, which are collapsed here: 1234.50
        // gives "одна тысяча двести тридцать четыре рубля 50 копеек".
        return out.toString().replaceAll(" +", " ").trim();
    }
}
