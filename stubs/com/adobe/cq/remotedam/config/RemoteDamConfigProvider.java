// Stands in for the platform's remote asset repository configuration.
package com.adobe.cq.remotedam.config;

import org.apache.sling.api.resource.ResourceResolver;

public interface RemoteDamConfigProvider {

    /** Whether a remote asset repository is connected. */
    boolean isConfigured(ResourceResolver resolver, String name);

    /** The local path under which the remote assets are mounted. */
    String getRemoteDamMountPoint(ResourceResolver resolver, String name);
}
