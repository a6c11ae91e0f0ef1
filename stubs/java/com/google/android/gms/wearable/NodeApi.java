/*
 * Stand-in for Google Play services' NodeApi (not served). Phone and watch share this process,
 * so the watch is always the one connected node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class NodeApi {
    static final String LOCAL_NODE_ID = "local";

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    private static final Node WATCH = new Node() {
        @Override
        public String getId() {
            return "watch";
        }

        @Override
        public String getDisplayName() {
            return "Watch";
        }
    };

    NodeApi() {
    }

    /**
     * The listener is ignored, so peer connect and disconnect calls never come, unlike Play
     * services.
     */
    public void addListener(GoogleApiClient client, NodeListener listener) {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<GetConnectedNodesResult>(client, new Callable<GetConnectedNodesResult>() {
            @Override
            public GetConnectedNodesResult call() {
                return new GetConnectedNodesResult() {
                    @Override
                    public List<Node> getNodes() {
                        // Always gives the one fixed watch node, whereas Play services lists the
                        // nodes actually connected, possibly none.
                        return Collections.singletonList(WATCH);
                    }

                    @Override
                    public Status getStatus() {
                        return Status.SUCCESS;
                    }
                };
            }
        });
    }
}
