// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.logging;

/**
 * Stand-in of the platform's kd.bos.logging.Log (not the platform itself).
 */
public interface Log {
    void info(String message);

    void error(String message);

    void error(Throwable e);
}
