package com.adobe.aem.wcm.franklin.use;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * A section of a page: its {@code model} and {@code name} properties, its child resources, and the
 * properties of its {@code metadata} child (without the repository's own {@code jcr:} ones) as the
 * section metadata.
 */
public class Section implements Use {

    static final String METADATA = "metadata";

    private String model;
    private String name;
    private final List<Resource> children = new ArrayList<>();
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        ValueMap properties = resource.getValueMap();
        model = properties.get("model", String.class);
        name = properties.get("name", String.class);
        for (Resource child : resource.getChildren()) {
            if (METADATA.equals(child.getName())) {
                child.getValueMap().forEach((key, value) -> {
                    if (!key.startsWith("jcr:")) {
                        metadata.put(key, value);
                    }
                });
            } else {
                children.add(child);
            }
        }
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public List<Resource> getChildren() {
        return children;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
