// Stands in for the platform's dynamic-media service settings: read from the global media-delivery configuration.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.ResourceResolver;

import com.day.cq.dam.scene7.api.S7Config;

import host.MediaConfigs;

public final class DynamicMediaServicesConfigUtil {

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

    /** A setting of the media configuration of {@code /conf/global}, read as {@link MediaConfigs} reads it. */
    private static String setting(ResourceResolver resolver, String name) {
        S7Config config = MediaConfigs.under(resolver, MediaConfigs.GLOBAL);
        String value = config == null ? null : config.get(name);
        return value == null ? "" : value;
    }
}
