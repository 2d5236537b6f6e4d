// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

import java.util.Date;

/**
 * Stand-in of the platform's kd.bos.algo.Row (not the platform itself): one row of a DataSet whose
 * field names match case-insensitively.
 */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        int i = meta.indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in the row");
        }
        return values[i];
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
