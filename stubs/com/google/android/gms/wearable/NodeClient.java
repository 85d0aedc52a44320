// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;

public class NodeClient {
    NodeClient() {}

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(WatchStandIn.connectedNodes());
    }
}
