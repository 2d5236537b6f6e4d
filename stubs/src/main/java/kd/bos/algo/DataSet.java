// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the platform's kd.bos.algo.DataSet (not the platform itself): a cursor over rows held
 * in memory and read once. next and iteration consume rows; hasNext and isEmpty do not; copy is a
 * new cursor over the rows not yet read; filter, orderBy, top and groupBy read the rest of this one.
 * Once closed it refuses every further read.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int pos;
    private boolean closed;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        checkOpen();
        return pos < rows.size();
    }

    public Row next() {
        checkOpen();
        return rows.get(pos++);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        checkOpen();
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /**
     * Keeps the rows for which every "field op param" clause (joined by "and") holds, the params
     * being looked up by name in the map; op is one of = != &lt; &lt;= &gt; &gt;= in.
     */
    public DataSet filter(String expression, Map<String, Object> params) {
        String[] tokens = expression.trim().split("\\s+");
        List<Row> kept = new ArrayList<>();
        for (Row row : rest()) {
            boolean holds = true;
            for (int i = 0; i < tokens.length && holds; i += 4) {
                if (i + 3 < tokens.length && !"and".equalsIgnoreCase(tokens[i + 3])) {
                    throw new IllegalArgumentException("only 'and' joins clauses: " + expression);
                }
                if (!params.containsKey(tokens[i + 2])) {
                    throw new IllegalArgumentException("no parameter " + tokens[i + 2] + " for " + expression);
                }
                holds = ValueCompare.matches(row.get(tokens[i]), tokens[i + 1], params.get(tokens[i + 2]));
            }
            if (holds) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            Comparator<Row> byField = (a, b) -> ValueCompare.compare(a.get(parts[0]), b.get(parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        List<Row> sorted = rest();
        sorted.sort(order);
        return new DataSet(rowMeta, sorted);
    }

    public DataSet top(int count) {
        List<Row> rest = rest();
        return new DataSet(rowMeta, new ArrayList<>(rest.subList(0, Math.min(count, rest.size()))));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rest(), fields);
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
    }

    private List<Row> rest() {
        checkOpen();
        List<Row> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }
}
