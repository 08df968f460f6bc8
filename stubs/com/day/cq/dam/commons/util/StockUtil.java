// Stands in for the platform's stock-asset utilities.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

public final class StockUtil {

    /** The stock service's configuration; stock is accessible when it exists. */
    static final String CONFIG = "/conf/global/settings/cloudconfigs/stock";

    private StockUtil() {
    }

    /** Whether the asset came from the stock service: its metadata names a {@code stock:id}. */
    public static boolean isStockAsset(Resource resource) {
        return metadata(resource).containsKey("stock:id");
    }

    /** Whether the stock asset was licensed: its metadata holds {@code stock:licensed} true. */
    public static boolean isStockAssetLicensed(Resource resource) {
        return metadata(resource).get("stock:licensed", false);
    }

    public static boolean isStockAccessible(ResourceResolver resolver) {
        return resolver.getResource(CONFIG) != null;
    }

    private static ValueMap metadata(Resource resource) {
        Resource metadata = resource.getChild("jcr:content/metadata");
        return metadata == null ? ValueMap.EMPTY : metadata.getValueMap();
    }
}
