// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    MessageClient() {}

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        WatchStandIn.messageListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(WatchStandIn.messageListeners.remove(listener));
    }

    /** Delivers the message to a connected node; fails for a node that isn't connected. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!WatchStandIn.deliver(nodeId, new MessageEvent(path, data, "phone"))) {
            return Tasks.forException(new IllegalStateException("Node not connected: " + nodeId));
        }
        return Tasks.forResult(WatchStandIn.received(nodeId).size());
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
