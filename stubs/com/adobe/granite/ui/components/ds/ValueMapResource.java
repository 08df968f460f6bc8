// Stands in for the platform's synthetic resource whose properties are a given value map.
package com.adobe.granite.ui.components.ds;

import org.apache.sling.api.resource.ResourceMetadata;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.resource.ValueMap;

/**
 * A synthetic resource whose value map, whether read directly or got by adapting to ValueMap, is
 * the map given at construction.
 */
public class ValueMapResource extends SyntheticResource {

    private final ValueMap properties;

    public ValueMapResource(ResourceResolver resolver, ResourceMetadata metadata, String resourceType, ValueMap properties) {
        super(resolver, metadata, resourceType);
        this.properties = properties;
    }

    @Override
    public ValueMap getValueMap() {
        return properties;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T adaptTo(Class<T> type) {
        return type == ValueMap.class ? (T) properties : super.adaptTo(type);
    }
}
