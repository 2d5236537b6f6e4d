// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.servicehelper.operation.DeleteServiceHelper (not the platform
 * itself).
 */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.remove(entityName, filters);
    }
}
