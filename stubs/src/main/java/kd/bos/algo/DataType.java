// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

/**
 * Stand-in of the platform's kd.bos.algo.DataType (not the platform itself): the column types a
 * RowMeta names; the stand-in's rows hold their values as they are.
 */
public final class DataType {
    public static final DataType LongType = new DataType();
    public static final DataType StringType = new DataType();
    public static final DataType DateType = new DataType();

    private DataType() {
    }
}
