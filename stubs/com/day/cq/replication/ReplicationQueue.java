// Stands in for the platform's replication queue; only its entries are used.
package com.day.cq.replication;

public interface ReplicationQueue {

    /** One pending replication of a resource. */
    interface Entry {

        /** 0-based. */
        int getQueuePosition();

        ReplicationAction getAction();
    }
}
