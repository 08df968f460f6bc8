// Stands in for the platform's user adapters, user properties manager and authorization service: users read from the repository's user manager.
package host;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;

/**
 * A resolver's user is the authorizable of its session's user id. User properties are nodes under the user's
 * home (the authorizable's node; with Oak's defaults the administrator's is
 * {@code /rep:security/rep:authorizables/rep:users/a/ad/admin}), e.g. {@code profile} and {@code preferences}.
 * The administrator is the admin user.
 */
final class Users implements UserPropertiesManager {

    private final ResourceResolver resolver;

    Users(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    /** The authorizable of the resolver's session user, or null. */
    static Authorizable current(ResourceResolver resolver) {
        Session session = resolver.adaptTo(Session.class);
        return authorizable(session, session.getUserID());
    }

    /** The resolver's session user, or null. */
    static User currentUser(ResourceResolver resolver) {
        return user(resolver.adaptTo(Session.class));
    }

    static boolean hasAdministrativeAccess(Session session) {
        User user = user(session);
        return user != null && user.isAdmin();
    }

    /** The session's user, or null when its id names a group or no one. */
    private static User user(Session session) {
        Authorizable authorizable = authorizable(session, session.getUserID());
        return authorizable == null || authorizable.isGroup() ? null : (User) authorizable;
    }

    /** The authorizable of that id as the session sees it, or null. */
    private static Authorizable authorizable(Session session, String id) {
        try {
            return ((JackrabbitSession) session).getUserManager().getAuthorizable(id);
        } catch (RepositoryException e) {
            throw new IllegalStateException("cannot read the user " + id, e);
        }
    }

    @Override
    public UserProperties getUserProperties(String authorizableId, String relPath) throws RepositoryException {
        return authorizableId == null ? null : getUserProperties(authorizable(resolver.adaptTo(Session.class), authorizableId), relPath);
    }

    @Override
    public UserProperties getUserProperties(Authorizable authorizable, String relPath) throws RepositoryException {
        if (authorizable == null) {
            return null;
        }
        Resource node = resolver.getResource(relPath.isEmpty() ? authorizable.getPath() : authorizable.getPath() + "/" + relPath);
        return node == null ? null : new Properties(node);
    }

    /** The properties of a node under a user's home. */
    private static final class Properties implements UserProperties {
        private final Resource node;

        Properties(Resource node) {
            this.node = node;
        }

        @Override
        public Resource getResource(String relPath) {
            return node.getChild(relPath);
        }

        @Override
        public String getProperty(String relPath) {
            return node.getValueMap().get(relPath, String.class);
        }
    }
}
