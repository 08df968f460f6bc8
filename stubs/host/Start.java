// The start: plays the platform's part for one request and prints what the script wrote and left.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;

import com.adobe.granite.references.Reference;

/**
 * {@code Start <content.json> <request path> [--type=<resource type>] [--toggle=<id> ...] [--user=<id>]
 * [--reference=<source>,<target>[,<type>]] [name=value ...]}: loads the content, resolves the script for the
 * request (resource path with selectors, extension and suffix) and runs it.
 */
public final class Start {

    /** What a run leaves: the response body and the request attributes the script set. */
    public static final class Result {
        public final String body;
        public final Map<String, Object> attributes;
        /** The printed form, taken while the repository is open (an attribute may be a node, unreadable after). */
        private final String text;

        Result(String body, Map<String, Object> attributes) {
            this.body = body;
            this.attributes = attributes;
            StringBuilder text = new StringBuilder(body);
            if (!attributes.isEmpty()) {
                text.append("\n--- request attributes ---\n");
            }
            attributes.forEach((name, value) -> text.append(name).append(" = ").append(describe(value)).append('\n'));
            this.text = text.toString();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** The request attribute under which the references rail hands an item its reference. */
    static final String REFERENCE = "granite.ui.references.reference";

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Start <content.json> <request path> [--type=<resource type>] [--toggle=<id> ...] [--user=<id>]"
                    + " [--reference=<source>,<target>[,<type>]] [name=value ...]");
            System.exit(2);
        }
        int status = 0;
        try (InputStream content = Files.newInputStream(Paths.get(args[0]))) {
            System.out.print(run(content, args[1], Arrays.copyOfRange(args, 2, args.length)));
        } catch (Throwable e) {
            // exit even so: the repository leaves threads behind that would keep the JVM (and exec:java) waiting
            e.printStackTrace();
            status = 1;
        }
        System.exit(status);
    }

    /**
     * Runs one request on the content; options are {@code --type=...}, {@code --toggle=...}, {@code --user=...}, {@code --reference=...} (the
     * references rail's entry, left as request attribute {@code granite.ui.references.reference}) and request parameters
     * {@code name=value}.
     */
    public static Result run(InputStream content, String requestPath, String... options) throws IOException, ServletException {
        Platform platform = new Platform();
        try {
            platform.loadContent(content);
            String forcedType = null;
            String[] reference = null;
            Map<String, Object> parameters = new LinkedHashMap<>();
            for (String option : options) {
                if (option.startsWith("--type=")) {
                    forcedType = option.substring("--type=".length());
                } else if (option.startsWith("--user=")) {
                    platform.runAs(option.substring("--user=".length()));
                } else if (option.startsWith("--toggle=")) {
                    platform.toggle(option.substring("--toggle=".length()));
                } else if (option.startsWith("--reference=")) {
                    reference = option.substring("--reference=".length()).split(",");
                } else {
                    String[] pair = option.split("=", 2);
                    parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }
            MockSlingHttpServletRequest request = platform.request();
            request.setParameterMap(parameters);
            Resource resource = locate(request.getResourceResolver(), requestPath, platform.requestPathInfo());
            if (forcedType != null) {
                resource = new Dispatcher.TypedResource(resource, forcedType);
            }
            request.setResource(resource);
            if (reference != null) {
                request.setAttribute(REFERENCE, reference(request.getResourceResolver(), reference));
            }
            MockRequestPathInfo info = platform.requestPathInfo();
            String script = Scripts.resolve(request.getResourceResolver(), resource.getResourceType(), info.getSelectors(), info.getExtension());
            if (script == null) {
                throw new ServletException("no script in the project for " + resource.getResourceType() + " " + requestPath);
            }
            Set<String> before = new HashSet<>(Collections.list(request.getAttributeNames()));
            Scripts.run(platform, script, request, platform.response());
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (String name : Collections.list(request.getAttributeNames())) {
                if (!before.contains(name)) {
                    attributes.put(name, request.getAttribute(name));
                }
            }
            return new Result(platform.response().getOutputAsString(), attributes);
        } finally {
            platform.close();
        }
    }

    /** A reference from the resource at {@code parts[0]} to that at {@code parts[1]}, of type {@code parts[2]} (null when not given). */
    static Reference reference(ResourceResolver resolver, String[] parts) {
        if (parts.length < 2) {
            throw new IllegalArgumentException("--reference=<source>,<target>[,<type>]");
        }
        Resource source = resolver.getResource(parts[0]);
        Resource target = resolver.getResource(parts[1]);
        if (source == null || target == null) {
            throw new IllegalArgumentException("no resource for reference " + String.join(",", parts));
        }
        String type = parts.length > 2 ? parts[2] : null;
        return new Reference() {
            @Override
            public Resource getSource() {
                return source;
            }

            @Override
            public Resource getTarget() {
                return target;
            }

            @Override
            public String getType() {
                return type;
            }
        };
    }

    /** Splits a request path into the longest existing resource path, selectors, extension and suffix. */
    static Resource locate(ResourceResolver resolver, String requestPath, MockRequestPathInfo info) {
        String resourcePath = requestPath;
        while (resolver.getResource(resourcePath) == null) {
            int dot = resourcePath.lastIndexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("no resource for " + requestPath);
            }
            resourcePath = resourcePath.substring(0, dot);
        }
        String rest = requestPath.substring(resourcePath.length());
        int slash = rest.indexOf('/');
        String dotted = slash < 0 ? rest : rest.substring(0, slash);
        info.setResourcePath(resourcePath);
        if (!dotted.isEmpty()) {
            int lastDot = dotted.lastIndexOf('.');
            info.setExtension(dotted.substring(lastDot + 1));
            info.setSelectorString(lastDot > 0 ? dotted.substring(1, lastDot) : null);
        }
        info.setSuffix(slash < 0 ? null : rest.substring(slash));
        return resolver.getResource(resourcePath);
    }

    /** An attribute as printed: the items of anything iterable (a resource as its properties), else its text. */
    static String describe(Object value) {
        Iterator<?> items = null;
        try {
            if (value != null && !(value instanceof String)) {
                items = (Iterator<?>) value.getClass().getMethod("iterator").invoke(value);
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            items = null;
        }
        if (items == null) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder("[");
        while (items.hasNext()) {
            Object item = items.next();
            text.append("\n  ").append(item instanceof Resource ? new TreeMap<>(((Resource) item).getValueMap()) : item);
        }
        return text.append("\n]").toString();
    }
}
