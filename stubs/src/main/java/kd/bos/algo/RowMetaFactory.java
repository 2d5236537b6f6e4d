// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

/**
 * Stand-in of the platform's kd.bos.algo.RowMetaFactory (not the platform itself).
 */
public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] fields, DataType[] types) {
        return new RowMeta(fields);
    }
}
