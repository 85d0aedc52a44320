// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;

    CapabilityClient() {}

    /** The connected nodes that have the capability. */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(new CapabilityInfo(WatchStandIn.nodesWith(capability)));
    }
}
