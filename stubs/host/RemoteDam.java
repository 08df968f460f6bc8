// Stands in for the platform's remote asset repository configuration, read from the repository.
package host;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import com.adobe.cq.remotedam.config.RemoteDamConfigProvider;

/** A remote asset repository is connected when {@code /conf/global/settings/remotedam} exists; its {@code mountPoint} is the local mount point. */
final class RemoteDam implements RemoteDamConfigProvider {

    static final String CONFIG = "/conf/global/settings/remotedam";

    @Override
    public boolean isConfigured(ResourceResolver resolver, String name) {
        return resolver.getResource(CONFIG) != null;
    }

    /** The mount point, null when not configured. */
    @Override
    public String getRemoteDamMountPoint(ResourceResolver resolver, String name) {
        Resource config = resolver.getResource(CONFIG);
        return config == null ? null : config.getValueMap().get("mountPoint", String.class);
    }
}
