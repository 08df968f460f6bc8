// Stands in for the platform's user properties: a node under a user's home.
package com.adobe.granite.security.user;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;

public interface UserProperties {

    /** The resource at the relative path, or null. */
    Resource getResource(String relPath) throws RepositoryException;

    /** The property at the relative path as a string, or null. */
    String getProperty(String relPath) throws RepositoryException;
}
