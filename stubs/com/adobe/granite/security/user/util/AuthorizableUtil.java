// Stands in for the platform's authorizable utilities: a user's display name from the profile under the user's home.
package com.adobe.granite.security.user.util;

import java.util.Objects;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;

public final class AuthorizableUtil {

    private AuthorizableUtil() {
    }

    /**
     * The display name of the user: {@code givenName familyName} (either alone when the other is missing) of the
     * user's {@code profile}, else the user id. Never throws.
     */
    public static String getFormattedName(ResourceResolver resolver, String userId) {
        try {
            UserPropertiesManager users = resolver.adaptTo(UserPropertiesManager.class);
            UserProperties profile = users == null ? null : users.getUserProperties(userId, "profile");
            if (profile != null) {
                String name = (Objects.toString(profile.getProperty("givenName"), "") + " "
                        + Objects.toString(profile.getProperty("familyName"), "")).trim();
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (RepositoryException | RuntimeException e) {
            // no profile to read: the id is the name
        }
        return userId;
    }
}
