// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Part of the platform stand-in (not the platform itself): how the stand-in's DataSet filters,
 * orderBy and QFilter compare values. A reference compares by its pk, a flag as '1'/'0', numbers by
 * value (null counts as 0 against a number), dates by time.
 */
public final class ValueCompare {
    private ValueCompare() {
    }

    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean matches(Object value, String op, Object expected) {
        switch (op.trim().toLowerCase()) {
            case "=":
                return compare(value, expected) == 0;
            case "!=":
                return compare(value, expected) != 0;
            case ">":
                return compare(value, expected) > 0;
            case ">=":
                return compare(value, expected) >= 0;
            case "<":
                return compare(value, expected) < 0;
            case "<=":
                return compare(value, expected) <= 0;
            case "in":
                return in(value, expected);
            case "not in":
                return !in(value, expected);
            case "is null":
                return value == null;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private static boolean in(Object value, Object expected) {
        Collection<?> values = expected instanceof Object[] ? Arrays.asList((Object[]) expected) : (Collection<?>) expected;
        for (Object v : values) {
            if (compare(value, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
