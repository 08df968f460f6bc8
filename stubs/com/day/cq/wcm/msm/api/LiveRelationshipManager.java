// Stands in for the platform's live-copy relationship manager.
package com.day.cq.wcm.msm.api;

import org.apache.sling.api.resource.Resource;

public interface LiveRelationshipManager {

    /** Whether the resource is a live copy. */
    boolean hasLiveRelationship(Resource resource);
}
