package kd.bos.logging;

/**
 * Stand-in of the platform's kd.bos.logging.Log (not the platform itself).
 */
public interface Log {
    void info(String message);

    void error(String message);

    void error(Throwable e);
}
