// Stands in for the platform's defineObjects tag: Sling's objects plus the current resource's properties.
package com.day.cq.wcm.tags;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceUtil;

public class DefineObjectsTag extends org.apache.sling.scripting.jsp.taglib.DefineObjectsTag {

    private static final long serialVersionUID = 1L;

    /** Defines Sling's page attributes, then {@code properties}: the value map of the current resource. */
    @Override
    public int doEndTag() {
        int result = super.doEndTag();
        Resource resource = (Resource) pageContext.getAttribute(DEFAULT_RESOURCE_NAME);
        pageContext.setAttribute("properties", ResourceUtil.getValueMap(resource));
        return result;
    }
}
