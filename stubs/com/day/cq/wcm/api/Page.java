// Stands in for the platform's page: a cq:Page resource and its jcr:content.
package com.day.cq.wcm.api;

import java.util.Calendar;

import org.apache.sling.api.resource.Resource;

public interface Page {

    /** The page's {@code jcr:content}, or null. */
    Resource getContentResource();

    /** When the page content was last modified, or null. */
    Calendar getLastModified();

    /** The page title, or null. */
    String getTitle();

    String getName();
}
