/*
 * Stand-in for Google Play services' DataEventBuffer (not served): the events of one change.
 */
package com.google.android.gms.wearable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(DataEvent event) {
        // Holds exactly one event, whereas Play services may batch several.
        this.events = Collections.singletonList(event);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
