// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

public final class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    byte[] getData() {
        return data;
    }
}
