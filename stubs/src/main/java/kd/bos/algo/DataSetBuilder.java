// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the platform's kd.bos.algo.DataSetBuilder (not the platform itself).
 */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(rowMeta, values.clone()));
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
