/*
 * Stand-in for the app author's number keyboard library (com.lihb.library), written for this app
 * from its callers: works out what the keyboard typed (a number or a sum such as "12+3×2") and
 * writes the result as a plain number.
 */
package com.lihb.library.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class InputFormatter {

    private InputFormatter() {
    }

    /** The result with at most two decimals; see {@link #format(String, int)}. */
    public static String format(String input) {
        return format(input, 2);
    }

    /**
     * The value of the input, rounded to at most {@code scale} decimals without trailing zeros,
     * e.g. "12+3×2" gives "18" and "10÷4" gives "2.5". An operator or point at the end is ignored;
     * input that is not a sum of numbers, or a division by zero, gives "".
     */
    public static String format(String input, int scale) {
        if (input == null) return "";
        String expression = input.replace(" ", "").replace(",", "");
        while (!expression.isEmpty() && "+-×÷*/.".indexOf(expression.charAt(expression.length() - 1)) >= 0) {
            expression = expression.substring(0, expression.length() - 1);
        }
        if (expression.isEmpty()) return "";
        try {
            BigDecimal value = evaluate(expression, scale);
            if (value == null) return "";
            value = value.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
            if (value.signum() == 0) return "0";
            return value.toPlainString();
        } catch (NumberFormatException | ArithmeticException e) {
            return "";
        }
    }

    /** Sums the terms; × and ÷ bind tighter than + and -. */
    private static BigDecimal evaluate(String expression, int scale) {
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal term = null;
        char termOperator = '×';
        int sign = 1;
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if ((c == '-' || c == '+') && term == null && i == 0) {
                sign = c == '-' ? -1 : 1;
                i++;
                continue;
            }
            int start = i;
            while (i < expression.length() && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) i++;
            if (start == i) return null;
            BigDecimal number = new BigDecimal(expression.substring(start, i));
            if (term == null) {
                term = number;
            } else if (termOperator == '×' || termOperator == '*') {
                term = term.multiply(number);
            } else {
                term = term.divide(number, scale + 10, RoundingMode.HALF_UP);
            }
            if (i == expression.length()) break;
            char operator = expression.charAt(i++);
            if (operator == '+' || operator == '-') {
                sum = sum.add(sign < 0 ? term.negate() : term);
                term = null;
                termOperator = '×';
                sign = operator == '-' ? -1 : 1;
            } else if (operator == '×' || operator == '*' || operator == '÷' || operator == '/') {
                termOperator = operator;
            } else {
                return null;
            }
        }
        if (term == null) return null;
        return sum.add(sign < 0 ? term.negate() : term);
    }
}
