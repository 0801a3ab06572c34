/*
 * Stand-in for the host platform's EventServiceHelper: business events go to host.Events.
 */
package kd.bos.servicehelper.workflow;

import host.Events;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Events.raise(eventNumber, variables);
    }
}
