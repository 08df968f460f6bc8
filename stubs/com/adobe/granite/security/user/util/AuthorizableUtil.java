// Stands in for the platform's authorizable utilities: a user's display name from the profile under the user's home.
package com.adobe.granite.security.user.util;

import org.apache.sling.api.resource.ResourceResolver;

public final class AuthorizableUtil {

    private AuthorizableUtil() {
    }

    /** The display name of the user: TODO */
    public static String getFormattedName(ResourceResolver resolver, String userId) {
        return userId;
    }
}
