/*
 * Host stand-in: business events. Each raised event is kept, in order, for the launcher to print,
 * and handed to the subscribers that plugins.json names for it ("events" -> number ->
 * "plugins"); events whose subscribers are other applications go no further here.
 */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

public final class Events {
    private static final List<String[]> RAISED = new ArrayList<>();

    private Events() {
    }

    public static void raise(String eventNumber, String payload) {
        RAISED.add(new String[] {eventNumber, payload});
        for (IEventServicePlugin subscriber : Settings.<IEventServicePlugin>instances(Settings.get("events", eventNumber), "plugins")) {
            deliver(subscriber, eventNumber, payload);
        }
    }

    /** Hands an event to one subscriber. */
    public static Object deliver(IEventServicePlugin subscriber, String eventNumber, String payload) {
        return subscriber.handleEvent(new KDBizEvent(Store.newId(), eventNumber, payload));
    }

    /** Each raised event as {number, payload}; taking them clears the list. */
    public static List<String[]> take() {
        List<String[]> events = new ArrayList<>(RAISED);
        RAISED.clear();
        return events;
    }
}
