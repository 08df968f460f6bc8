// Stands in for the platform's authorization service.
package com.adobe.granite.security.authorization;

import javax.jcr.Session;

public interface AuthorizationService {

    /** Whether the session's user is an administrator. */
    boolean hasAdministrativeAccess(Session session);
}
