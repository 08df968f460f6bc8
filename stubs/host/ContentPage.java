// Stands in for the platform's page adapter and language manager: pages and language roots read from the content.
package host;

import java.util.Calendar;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

import com.day.cq.commons.LanguageUtil;
import com.day.cq.wcm.api.LanguageManager;
import com.day.cq.wcm.api.Page;

/** A {@code cq:Page} resource as a page: title and modification from its {@code jcr:content}. */
final class ContentPage implements Page {

    private final Resource resource;

    private ContentPage(Resource resource) {
        this.resource = resource;
    }

    /** The page of a {@code cq:Page} resource, else null. */
    static Page of(Resource resource) {
        return "cq:Page".equals(resource.getValueMap().get("jcr:primaryType", String.class)) ? new ContentPage(resource) : null;
    }

    @Override
    public Resource getContentResource() {
        return resource.getChild("jcr:content");
    }

    /** {@code cq:lastModified} of the content, else its {@code jcr:lastModified}. */
    @Override
    public Calendar getLastModified() {
        ValueMap content = content();
        return content.get("cq:lastModified", content.get("jcr:lastModified", Calendar.class));
    }

    @Override
    public String getTitle() {
        return content().get("jcr:title", String.class);
    }

    @Override
    public String getName() {
        return resource.getName();
    }

    private ValueMap content() {
        Resource content = getContentResource();
        return content == null ? ValueMap.EMPTY : content.getValueMap();
    }

    /** Language roots: the nearest page at or above a resource that is flagged or named as one. */
    static final class Languages implements LanguageManager {

        @Override
        public Resource getLanguageRootResource(Resource resource, boolean respectContent) {
            for (Resource current = resource; current != null; current = current.getParent()) {
                Resource content = current.getChild("jcr:content");
                boolean flagged = respectContent && content != null && content.getValueMap().get("cq:isLanguageRoot", false);
                if (flagged || LanguageUtil.getLanguage(current.getName()) != null) {
                    return current;
                }
            }
            return null;
        }
    }
}
