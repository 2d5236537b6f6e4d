// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in of the platform's kd.bos.db.tx.TX (not the platform itself): until the handle closes,
 * the DB calls of its thread share one connection without auto-commit.
 */
public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            // This drops any outer handle for good, whereas the platform resumes the outer one.
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The connection of the thread's open transaction, or null outside one.
     */
    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.getConnection();
    }

    static void end(TXHandle handle) {
        if (CURRENT.get() == handle) {
            CURRENT.remove();
        }
    }
}
