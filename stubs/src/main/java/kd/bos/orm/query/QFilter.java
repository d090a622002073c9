/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * a filter on a property path (a basedata compares by its id), evaluated on records.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the record passes; a property that the record does not have stands for itself, so "1" = 1.
     */
    public boolean test(DynamicObject obj) {
        Object left = obj.getDataEntityType().getProperty(property.split("\\.")[0]) == null ? property : valueAt(obj, property);
        boolean passed;
        switch (cp) {
            case QCP.equals:
                passed = same(left, value);
                break;
            case QCP.in:
                passed = values().stream().anyMatch(v -> same(left, v));
                break;
            case QCP.not_in:
                passed = values().stream().noneMatch(v -> same(left, v));
                break;
            case QCP.like:
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                passed = left != null && left.toString().matches(regex);
                break;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
        return passed && ands.stream().allMatch(f -> f.test(obj));
    }

    private Collection<?> values() {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
    }

    /**
     * The value at a path such as "saleorg.id"; a basedata gives its id.
     */
    public static Object valueAt(DynamicObject obj, String path) {
        Object v = obj;
        for (String name : path.split("\\.")) {
            if (v == null) {
                return null;
            }
            v = ((DynamicObject) v).get(name);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }
}
