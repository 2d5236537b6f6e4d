// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in of the platform's kd.bos.logging.BizLog (not the platform itself): logs through
 * java.util.logging.
 */
public final class BizLog {
    private static final Logger LOGGER = Logger.getLogger(BizLog.class.getName());

    private BizLog() {
    }

    public static void log(String message) {
        LOGGER.info(message);
    }
}
