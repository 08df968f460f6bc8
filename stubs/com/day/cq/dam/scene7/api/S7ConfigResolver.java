// Stands in for the platform's service that finds the media-delivery configuration for a resource.
package com.day.cq.dam.scene7.api;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public interface S7ConfigResolver {

    /** The configuration that applies to the resource, or null when none does. */
    S7Config getS7ConfigForResource(ResourceResolver resolver, Resource resource);
}
