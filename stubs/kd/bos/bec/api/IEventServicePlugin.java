/*
 * Stand-in for the host platform's IEventServicePlugin: a subscriber to business events.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
