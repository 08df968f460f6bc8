// Stands in for the platform's launch: a copy of part of the content to be promoted back later.
package com.adobe.cq.launches.api;

import java.util.Calendar;

import org.apache.sling.api.resource.Resource;

public interface Launch {

    /** The launch's own resource (with {@code jcr:content}). */
    Resource getResource();

    /** The launch's copy of its source root, at {@code <launch path><source root path>}. */
    Resource getRootResource();

    Calendar getCreated();

    /** When the launch was last promoted, or null when never. */
    Calendar getLastPromoted();

    String getTitle();
}
