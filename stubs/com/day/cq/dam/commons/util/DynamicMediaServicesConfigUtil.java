// Stands in for the platform's dynamic-media service settings: read from the global media-delivery configuration.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public final class DynamicMediaServicesConfigUtil {

    static final String CONFIG = "/conf/global/settings/cloudconfigs/mediadelivery";

    private DynamicMediaServicesConfigUtil() {
    }

    /** The {@code serviceUrl} of the configuration, or "". */
    public static String getServiceUrl(ResourceResolver resolver) {
        return setting(resolver, "serviceUrl");
    }

    /** The {@code registrationId} of the configuration, or "". */
    public static String getRegistrationId(ResourceResolver resolver) {
        return setting(resolver, "registrationId");
    }

    private static String setting(ResourceResolver resolver, String name) {
        Resource config = resolver.getResource(CONFIG);
        return config == null ? "" : config.getValueMap().get(name, "");
    }
}
