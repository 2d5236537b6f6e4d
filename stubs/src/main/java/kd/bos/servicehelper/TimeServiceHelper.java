// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in of the platform's kd.bos.servicehelper.TimeServiceHelper (not the platform itself): the
 * time of this machine.
 */
public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
