package com.adobe.aem.wcm.franklin.use;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;
import org.apache.sling.scripting.sightly.render.ObjectModel;

/**
 * A page document, read from the page content ({@code jcr:content}, the current resource or the
 * content of the current page): the title ({@code jcr:title}, else the page name); the meta tags
 * (the {@code jcr:description} and the properties of the content's {@code metadata} child, Open
 * Graph keys as {@code property}); the page's {@code scripts}, {@code auxiliaryScripts} and
 * {@code styles}; the site base (the topmost page above or at this one) with the editor JSON files
 * under {@code <base>.resource/}; the editor connection (the request's origin); and the body root
 * (the content's {@code root} child).
 */
public class Page implements Use {

    private static final String CONTENT = "jcr:content";
    private static final String PAGE_TYPE = "cq:Page";

    private String title;
    private final List<Map<String, String>> metadata = new ArrayList<>();
    private String editorConnection;
    private String base;
    private List<Map<String, String>> scripts;
    private List<Map<String, String>> auxiliaryScripts;
    private List<Map<String, String>> styles;
    private Resource root;

    @Override
    public void init(Bindings bindings) {
        Resource resource = (Resource) bindings.get("resource");
        SlingHttpServletRequest request = (SlingHttpServletRequest) bindings.get("request");
        Resource page = CONTENT.equals(resource.getName()) ? resource.getParent() : resource;
        Resource content = page.getChild(CONTENT) != null ? page.getChild(CONTENT) : resource;
        ValueMap properties = content.getValueMap();
        title = properties.get("jcr:title", page.getName());
        String description = properties.get("jcr:description", String.class);
        if (description != null) {
            metadata.add(item("name", "description", "content", description));
        }
        Resource meta = content.getChild("metadata");
        if (meta != null) {
            meta.getValueMap().forEach((key, value) -> {
                if (!key.startsWith("jcr:")) {
                    metadata.add(item(key.startsWith("og:") ? "property" : "name", key, "content", ObjectModel.toString(value)));
                }
            });
        }
        int port = request.getServerPort();
        boolean defaultPort = port <= 0 || port == ("https".equals(request.getScheme()) ? 443 : 80);
        editorConnection = request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
        Resource top = page;
        for (Resource parent = page.getParent(); parent != null && PAGE_TYPE.equals(parent.getValueMap().get("jcr:primaryType"));
                parent = parent.getParent()) {
            top = parent;
        }
        base = top.getPath();
        scripts = items(properties, "scripts", "src", "module");
        auxiliaryScripts = items(properties, "auxiliaryScripts", "src", "module");
        styles = items(properties, "styles", "href", null);
        root = content.getChild("root");
    }

    private static Map<String, String> item(String... pairs) {
        Map<String, String> item = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            item.put(pairs[i], pairs[i + 1]);
        }
        return item;
    }

    /** One item per value of a (multi-valued) property: the value under {@code key}, and the type. */
    private static List<Map<String, String>> items(ValueMap properties, String name, String key, String type) {
        List<Map<String, String>> items = new ArrayList<>();
        for (String value : properties.get(name, new String[0])) {
            items.add(type == null ? item(key, value) : item(key, value, "type", type));
        }
        return items;
    }

    public String getTitle() {
        return title;
    }

    public List<Map<String, String>> getMetadata() {
        return metadata;
    }

    public String getEditorConnection() {
        return editorConnection;
    }

    public String getComponentDefinition() {
        return base + ".resource/component-definition.json";
    }

    public String getComponentModels() {
        return base + ".resource/component-models.json";
    }

    public List<Map<String, String>> getScripts() {
        return scripts;
    }

    public List<Map<String, String>> getAuxiliaryScripts() {
        return auxiliaryScripts;
    }

    public List<Map<String, String>> getStyles() {
        return styles;
    }

    public String getBase() {
        return base;
    }

    public Resource getRoot() {
        return root;
    }
}
