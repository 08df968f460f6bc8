// Stands in for the cloud-configuration console's use-class giving the actions on the selected item.
package com.adobe.cq.cloudconfig.ui;

import java.util.List;

import javax.script.Bindings;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.scripting.sightly.pojo.Use;

/** The actions the current user may take on the item the request's suffix names, else on the current resource. */
public class IMeta implements Use {

    private List<String> actionsRels;

    @Override
    public void init(Bindings bindings) {
        SlingHttpServletRequest request = (SlingHttpServletRequest) bindings.get("request");
        Resource item = request.getRequestPathInfo().getSuffixResource();
        actionsRels = IConfMeta.rels(request, item == null ? (Resource) bindings.get("resource") : item);
    }

    public List<String> getActionsRels() {
        return actionsRels;
    }
}
