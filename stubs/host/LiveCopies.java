// Stands in for the platform's live-copy relationship manager: live copies marked in the content.
package host;

import java.util.Arrays;

import org.apache.sling.api.resource.Resource;

import com.day.cq.wcm.msm.api.LiveRelationshipManager;

/** A resource is a live copy when it or its {@code jcr:content} has the mixin {@code cq:LiveRelationship}. */
final class LiveCopies implements LiveRelationshipManager {

    static final String MIXIN = "cq:LiveRelationship";

    @Override
    public boolean hasLiveRelationship(Resource resource) {
        Resource content = resource.getChild("jcr:content");
        return hasMixin(resource) || content != null && hasMixin(content);
    }

    private static boolean hasMixin(Resource resource) {
        return Arrays.asList(resource.getValueMap().get("jcr:mixinTypes", new String[0])).contains(MIXIN);
    }
}
