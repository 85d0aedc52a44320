// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import android.content.Context;

/** Every client works on the one in-process data layer of WatchStandIn. */
public final class Wearable {
    private static final MessageClient messageClient = new MessageClient();
    private static final DataClient dataClient = new DataClient();
    private static final CapabilityClient capabilityClient = new CapabilityClient();
    private static final NodeClient nodeClient = new NodeClient();

    private Wearable() {}

    public static MessageClient getMessageClient(Context context) {
        return messageClient;
    }

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return capabilityClient;
    }

    public static NodeClient getNodeClient(Context context) {
        return nodeClient;
    }
}
