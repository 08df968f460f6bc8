package com.adobe.aem.wcm.franklin.use;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * The rich text of a text resource, from its {@code text} property.
 */
public class Text implements Use {

    private String text;

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        text = resource.getValueMap().get("text", String.class);
    }

    public String getText() {
        return text;
    }
}
