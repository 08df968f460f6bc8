package com.adobe.aem.wcm.franklin.use;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * A heading: the text from {@code jcr:title}, the element from {@code type} (e.g. {@code h2}), and
 * the optional {@code id} and link ({@code href}).
 */
public class Title implements Use {

    private String text;
    private String type;
    private String id;
    private String href;

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        ValueMap properties = resource.getValueMap();
        text = properties.get("jcr:title", String.class);
        type = properties.get("type", String.class);
        id = properties.get("id", String.class);
        href = properties.get("href", String.class);
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getHref() {
        return href;
    }
}
