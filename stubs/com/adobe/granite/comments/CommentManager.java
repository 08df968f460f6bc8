// Stands in for the platform's comment manager.
package com.adobe.granite.comments;

import org.apache.sling.api.resource.Resource;

public interface CommentManager {

    /** The comments of the resource, or null when it has none. */
    <C extends CommentCollection> C getCollection(Resource target, Class<C> collectionType);
}
