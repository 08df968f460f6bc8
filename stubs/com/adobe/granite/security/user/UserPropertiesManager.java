// Stands in for the platform's user properties manager: profiles and preferences under a user's home.
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;

public interface UserPropertiesManager {

    /** The properties at the path under the home of the user, or null when user or node is missing. */
    UserProperties getUserProperties(String authorizableId, String relPath) throws RepositoryException;

    UserProperties getUserProperties(Authorizable authorizable, String relPath) throws RepositoryException;
}
