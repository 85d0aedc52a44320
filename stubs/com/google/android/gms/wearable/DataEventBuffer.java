// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    public int getCount() {
        return events.size();
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
