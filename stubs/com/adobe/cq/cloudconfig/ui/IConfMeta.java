// Stands in for the cloud-configuration console's use-class describing one configuration or folder.
package com.adobe.cq.cloudconfig.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.script.Bindings;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * Describes the current resource, or the {@code useResource} argument when one is passed: a configuration
 * is a {@code cq:Page} whose {@code jcr:content} holds its title, modification and replication data; any
 * other resource is a folder, read from its own properties.
 */
public class IConfMeta implements Use {

    static final String PROPERTIES_REL = "cq-confadmin-admin-actions-properties-activator";
    static final String DELETE_REL = "cq-confadmin-admin-actions-delete-activator";

    private String title;
    private Calendar lastModifiedDate;
    private Calendar lastPublishedDate;
    private String lastModifiedBy;
    private List<String> quickactionsRels = new ArrayList<>();

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) (bindings.containsKey("useResource") ? bindings.get("useResource") : bindings.get("resource"));
        if (resource == null) {
            return;
        }
        Resource content = resource.getChild("jcr:content");
        ValueMap properties = (content == null ? resource : content).getValueMap();
        title = properties.get("jcr:title", resource.getValueMap().get("jcr:title", resource.getName()));
        lastModifiedDate = first(properties, Calendar.class, "cq:lastModified", "jcr:lastModified");
        lastModifiedBy = first(properties, String.class, "cq:lastModifiedBy", "jcr:lastModifiedBy");
        if ("Activate".equals(properties.get("cq:lastReplicationAction", String.class))) {
            lastPublishedDate = properties.get("cq:lastReplicated", Calendar.class);
        }
        quickactionsRels = rels((SlingHttpServletRequest) bindings.get("request"), resource);
    }

    /**
     * The actions the current user may take on the resource: Edit (properties) for a configuration whose
     * content the user may modify, Delete where the user may remove it.
     */
    static List<String> rels(SlingHttpServletRequest request, Resource resource) {
        List<String> rels = new ArrayList<>();
        Session session = request.getResourceResolver().adaptTo(Session.class);
        if (session == null || resource == null) {
            return rels;
        }
        try {
            AccessControlManager access = session.getAccessControlManager();
            Resource content = resource.getChild("jcr:content");
            boolean configuration = "cq:Page".equals(resource.getValueMap().get("jcr:primaryType", String.class)) && content != null;
            if (configuration && access.hasPrivileges(content.getPath(), privileges(access, Privilege.JCR_MODIFY_PROPERTIES))) {
                rels.add(PROPERTIES_REL);
            }
            Resource parent = resource.getParent();
            if (parent != null && access.hasPrivileges(resource.getPath(), privileges(access, Privilege.JCR_REMOVE_NODE))
                    && access.hasPrivileges(parent.getPath(), privileges(access, Privilege.JCR_REMOVE_CHILD_NODES))) {
                rels.add(DELETE_REL);
            }
        } catch (RepositoryException e) {
            rels.clear();
        }
        return rels;
    }

    private static <T> T first(ValueMap properties, Class<T> type, String name, String fallback) {
        T value = properties.get(name, type);
        return value != null ? value : properties.get(fallback, type);
    }

    private static Privilege[] privileges(AccessControlManager access, String name) throws RepositoryException {
        return new Privilege[] {access.privilegeFromName(name)};
    }

    public String getTitle() {
        return title;
    }

    public Calendar getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Calendar getLastPublishedDate() {
        return lastPublishedDate;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public List<String> getQuickactionsRels() {
        return quickactionsRels;
    }
}
