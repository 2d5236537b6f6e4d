// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.algo;

/**
 * Stand-in of the platform's kd.bos.algo.AlgoContext (not the platform itself): DataSets here hold
 * their rows in memory, so closing the context has nothing to release.
 */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
