// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in of the platform's kd.bos.threads.ThreadPools (not the platform itself): a named task
 * runs on a daemon thread and is not started again while a task of that name still runs; a task's
 * exception is logged. The host side waits for the running tasks with awaitIdle.
 */
public final class ThreadPools {
    private static final Logger LOGGER = Logger.getLogger(ThreadPools.class.getName());
    private static final Map<String, Thread> RUNNING = new ConcurrentHashMap<>();

    private ThreadPools() {
    }

    public static synchronized void executeOnce(String name, Runnable task) {
        if (RUNNING.containsKey(name)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOGGER.log(Level.SEVERE, "task " + name + " failed", e);
            } finally {
                RUNNING.remove(name);
            }
        }, name);
        thread.setDaemon(true);
        RUNNING.put(name, thread);
        thread.start();
    }

    /**
     * The host's side: waits until no task is running.
     */
    public static void awaitIdle() throws InterruptedException {
        while (!RUNNING.isEmpty()) {
            for (Thread thread : RUNNING.values()) {
                thread.join();
            }
        }
    }
}
