// Stands in for the platform's media-set utilities.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.Resource;

public final class S7SetHelper {

    private S7SetHelper() {
    }

    /** Whether the asset is a media set: its {@code jcr:content/dam:s7damType} ends in {@code Set}. */
    public static boolean isS7Set(Resource resource) {
        Resource content = resource.getChild("jcr:content");
        return content != null && content.getValueMap().get("dam:s7damType", "").endsWith("Set");
    }
}
