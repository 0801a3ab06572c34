/*
 * Stand-in for the host platform's KDBizEvent: a business event handed to a subscriber, with its
 * payload (source).
 */
package kd.bos.bec.model;

public class KDBizEvent {
    private final long eventId;
    private final String eventNumber;
    private final String source;

    public KDBizEvent(long eventId, String eventNumber, String source) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }
}
