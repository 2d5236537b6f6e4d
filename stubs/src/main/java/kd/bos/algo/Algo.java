// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

/**
 * Stand-in of the platform's kd.bos.algo.Algo (not the platform itself): builds in-memory DataSets.
 */
public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
