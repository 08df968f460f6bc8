// Stands in for the platform's tenant provider: the tenant the content defines under /etc/tenants.
package host;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.tenant.Tenant;

/**
 * Every resolver, the administrator's or the {@code --user}'s, belongs to the tenant the content defines at
 * {@code /etc/tenants/<id>} (name and description from {@link Tenant#PROP_NAME} and {@link Tenant#PROP_DESCRIPTION});
 * without one it adapts to no tenant.
 */
final class ContentTenant implements Tenant {

    private final Resource root;

    private ContentTenant(Resource root) {
        this.root = root;
    }

    static Tenant of(ResourceResolver resolver) {
        Resource tenants = resolver.getResource("/etc/tenants");
        Iterator<Resource> children = tenants == null ? null : tenants.listChildren();
        return children != null && children.hasNext() ? new ContentTenant(children.next()) : null;
    }

    @Override
    public String getId() {
        return root.getName();
    }

    @Override
    public String getName() {
        return root.getValueMap().get(PROP_NAME, String.class);
    }

    @Override
    public String getDescription() {
        return root.getValueMap().get(PROP_DESCRIPTION, String.class);
    }

    @Override
    public Object getProperty(String name) {
        return root.getValueMap().get(name);
    }

    @Override
    public <T> T getProperty(String name, T defaultValue) {
        return root.getValueMap().get(name, defaultValue);
    }

    @Override
    public Iterator<String> getPropertyNames() {
        return root.getValueMap().keySet().iterator();
    }
}
