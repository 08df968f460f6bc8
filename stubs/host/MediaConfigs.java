// Stands in for the platform's media-delivery configuration lookup, read from the repository.
package host;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

import com.day.cq.dam.scene7.api.S7Config;
import com.day.cq.dam.scene7.api.S7ConfigResolver;

/**
 * The configuration of a resource lives at {@code <conf root>/settings/cloudconfigs/mediadelivery} (its
 * {@code jcr:content} when it has one), where the conf root is the {@code cq:conf} of the nearest ancestor
 * (or its {@code jcr:content}) that names one, else {@code /conf/global}.
 */
public final class MediaConfigs implements S7ConfigResolver {

    static final String CONFIG = "settings/cloudconfigs/mediadelivery";

    /** The conf root of resources that name none. */
    public static final String GLOBAL = "/conf/global";

    @Override
    public S7Config getS7ConfigForResource(ResourceResolver resolver, Resource resource) {
        String confRoot = GLOBAL;
        for (Resource current = resource; current != null; current = current.getParent()) {
            Resource content = current.getChild("jcr:content");
            String conf = current.getValueMap().get("cq:conf", content == null ? null : content.getValueMap().get("cq:conf", String.class));
            if (conf != null) {
                confRoot = conf;
                break;
            }
        }
        return under(resolver, confRoot);
    }

    /** The configuration under a conf root, or null when it has none. */
    public static S7Config under(ResourceResolver resolver, String confRoot) {
        Resource config = resolver.getResource(confRoot + "/" + CONFIG);
        if (config == null) {
            return null;
        }
        Resource content = config.getChild("jcr:content");
        ValueMap properties = (content == null ? config : content).getValueMap();
        return key -> properties.get(key, String.class);
    }
}
