// Stands in for the platform's language manager: finds the language root of a page.
package com.day.cq.wcm.api;

import org.apache.sling.api.resource.Resource;

public interface LanguageManager {

    /**
     * The language root at or above the resource, or null; with {@code respectContent} a page whose
     * content is flagged {@code cq:isLanguageRoot} counts as well as one named by a language code.
     */
    Resource getLanguageRootResource(Resource resource, boolean respectContent);
}
