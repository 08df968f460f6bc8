// Stands in for the platform's asset utilities: titles, metadata values, expiry and the replication queue map.
package com.day.cq.dam.commons.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.tenant.Tenant;

import com.day.cq.dam.api.Asset;

public final class DamUtil {

    /** The pending replications, one child each, in queue order, with the {@code path} and the {@code action} name. */
    public static final String REPLICATION_QUEUE = "/var/replication/queue";

    /** The assets root when no tenant names its own. */
    static final String ASSETS_ROOT = "/content/dam";

    private DamUtil() {
    }

    /** The metadata title ({@code jcr:content/metadata/dc:title}, the first of several), else the name. */
    public static String getTitle(Resource resource) {
        ValueMap metadata = metadata(resource);
        String[] titles = metadata.get("dc:title", String[].class);
        return titles != null && titles.length > 0 && !titles[0].isEmpty() ? titles[0] : resource.getName();
    }

    /** The tenant's {@code dam:assetsRoot}, else {@code /content/dam}. */
    public static String getTenantAssetsRoot(ResourceResolver resolver) {
        Tenant tenant = resolver.adaptTo(Tenant.class);
        return tenant == null ? ASSETS_ROOT : tenant.getProperty("dam:assetsRoot", ASSETS_ROOT);
    }

    /** The property (its first value when multiple) as a string, else the default. */
    public static String getValue(Node node, String property, String defaultValue) {
        try {
            if (node == null || !node.hasProperty(property)) {
                return defaultValue;
            }
            Property value = node.getProperty(property);
            if (!value.isMultiple()) {
                return value.getString();
            }
            return value.getValues().length > 0 ? value.getValues()[0].getString() : defaultValue;
        } catch (RepositoryException e) {
            return defaultValue;
        }
    }

    /** The pending replications by path: the action name and the 0-based queue position of each. */
    public static Map<String, Pair<String, Integer>> buildEntryDepthMap(SlingScriptHelper sling) {
        Map<String, Pair<String, Integer>> entries = new HashMap<>();
        Resource queue = sling.getRequest().getResourceResolver().getResource(REPLICATION_QUEUE);
        if (queue != null) {
            int position = 0;
            for (Resource entry : queue.getChildren()) {
                ValueMap properties = entry.getValueMap();
                entries.put(properties.get("path", ""), Pair.of(properties.get("action", ""), position++));
            }
        }
        return entries;
    }

    /** Whether the asset's expiry time ({@code prism:expirationDate} in its metadata) has passed. */
    public static boolean isExpiredAsset(Asset asset) {
        Calendar expiry = getExpiryTime(asset);
        return expiry != null && expiry.before(Calendar.getInstance());
    }

    /** Whether any sub-asset of the asset has expired. */
    public static boolean isExpiredSubAsset(Resource resource) {
        Resource subassets = resource.getChild("subassets");
        if (subassets != null) {
            for (Resource subasset : subassets.getChildren()) {
                if (isExpiredAsset(subasset.adaptTo(Asset.class))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The asset's expiry time, or null. */
    public static Calendar getExpiryTime(Asset asset) {
        Resource resource = asset == null ? null : asset.adaptTo(Resource.class);
        return resource == null ? null : metadata(resource).get("prism:expirationDate", Calendar.class);
    }

    /** Whether the fragment holds a user-generated-content item (its metadata names a {@code livefyreId}). */
    public static boolean isLivefyreFragment(Resource resource) {
        return metadata(resource).containsKey("livefyreId");
    }

    /** The properties of the asset's {@code jcr:content/metadata}, empty when it has none. */
    static ValueMap metadata(Resource resource) {
        Resource metadata = resource.getChild("jcr:content/metadata");
        return metadata == null ? ValueMap.EMPTY : metadata.getValueMap();
    }
}
