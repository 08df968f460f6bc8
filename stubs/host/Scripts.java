// Plays the host's script resolution: resource type, selectors and extension to a compiled script class.
package host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.scripting.sightly.render.RenderUnit;

final class Scripts {

    private static final String[] LANGUAGES = {"html", "jsp"};

    private Scripts() {
    }

    /** The class that holds the compiled script at an absolute path, e.g. {@code /libs/a/b/b.html}. */
    static String className(String scriptPath) {
        StringBuilder name = new StringBuilder();
        for (String segment : scriptPath.substring(1).split("/")) {
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(segment.replace(".", "__002e__").replace("-", "__002d__"));
        }
        return name.toString();
    }

    /** Whether the project holds a compiled script at that path. */
    static boolean exists(String scriptPath) {
        try {
            Class.forName(className(scriptPath), false, Scripts.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** An absolute script path: a path relative to the directory of {@code base}, or to /libs. */
    static String absolute(String path, String base) {
        if (path.startsWith("/")) {
            return normalize(path);
        }
        if (base != null) {
            String relative = normalize(base.substring(0, base.lastIndexOf('/') + 1) + path);
            if (path.startsWith(".") || exists(relative)) {
                return relative;
            }
        }
        return normalize("/libs/" + path);
    }

    private static String normalize(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                parts.remove(parts.size() - 1);
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return "/" + String.join("/", parts);
    }

    /**
     * The script for a resource type, selectors and extension, walking up the super types; null when
     * the project has none.
     */
    static String resolve(ResourceResolver resolver, String resourceType, String[] selectors, String extension) {
        Set<String> seen = new LinkedHashSet<>();
        for (String type = resourceType; type != null && seen.add(type); type = resolver.getParentResourceType(type)) {
            String directory = type.startsWith("/") ? type : "/libs/" + type;
            String last = directory.substring(directory.lastIndexOf('/') + 1);
            List<String> names = new ArrayList<>();
            if (selectors.length > 0) {
                names.add(String.join(".", selectors));
                names.add(selectors[0]);
            }
            names.add(last);
            List<String> candidates = new ArrayList<>();
            for (String name : names) {
                if (extension != null && !"html".equals(extension)) {
                    candidates.add(name + "." + extension);
                }
                candidates.add(name);
            }
            if (extension != null) {
                candidates.add(extension);
            }
            for (String candidate : candidates) {
                for (String language : LANGUAGES) {
                    String path = directory + "/" + candidate + "." + language;
                    if (exists(path)) {
                        return path;
                    }
                }
            }
        }
        return null;
    }

    /** Runs the script at the path for the request, writing into the response. */
    static void run(Platform platform, String scriptPath, SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException, ServletException {
        Class<?> script;
        try {
            // not initialized here: a compiled JSP takes the JSP factory when its class initializes
            script = Class.forName(className(scriptPath), false, Scripts.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ServletException("cannot load " + scriptPath, e);
        }
        platform.scripts.push(scriptPath);
        try {
            if (RenderUnit.class.isAssignableFrom(script)) {
                new HtlContext(platform, scriptPath, request, response).render((RenderUnit) instance(script), response.getWriter());
            } else {
                Jsp.run(platform, script.asSubclass(Servlet.class), request, response);
            }
            response.getWriter().flush();
        } finally {
            platform.scripts.pop();
        }
    }

    static <T> T instance(Class<T> type) throws ServletException {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException("cannot load " + type.getName(), e);
        }
    }
}
