// Stands in for the platform's inheriting value map: a page content property, else the nearest ancestor page's.
package com.day.cq.commons.inherit;

import org.apache.sling.api.resource.Resource;

public class HierarchyNodeInheritanceValueMap {

    private final Resource pageContent;

    /** Built from a page's {@code jcr:content}. */
    public HierarchyNodeInheritanceValueMap(Resource pageContent) {
        this.pageContent = pageContent;
    }

    /** The property of this page's content, else of the nearest ancestor page's {@code jcr:content}; null when none has it. */
    public <T> T getInherited(String name, Class<T> type) {
        T value = pageContent == null ? null : pageContent.getValueMap().get(name, type);
        Resource page = pageContent == null ? null : pageContent.getParent();
        for (Resource ancestor = page == null ? null : page.getParent(); value == null && ancestor != null; ancestor = ancestor.getParent()) {
            Resource content = ancestor.getChild("jcr:content");
            value = content == null ? null : content.getValueMap().get(name, type);
        }
        return value;
    }
}
