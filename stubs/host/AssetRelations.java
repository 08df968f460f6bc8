// Stands in for the platform's granite asset adapter: the relations of an asset read from its content.
package host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import com.adobe.granite.asset.api.Asset;

/**
 * A {@code dam:Asset} resource as a granite asset. Its relations are the multi-valued properties of its
 * {@code jcr:content/related} node: the property named after a relation (for example {@code pages}) holds the
 * paths of the related assets in order; a path with no asset there is left out. Adapting to another type,
 * such as {@code com.day.cq.dam.api.Asset}, adapts the resource.
 */
final class AssetRelations implements Asset {

    private final Resource resource;

    private AssetRelations(Resource resource) {
        this.resource = resource;
    }

    /** The granite asset of a {@code dam:Asset} resource, else null. */
    static Asset of(Resource resource) {
        return ContentAsset.isAsset(resource) ? new AssetRelations(resource) : null;
    }

    @Override
    public Iterator<Asset> listRelated(String name) {
        List<Asset> related = new ArrayList<>();
        Resource relations = resource.getChild("jcr:content/related");
        String[] paths = relations == null ? new String[0] : relations.getValueMap().get(name, new String[0]);
        ResourceResolver resolver = resource.getResourceResolver();
        for (String path : paths) {
            Resource target = resolver.getResource(path);
            Asset asset = target == null ? null : of(target);
            if (asset != null) {
                related.add(asset);
            }
        }
        return related.iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T adaptTo(Class<T> type) {
        return type == Resource.class ? (T) resource : resource.adaptTo(type);
    }
}
