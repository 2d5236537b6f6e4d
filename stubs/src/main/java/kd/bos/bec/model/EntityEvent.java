// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.bec.model;

import java.util.List;

/**
 * Stand-in of the platform's kd.bos.bec.model.EntityEvent (not the platform itself): an operation
 * on records of one entity, the records named by their business keys.
 */
public class EntityEvent extends KDBizEvent {
    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(Long eventId, String entityNumber, String operation, List<String> businesskeys) {
        super(eventId);
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
