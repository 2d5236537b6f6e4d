// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stand-in of the platform's kd.bos.algo.GroupbyDataSet (not the platform itself): groups the rows
 * by the given fields, in order of first appearance, and joins the non-null values of a field.
 */
public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;
    private final List<String[]> concats = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        concats.add(new String[]{field, alias, separator});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>(groupFields.length);
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        String[] names = Arrays.copyOf(groupFields, groupFields.length + concats.size());
        for (int i = 0; i < concats.size(); i++) {
            names[groupFields.length + i] = concats.get(i)[1];
        }
        RowMeta meta = new RowMeta(names);
        List<Row> result = new ArrayList<>(groups.size());
        for (Map.Entry<List<Object>, List<Row>> group : groups.entrySet()) {
            Object[] values = Arrays.copyOf(group.getKey().toArray(), names.length);
            for (int i = 0; i < concats.size(); i++) {
                StringJoiner joiner = new StringJoiner(concats.get(i)[2]);
                for (Row row : group.getValue()) {
                    Object v = row.get(concats.get(i)[0]);
                    if (v != null) {
                        joiner.add(v.toString());
                    }
                }
                values[groupFields.length + i] = joiner.length() == 0 ? null : joiner.toString();
            }
            result.add(new Row(meta, values));
        }
        return new DataSet(meta, result);
    }
}
