// Stand-in for the host platform: a query condition, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** This filter alone, as the array the data services take. */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the object meets every filter given; null filters are passed over. */
    public static boolean matches(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (QFilter and : ands) {
            result = result && and.test(obj);
        }
        for (QFilter or : ors) {
            result = result || or.test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        resolve(obj, property, found);
        if (cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp)) {
            for (Object actual : found) {
                if (!compare(actual)) {
                    return false;
                }
            }
            return true;
        }
        for (Object actual : found) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    /** Follows a dotted path; over entry rows, every row's value is taken. */
    private static void resolve(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                resolve(row, path, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add("id".equals(path) ? current : null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0) {
            found.add(obj.get(path));
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head == null) {
            found.add(null);
        } else {
            resolve(head, path.substring(dot + 1), found);
        }
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return Store.toList(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return Store.toList(value).stream().noneMatch(v -> same(actual, v));
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "like":
                return actual != null && String.valueOf(plain(actual)).matches(likePattern(String.valueOf(value)));
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    /** A like text as a pattern: '%' stands for any run of characters, '_' for one. */
    private static String likePattern(String like) {
        StringBuilder pattern = new StringBuilder();
        for (char c : like.toCharArray()) {
            pattern.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return pattern.toString();
    }

    private static boolean isEmpty(Object actual) {
        Object plain = plain(actual);
        return plain == null || "".equals(plain) || (plain instanceof Number && ((Number) plain).longValue() == 0L);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return (x == null || "".equals(x)) && (y == null || "".equals(y));
        }
        if (numbers(x, y)) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).getTime() == ((Date) y).getTime();
        }
        return x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        if (numbers(x, y)) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    /** Numbers compare by value; a numeric text compares so when the other side is a number. */
    private static boolean numbers(Object x, Object y) {
        return (x instanceof Number || y instanceof Number) && isNumeric(x) && isNumeric(y);
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
