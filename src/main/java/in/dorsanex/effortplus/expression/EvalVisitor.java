/*
 * Evaluates the parse tree recursively: each visit method evaluates its child subtrees through
 * visit and combines the results with a few static helpers. toNumber is the coercion behind
 * arithmetic, comparison and truth tests, so text such as " 12 " counts as the number 12
 * everywhere. Every numeric result passes through toResult, which picks Long or Double. One
 * visitor holds one value map and one instance index.
 */
package in.dorsanex.effortplus.expression;

import java.util.Map;

/**
 * Computes a formula (see Expression.g4) over the values of the fields it names. A variable is
 * looked up by its name, and for a field inside a section instance also as name + "_" + the
 * instance index. Numbers come back as Long when whole and as Double otherwise; comparisons and
 * logic give Boolean; "+" joins text when a side is not a number. A variable without a value is
 * null, and arithmetic on null gives null (the field then has no value). Division by zero throws
 * ArithmeticException, which the callers treat as "no result".
 */
public class EvalVisitor extends ExpressionBaseVisitor<Object> {

    /**
     * May be null, in which case every variable evaluates to null.
     */
    private final Map<String, ?> values;
    /**
     * Suffix tried when the plain name has no value; with index 2, "qty" falls back to the key
     * "qty_2".
     */
    private final int instanceIndex;

    public EvalVisitor(Map<String, ?> values, int instanceIndex) {
        this.values = values;
        this.instanceIndex = instanceIndex;
    }

    @Override
    public Object visitParse(ExpressionParser.ParseContext ctx) {
        return visit(ctx.expression());
    }

    @Override
    public Object visitParenthesized(ExpressionParser.ParenthesizedContext ctx) {
        return visit(ctx.expression());
    }

    @Override
    public Object visitNumberLiteral(ExpressionParser.NumberLiteralContext ctx) {
        // Every literal is parsed as a double and then narrowed, so "3.0" gives Long 3 while "2.5"
        // stays Double.
        return toResult(Double.parseDouble(ctx.NUMBER().getText()));
    }

    @Override
    public Object visitTextLiteral(ExpressionParser.TextLiteralContext ctx) {
        String quoted = ctx.STRING().getText();
        StringBuilder text = new StringBuilder();
        // Skips the opening and closing quote characters; a backslash makes the next character
        // literal, so \" gives " and \n gives n, not a newline.
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if (c == '\\' && i + 1 < quoted.length() - 1) {
                c = quoted.charAt(++i);
            }
            text.append(c);
        }
        return text.toString();
    }

    @Override
    public Object visitBooleanLiteral(ExpressionParser.BooleanLiteralContext ctx) {
        return ctx.TRUE() != null;
    }

    @Override
    public Object visitVariable(ExpressionParser.VariableContext ctx) {
        String name = ctx.IDENTIFIER().getText();
        if (values == null) {
            return null;
        }
        // A key mapped to null also falls through to the indexed key.
        Object value = values.get(name);
        if (value == null) {
            value = values.get(name + "_" + instanceIndex);
        }
        return value;
    }

    @Override
    public Object visitUnary(ExpressionParser.UnaryContext ctx) {
        Object operand = visit(ctx.expression());
        // Negates truthiness of any operand, so !null is true; for any other operator than "-" the
        // number comes back unchanged.
        if ("!".equals(ctx.op.getText())) {
            return !isTrue(operand);
        }
        Double number = toNumber(operand);
        if (number == null) {
            return null;
        }
        return toResult("-".equals(ctx.op.getText()) ? -number : number);
    }

    @Override
    public Object visitMultiplicative(ExpressionParser.MultiplicativeContext ctx) {
        Double left = toNumber(visit(ctx.expression(0)));
        Double right = toNumber(visit(ctx.expression(1)));
        if (left == null || right == null) {
            return null;
        }
        String op = ctx.op.getText();
        if (op.equals("*")) {
            return toResult(left * right);
        }
        // Covers both "/" and "%", so x % 0 throws too instead of giving NaN.
        if (right == 0) {
            throw new ArithmeticException("division by zero");
        }
        return toResult(op.equals("/") ? left / right : left % right);
    }

    @Override
    public Object visitAdditive(ExpressionParser.AdditiveContext ctx) {
        Object leftValue = visit(ctx.expression(0));
        Object rightValue = visit(ctx.expression(1));
        Double left = toNumber(leftValue);
        Double right = toNumber(rightValue);
        // The text check comes before the null check: "a" + null gives "a" because textOf renders
        // null as empty, while 1 + null gives null. Numeric text counts as a number, so "2" + "3"
        // gives Long 5.
        if (ctx.op.getText().equals("+") && (isText(leftValue) || isText(rightValue))) {
            return textOf(leftValue) + textOf(rightValue);
        }
        if (left == null || right == null) {
            return null;
        }
        return toResult(ctx.op.getText().equals("+") ? left + right : left - right);
    }

    @Override
    public Object visitRelational(ExpressionParser.RelationalContext ctx) {
        // A null side makes every ordering false, so null < 1 and null >= 1 are both false.
        int order = compare(visit(ctx.expression(0)), visit(ctx.expression(1)));
        if (order == Integer.MIN_VALUE) {
            return false;
        }
        switch (ctx.op.getText()) {
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            default:
                return order >= 0;
        }
    }

    @Override
    public Object visitEquality(ExpressionParser.EqualityContext ctx) {
        Object left = visit(ctx.expression(0));
        Object right = visit(ctx.expression(1));
        boolean equal;
        // Null equals only null; two values that both read as numbers compare numerically, so 5 ==
        // "5.0" is true, while other text compares exactly, so "abc" == "ABC" is false.
        if (left == null || right == null) {
            equal = left == right;
        } else {
            equal = compare(left, right) == 0;
        }
        // "!=" flips the equality result.
        return ctx.op.getText().equals("!=") != equal;
    }

    @Override
    public Object visitAnd(ExpressionParser.AndContext ctx) {
        // Java's && stops at a false left side, so the right side is not evaluated and cannot
        // throw.
        return isTrue(visit(ctx.expression(0))) && isTrue(visit(ctx.expression(1)));
    }

    @Override
    public Object visitOr(ExpressionParser.OrContext ctx) {
        return isTrue(visit(ctx.expression(0))) || isTrue(visit(ctx.expression(1)));
    }

    /** The value as a number: a Number, or text that reads as one; null otherwise. */
    private static Double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean isText(Object value) {
        return value instanceof String && toNumber(value) == null;
    }

    private static String textOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Numbers compare as numbers, anything else as text; MIN_VALUE when a side is null. */
    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return Integer.MIN_VALUE;
        }
        Double leftNumber = toNumber(left);
        Double rightNumber = toNumber(right);
        if (leftNumber != null && rightNumber != null) {
            return Double.compare(leftNumber, rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        Double number = toNumber(value);
        if (number != null) {
            return number != 0;
        }
        // Text that is not a number is true unless empty or "false" in any letter case; null is
        // false.
        return value != null && !value.toString().isEmpty() && !"false".equalsIgnoreCase(value.toString());
    }

    private static Object toResult(double number) {
        // NaN fails the rint equality and stays Double; 1e20 is whole but too large, so it stays
        // Double too; 4.0 becomes Long 4.
        if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < Long.MAX_VALUE) {
            return (long) number;
        }
        return number;
    }
}
