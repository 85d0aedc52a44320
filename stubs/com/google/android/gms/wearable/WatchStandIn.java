// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import android.net.Uri;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process data layer behind every client, with no watch connected until one is. Its public
 * calls stand for the watch's side and are made by tests and the example, never by the plug-ins.
 */
public final class WatchStandIn {
    static final List<MessageClient.OnMessageReceivedListener> messageListeners = new CopyOnWriteArrayList<>();
    private static final Map<String, ConnectedNode> nodes = new LinkedHashMap<>();

    private WatchStandIn() {}

    /** A watch connects, offering these capabilities. */
    public static synchronized void connectNode(String id, String displayName, String... capabilities) {
        nodes.put(id, new ConnectedNode(new Node(id, displayName), Set.of(capabilities)));
    }

    /** Every watch disconnects. */
    public static synchronized void disconnectAll() {
        nodes.clear();
    }

    /** A connected watch sends a message to the phone: every message listener hears it. */
    public static void sendToPhone(String nodeId, String path, byte[] data) {
        synchronized (WatchStandIn.class) {
            if (!nodes.containsKey(nodeId)) {
                throw new IllegalStateException("Node not connected: " + nodeId);
            }
        }
        for (MessageClient.OnMessageReceivedListener listener : messageListeners) {
            listener.onMessageReceived(new MessageEvent(path, data, nodeId));
        }
    }

    /** The messages that a watch has received, oldest first. */
    public static synchronized List<MessageEvent> received(String nodeId) {
        ConnectedNode node = nodes.get(nodeId);
        return node == null ? List.of() : List.copyOf(node.received);
    }

    /** A watch puts a data item on path: the buffer of its one TYPE_CHANGED event. */
    public static DataEventBuffer changedItem(String path, DataMap dataMap) {
        Uri uri = new Uri.Builder().scheme("wear").authority("*").path(path).build();
        return new DataEventBuffer(List.of(new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(uri, dataMap))));
    }

    static synchronized List<Node> connectedNodes() {
        List<Node> connected = new ArrayList<>();
        nodes.values().forEach(node -> connected.add(node.node));
        return connected;
    }

    static synchronized Set<Node> nodesWith(String capability) {
        Set<Node> found = new LinkedHashSet<>();
        nodes.values().stream().filter(node -> node.capabilities.contains(capability)).forEach(node -> found.add(node.node));
        return found;
    }

    static synchronized boolean deliver(String nodeId, MessageEvent message) {
        ConnectedNode node = nodes.get(nodeId);
        if (node != null) {
            node.received.add(message);
        }
        return node != null;
    }

    private static final class ConnectedNode {
        final Node node;
        final Set<String> capabilities;
        final List<MessageEvent> received = new ArrayList<>();

        ConnectedNode(Node node, Set<String> capabilities) {
            this.node = node;
            this.capabilities = capabilities;
        }
    }
}
