// Stands in for the platform's replication status of a resource.
package com.day.cq.replication;

import java.util.List;

public interface ReplicationStatus {

    String NODE_PROPERTY_LAST_REPLICATED = "cq:lastReplicated";
    String NODE_PROPERTY_LAST_REPLICATION_ACTION = "cq:lastReplicationAction";
    String NODE_PROPERTY_LAST_REPLICATED_BY = "cq:lastReplicatedBy";

    /** The queue entries pending for the resource, empty when none. */
    List<ReplicationQueue.Entry> getPending();
}
