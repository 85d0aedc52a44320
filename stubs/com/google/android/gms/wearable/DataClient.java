// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    DataClient() {}

    /**
     * Listeners are only stored and this stub never calls them, unlike the real client, which
     * delivers data-layer changes.
     */
    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    /** Opens the bytes that the watch put in the asset. */
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        return Tasks.forResult(new GetFdForAssetResponse(new ByteArrayInputStream(asset.getData())));
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class GetFdForAssetResponse {
        private final InputStream inputStream;

        GetFdForAssetResponse(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
