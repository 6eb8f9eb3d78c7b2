package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Treasury base library stand-in: evaluates a condition formula on a record. The formula is a
 * boolean expression: comparisons {@code field op value} with op one of = == != <> > >= < <= like
 * in, "not in" (a value of in is a comma list; like uses % and _), joined with AND, OR, NOT (or
 * && || !) and parentheses; values are 'text', "text", numbers, true, false (as 1 and 0) and
 * null. A field is a variable, a property name or a dotted path of the record; a record value
 * compares by its id, numbers as numbers, booleans as 1 or 0, dates as yyyy-MM-dd text. A field
 * alone is true when it is 1. A blank formula gives the default value.
 */
public class FormulaGetHandle<T> {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('[^']*'|\"[^\"]*\"|\\d+(\\.\\d+)?|==|!=|<>|>=|<=|&&|\\|\\||[=<>()!]|[\\w.]+)");
    private final String formula;
    private final T defaultValue;
    private List<String> tokens;
    private int pos;
    private Map<String, DynamicProperty> properties;
    private DynamicObject data;
    private Map<String, Object> variables;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula == null ? "" : formula.trim();
        this.defaultValue = defaultValue;
    }

    /** The formula's value on the record; the properties name the record's fields by formula name. */
    public synchronized Object GetVchFldValue(Map<String, DynamicProperty> properties, DynamicObject data,
                                              Map<String, Object> variables) {
        if (formula.isEmpty()) {
            return defaultValue;
        }
        this.properties = properties;
        this.data = data;
        this.variables = variables;
        tokens = tokenize(formula);
        pos = 0;
        boolean value = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected " + tokens.get(pos) + " in formula " + formula);
        }
        return value;
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (end < text.length() && matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (end < text.length()) {
            throw new IllegalArgumentException("Cannot read formula " + text);
        }
        return tokens;
    }

    private boolean or() {
        boolean value = and();
        while (accept("or") || accept("||")) {
            value = and() || value;
        }
        return value;
    }

    private boolean and() {
        boolean value = not();
        while (accept("and") || accept("&&")) {
            value = not() && value;
        }
        return value;
    }

    private boolean not() {
        if (accept("not") || accept("!")) {
            return !not();
        }
        if (accept("(")) {
            boolean value = or();
            expect(")");
            return value;
        }
        Object left = operand();
        if (accept("not")) {
            expect("in");
            return !in(left, operand());
        }
        String op = pos < tokens.size() ? tokens.get(pos).toLowerCase() : "";
        switch (op) {
            case "=": case "==": case "!=": case "<>": case ">": case ">=": case "<": case "<=": case "like": case "in":
                pos++;
                return compare(op, left, operand());
            default:
                return "1".equals(left);
        }
    }

    private boolean compare(String op, Object left, Object right) {
        switch (op) {
            case "like":
                return left != null && right != null && left.toString().matches(
                        "(?s)" + Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "in":
                return in(left, right);
            case "!=": case "<>":
                return order(left, right) != 0;
            case ">":
                return order(left, right) > 0;
            case ">=":
                return order(left, right) >= 0;
            case "<":
                return order(left, right) < 0;
            case "<=":
                return order(left, right) <= 0;
            default:
                return order(left, right) == 0;
        }
    }

    private boolean in(Object left, Object right) {
        for (String item : String.valueOf(right).split(",")) {
            if (order(left, item.trim()) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Orders two values; null and empty text come first and equal each other. */
    private static int order(Object left, Object right) {
        String l = left == null ? "" : left.toString();
        String r = right == null ? "" : right.toString();
        if (l.matches("-?\\d+(\\.\\d+)?") && r.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(l).compareTo(new BigDecimal(r));
        }
        return l.compareTo(r);
    }

    /** A literal, or a field's value as comparable text or number. */
    private Object operand() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Formula ends early: " + formula);
        }
        String token = tokens.get(pos++);
        char first = token.charAt(0);
        if (first == '\'' || first == '"') {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(first)) {
            return token;
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return "true".equalsIgnoreCase(token) ? "1" : "0";
        }
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        DynamicProperty prop = properties == null ? null : properties.get(token);
        Object value = variables != null && variables.containsKey(token) ? variables.get(token)
                : prop != null ? data.get(prop) : data.get(token);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return DateUtils.formatString((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value;
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected " + token + " in formula " + formula);
        }
    }
}
