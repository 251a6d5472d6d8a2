// Replacement for the Easemob chat SDK class EMNotifierEvent: small in-memory working version for running the app under Robolectric.
package com.easemob;

/** One chat event: the kind and its data (an EMMessage, or a List of them for offline messages). */
public class EMNotifierEvent {
    public enum Event {
        EventNewMessage, EventNewCMDMessage, EventOfflineMessage, EventDeliveryAck, EventReadAck
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
