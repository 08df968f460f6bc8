// Stands in for the platform's component configuration: the properties of a component's resource.
package com.adobe.granite.ui.components;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;

public class Config {

    private final ValueMap properties;

    public Config(Resource resource) {
        this.properties = ResourceUtil.getValueMap(resource);
    }

    /** The property converted to the type, or null. */
    public <T> T get(String name, Class<T> type) {
        return properties.get(name, type);
    }

    public ValueMap getProperties() {
        return properties;
    }
}
