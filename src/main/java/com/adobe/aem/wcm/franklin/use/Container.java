package com.adobe.aem.wcm.franklin.use;

import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * The child resources of a container (the root of a page, a column), in order.
 */
public class Container implements Use {

    private final List<Resource> children = new ArrayList<>();

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        resource.getChildren().forEach(children::add);
    }

    public List<Resource> getChildren() {
        return children;
    }
}
