// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

/**
 * Stand-in of the platform's kd.bos.instance.Instance (not the platform itself): the instance is
 * this JVM.
 */
public final class Instance {
    private Instance() {
    }

    public static String getInstanceId() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
