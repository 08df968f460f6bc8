// Stands in for the platform's 3D-asset utilities.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

public final class S73DHelper {

    private S73DHelper() {
    }

    /** Whether the asset is a 3D asset: its {@code jcr:content/dam:s7damType} is {@code 3D}. */
    public static boolean isS73D(Resource resource) {
        return "3D".equalsIgnoreCase(content(resource).get("dam:s7damType", ""));
    }

    /** Whether the 3D asset misses dependencies: its {@code jcr:content} lists {@code dam:unresolvedDependencies}. */
    public static boolean isUnResolved(Resource resource) {
        String[] missing = content(resource).get("dam:unresolvedDependencies", String[].class);
        return missing != null && missing.length > 0;
    }

    private static ValueMap content(Resource resource) {
        Resource content = resource.getChild("jcr:content");
        return content == null ? ValueMap.EMPTY : content.getValueMap();
    }
}
