// Stands in for the platform's stock-asset utilities.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public final class StockUtil {

    /** The stock service's configuration; stock is accessible when it exists. */
    static final String CONFIG = "/conf/global/settings/cloudconfigs/stock";

    private StockUtil() {
    }

    /** Whether the asset came from the stock service: its metadata names a {@code stock:id}. */
    public static boolean isStockAsset(Resource resource) {
        return DamUtil.metadata(resource).containsKey("stock:id");
    }

    /** Whether the stock asset was licensed: its metadata holds {@code stock:licensed} true. */
    public static boolean isStockAssetLicensed(Resource resource) {
        return DamUtil.metadata(resource).get("stock:licensed", false);
    }

    public static boolean isStockAccessible(ResourceResolver resolver) {
        return resolver.getResource(CONFIG) != null;
    }
}
