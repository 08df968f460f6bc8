// Stands in for the platform's asset rendition: a file under the asset's jcr:content/renditions.
package com.day.cq.dam.api;

import org.apache.sling.api.resource.ValueMap;

public interface Rendition {

    String getPath();

    String getName();

    String getMimeType();

    /** The properties of the rendition's content node. */
    ValueMap getProperties();

    /** The byte count. */
    long getSize();
}
