// Stands in for the platform's replication action: what a queue entry asks for.
package com.day.cq.replication;

public interface ReplicationAction {

    ReplicationActionType getType();
}
