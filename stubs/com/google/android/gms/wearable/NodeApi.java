// Stand-in for Google Play services' NodeApi (no registry here serves it): no watch is paired here,
// so the connected nodes are those a test connects.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NodeApi {
    public interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> connected = new ArrayList<>(nodes);
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return connected;
            }
        });
    }

    /**
     * Not part of Play services, where nodes come only from paired devices.
     */
    public void connect(Node node) {
        nodes.add(node);
    }

    public void disconnect(Node node) {
        nodes.remove(node);
    }
}
