package kd.bos.algo;

/**
 * Stand-in of the platform's kd.bos.algo.DataType (not the platform itself): the column types a
 * RowMeta names.
 */
public final class DataType {
    public static final DataType LongType = new DataType("Long");
    public static final DataType StringType = new DataType("String");
    public static final DataType DateType = new DataType("Date");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
