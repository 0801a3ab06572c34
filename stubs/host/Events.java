/*
 * Host stand-in: business events raised during a run, in order, for the launcher to print.
 * Events whose subscribers are other applications go no further here.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public final class Events {
    private static final List<String[]> RAISED = new ArrayList<>();

    private Events() {
    }

    public static void raise(String eventNumber, String payload) {
        RAISED.add(new String[] {eventNumber, payload});
    }

    /** Each raised event as {number, payload}; taking them clears the list. */
    public static List<String[]> take() {
        List<String[]> events = new ArrayList<>(RAISED);
        RAISED.clear();
        return events;
    }
}
