// Stands in for the platform's replication action types.
package com.day.cq.replication;

public enum ReplicationActionType {
    ACTIVATE("Activate"),
    DEACTIVATE("Deactivate");

    private final String name;

    ReplicationActionType(String name) {
        this.name = name;
    }

    /** The name stored in {@code cq:lastReplicationAction}. */
    public String getName() {
        return name;
    }

}
