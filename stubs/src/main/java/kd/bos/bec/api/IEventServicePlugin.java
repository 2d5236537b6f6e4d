// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in of the platform's kd.bos.bec.api.IEventServicePlugin (not the platform itself): the
 * platform's business event center calls handleEvent.
 */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
