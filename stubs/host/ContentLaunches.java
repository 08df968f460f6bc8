// Stands in for the platform's launch manager: launches read from the repository under /content/launches.
package host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchManager;

/**
 * A launch is a page at any depth under {@code /content/launches} whose {@code jcr:content} names its
 * {@code sourceRootResource}; the launch copy of that root lives at {@code <launch path><source root>}.
 * Its content also holds {@code jcr:title}, its creation date and, once promoted, {@code lastPromoted}. The creation date
 * is {@code jcr:created}, which the repository sets, else {@code created} (content files cannot set {@code jcr:created}).
 */
final class ContentLaunches implements LaunchManager {

    static final String ROOT = "/content/launches";

    private final ResourceResolver resolver;

    ContentLaunches(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Collection<Launch> getLaunches(Resource resource) {
        List<Launch> launches = new ArrayList<>();
        collect(resolver.getResource(ROOT), resource.getPath(), launches);
        return launches;
    }

    private void collect(Resource parent, String path, List<Launch> launches) {
        if (parent == null) {
            return;
        }
        for (Resource child : parent.getChildren()) {
            Resource content = child.getChild("jcr:content");
            String sourceRoot = content == null ? null : content.getValueMap().get("sourceRootResource", String.class);
            if (sourceRoot == null) {
                collect(child, path, launches);
            } else if (path.equals(sourceRoot) || path.startsWith(sourceRoot + "/")) {
                launches.add(new ContentLaunch(child, content.getValueMap(), sourceRoot));
            }
        }
    }

    private static final class ContentLaunch implements Launch {
        private final Resource resource;
        private final ValueMap content;
        private final String sourceRoot;

        ContentLaunch(Resource resource, ValueMap content, String sourceRoot) {
            this.resource = resource;
            this.content = content;
            this.sourceRoot = sourceRoot;
        }

        @Override
        public Resource getResource() {
            return resource;
        }

        @Override
        public Resource getRootResource() {
            return resource.getResourceResolver().getResource(resource.getPath() + sourceRoot);
        }

        @Override
        public Calendar getCreated() {
            return content.get("jcr:created", content.get("created", Calendar.class));
        }

        @Override
        public Calendar getLastPromoted() {
            return content.get("lastPromoted", Calendar.class);
        }

        @Override
        public String getTitle() {
            return content.get("jcr:title", resource.getName());
        }
    }
}
