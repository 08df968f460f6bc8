// Stands in for the platform's launch manager: the launches of a resource.
package com.adobe.cq.launches.api;

import java.util.Collection;

import org.apache.sling.api.resource.Resource;

public interface LaunchManager {

    /** The launches whose source root holds the resource. */
    Collection<Launch> getLaunches(Resource resource);
}
