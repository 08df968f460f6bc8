// Plays the host platform's part: an in-memory Oak-backed Sling context with the stand-in services.
package host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeDefinitionTemplate;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.nodetype.PropertyDefinitionTemplate;
import javax.jcr.security.Privilege;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.slf4j.LoggerFactory;

final class Platform extends SlingContextImpl {

    /** Namespaces and node types of the platform that content files may name. */
    private static final String[][] NAMESPACES = {
        {"cq", "http://www.day.com/jcr/cq/1.0"},
        {"dam", "http://www.day.com/dam/1.0"},
        {"granite", "http://www.adobe.com/jcr/granite/1.0"},
        {"tiff", "http://ns.adobe.com/tiff/1.0/"},
        {"exif", "http://ns.adobe.com/exif/1.0/"},
    };
    private static final String[] NODE_TYPES = {
        "cq:Page", "cq:PageContent", "dam:Asset", "dam:AssetContent", "cq:Template", "cq:Component",
        "sling:Folder", "sling:OrderedFolder", "granite:InternalArea",
    };
    private static final String[] MIXIN_TYPES = {"cq:ReplicationStatus", "cq:LiveRelationship"};

    /** The feature toggles switched on (the start's {@code --toggle=<id>} options); all others are off. */
    final Set<String> toggles = new HashSet<>();

    /** The resolver of the {@code --user} the request runs as, or null. */
    private ResourceResolver reader;

    /** The scripts running now, innermost first. */
    final Deque<String> scripts = new ArrayDeque<>();

    Platform() {
        setResourceResolverType(ResourceResolverType.JCR_OAK);
        setUp();
        registerNodeTypes();
        request().setMethod("GET");
        request().setRequestDispatcherFactory(new Dispatcher(this));
        StandIns.register(this);
    }

    /** Loads a JSON content file whose top-level keys are absolute paths, each with its subtree (in file order). */
    void loadContent(InputStream json) throws IOException {
        JsonObject trees;
        try (JsonReader reader = Json.createReader(new InputStreamReader(json, StandardCharsets.UTF_8))) {
            trees = reader.readObject();
        }
        for (Map.Entry<String, JsonValue> entry : trees.entrySet()) {
            String tree = entry.getValue().toString();
            load().json(new ByteArrayInputStream(tree.getBytes(StandardCharsets.UTF_8)), entry.getKey());
        }
        try {
            resourceResolver().commit();
        } catch (PersistenceException e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs the request as the user {@code userId} (the start's {@code --user=<id>}), created if need be with
     * read access to everything and no other rights; without it the request runs as the administrator.
     */
    void runAs(String userId) {
        try {
            Session admin = resourceResolver().adaptTo(Session.class);
            UserManager users = ((JackrabbitSession) admin).getUserManager();
            Authorizable user = users.getAuthorizable(userId);
            if (user == null) {
                user = users.createUser(userId, null);
            }
            AccessControlUtils.addAccessControlEntry(admin, "/", user.getPrincipal(), new String[] {Privilege.JCR_READ}, true);
            admin.save();
            reader = resourceResolver().clone(Map.of(ResourceResolverFactory.USER_IMPERSONATION, userId));
            request = new MockSlingHttpServletRequest(reader, bundleContext());
            request.setMethod("GET");
            request.setRequestDispatcherFactory(new Dispatcher(this));
        } catch (RepositoryException | LoginException e) {
            throw new IllegalStateException("cannot run as " + userId, e);
        }
    }

    /** Switches the feature toggle on, for the toggle router and as a feature flag. */
    void toggle(String id) {
        toggles.add(id);
        StandIns.enableFeature(this, id);
    }

    String currentScript() {
        return scripts.peek();
    }

    /** The objects a script sees: request, response, resource, resolver, sling, log, properties, currentNode. */
    SlingBindings bindings(SlingHttpServletRequest request, SlingHttpServletResponse response, String scriptPath) {
        // Only these objects are bound, unlike the full platform, whose scripts also see objects
        // such as currentPage, pageProperties and wcmmode.
        SlingBindings bindings = new SlingBindings();
        Resource resource = request.getResource();
        bindings.setRequest(request);
        bindings.setResponse(response);
        bindings.setResource(resource);
        bindings.put(SlingBindings.RESOLVER, request.getResourceResolver());
        bindings.setSling(MockSling.newSlingScriptHelper(request, response, bundleContext()));
        bindings.setLog(LoggerFactory.getLogger(scriptPath));
        bindings.put("properties", resource == null ? ValueMap.EMPTY : resource.getValueMap());
        bindings.put("currentNode", resource == null ? null : resource.adaptTo(Node.class));
        return bindings;
    }

    void close() {
        if (reader != null) {
            reader.close();
        }
        tearDown();
    }

    private void registerNodeTypes() {
        try {
            Session session = resourceResolver().adaptTo(Session.class);
            NamespaceRegistry namespaces = session.getWorkspace().getNamespaceRegistry();
            for (String[] ns : NAMESPACES) {
                if (!Arrays.asList(namespaces.getPrefixes()).contains(ns[0])) {
                    namespaces.registerNamespace(ns[0], ns[1]);
                }
            }
            NodeTypeManager types = session.getWorkspace().getNodeTypeManager();
            for (String name : NODE_TYPES) {
                register(types, name, false);
            }
            for (String name : MIXIN_TYPES) {
                register(types, name, true);
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An open node type: any property, any child, orderable. */
    @SuppressWarnings("unchecked")
    private static void register(NodeTypeManager types, String name, boolean mixin) throws RepositoryException {
        if (types.hasNodeType(name)) {
            return;
        }
        // Every platform type registered here is this open, unlike the platform's own node type
        // definitions, which declare specific properties, children and supertypes.
        NodeTypeTemplate type = types.createNodeTypeTemplate();
        type.setName(name);
        type.setMixin(mixin);
        type.setOrderableChildNodes(!mixin);
        if (!mixin) {
            type.setDeclaredSuperTypeNames(new String[] {"nt:base"});
        }
        for (boolean multiple : new boolean[] {false, true}) {
            PropertyDefinitionTemplate property = types.createPropertyDefinitionTemplate();
            property.setName("*");
            property.setRequiredType(PropertyType.UNDEFINED);
            property.setMultiple(multiple);
            type.getPropertyDefinitionTemplates().add(property);
        }
        NodeDefinitionTemplate child = types.createNodeDefinitionTemplate();
        child.setName("*");
        child.setRequiredPrimaryTypeNames(new String[] {"nt:base"});
        child.setDefaultPrimaryTypeName("nt:unstructured");
        child.setSameNameSiblings(false);
        type.getNodeDefinitionTemplates().add(child);
        types.registerNodeType(type, true);
    }
}
