// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.bec.model;

/**
 * Stand-in of the platform's kd.bos.bec.model.KDBizEvent (not the platform itself).
 */
public class KDBizEvent {
    private final Long eventId;

    public KDBizEvent(Long eventId) {
        this.eventId = eventId;
    }

    public Long getEventId() {
        return eventId;
    }
}
