// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.ValueCompare;

/**
 * Stand-in of the platform's kd.bos.orm.query.QFilter (not the platform itself): a condition
 * "property op value" with further conditions joined by and/or, applied left to right. Ops:
 * = != &gt; &gt;= &lt; &lt;= in, not in, is null; a reference compares by its pk.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the filter holds for the values that valueOf gives its properties (stand-in only).
     */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = ValueCompare.matches(valueOf.apply(property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valueOf);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /**
     * Adds the property names this filter names (stand-in only).
     */
    public void collectProperties(Collection<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(property).append(' ').append(cp);
        if (!"is null".equalsIgnoreCase(cp.trim())) {
            sb.append(' ').append(value);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
