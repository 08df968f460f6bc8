// Plays the HTL engine's part: the render context and runtime functions that compiled templates call.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.adapter.Adaptable;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.scripting.sightly.pojo.Use;
import org.apache.sling.scripting.sightly.render.AbstractRuntimeObjectModel;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;
import org.apache.sling.scripting.sightly.render.RuntimeObjectModel;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.owasp.encoder.Encode;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

import com.day.cq.i18n.I18n;

final class HtlContext implements RenderContext {

    /** Property lookup as in Sling: after the plain rules, an adaptable is read as a ValueMap. */
    static final RuntimeObjectModel OBJECT_MODEL = new AbstractRuntimeObjectModel() {
        @Override
        protected Object getProperty(Object target, Object property) {
            Object value = super.getProperty(target, property);
            if (value == null && target instanceof Adaptable && property instanceof String) {
                ValueMap map = ((Adaptable) target).adaptTo(ValueMap.class);
                return map == null ? null : map.get(property);
            }
            return value;
        }
    };

    private static final PolicyFactory HTML_POLICY = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.LINKS)
            .and(Sanitizers.IMAGES).and(Sanitizers.TABLES).and(Sanitizers.STYLES)
            .and(new HtmlPolicyBuilder().allowAttributes("class", "id", "title").globally().toFactory());

    private static final Set<String> ELEMENT_NAMES = new HashSet<>(Arrays.asList(("section nav article aside h1 h2 h3 h4 h5 h6 "
            + "header footer address main p pre blockquote ol ul li dl dt dd figure figcaption div a em strong small s cite q "
            + "dfn abbr data time code var samp kbd sub sup i b u mark ruby rt rp bdi bdo span br wbr ins del table caption "
            + "colgroup col tbody thead tfoot tr td th").split(" ")));

    private static final Pattern SAFE_URI = Pattern.compile("^(?:(?:https?|mailto|tel):|[^:]*(?:[/?#]|$))", Pattern.CASE_INSENSITIVE);

    private final Platform platform;
    private final String scriptPath;
    private final SlingHttpServletRequest request;
    private final SlingHttpServletResponse response;
    private final Bindings bindings;

    HtlContext(Platform platform, String scriptPath, SlingHttpServletRequest request, SlingHttpServletResponse response) {
        this.platform = platform;
        this.scriptPath = scriptPath;
        this.request = request;
        this.response = response;
        this.bindings = new SimpleBindings(platform.bindings(request, response, scriptPath));
    }

    void render(RenderUnit unit, PrintWriter out) {
        unit.render(out, this, new SimpleBindings());
    }

    @Override
    public RuntimeObjectModel getObjectModel() {
        return OBJECT_MODEL;
    }

    @Override
    public Bindings getBindings() {
        return bindings;
    }

    @Override
    public Object call(String function, Object... arguments) {
        Map<?, ?> options = arguments.length > 1 && arguments[1] instanceof Map ? (Map<?, ?>) arguments[1] : Map.of();
        switch (function) {
            case "use":
                return use(OBJECT_MODEL.toString(arguments[0]), options);
            case "xss":
                return xss(arguments[0], OBJECT_MODEL.toString(arguments[1]));
            case "i18n":
                return i18n(OBJECT_MODEL.toString(arguments[0]), options);
            case "join":
                return OBJECT_MODEL.toCollection(arguments[0]).stream().map(OBJECT_MODEL::toString)
                        .collect(Collectors.joining(OBJECT_MODEL.toString(arguments[1])));
            case "format":
                return I18n.format(OBJECT_MODEL.toString(arguments[0]), OBJECT_MODEL.toCollection(options.get("format")).stream()
                        .map(OBJECT_MODEL::toString).toArray());
            case "include":
                // The include options, such as prependPath, appendPath or requestAttributes, are
                // ignored here, unlike HTL's data-sly-include, which applies them.
                return include(OBJECT_MODEL.toString(arguments[0]));
            case "includeResource":
                // The target must already be a Resource, and its options (resource type,
                // selectors, path changes) are ignored. HTL's data-sly-resource also accepts a
                // path string and applies those options.
                return includeResource(arguments[0]);
            default:
                // Any other runtime function, such as URI manipulation, throws here, unlike the
                // Sling HTL engine, which implements it.
                throw new UnsupportedOperationException("runtime function " + function);
        }
    }

    /** A Java use-class by name, a template library by path, or a JavaScript use-script by path. */
    private Object use(String identifier, Map<?, ?> options) {
        Bindings useBindings = new SimpleBindings(new HashMap<>(bindings));
        options.forEach((key, value) -> useBindings.put(String.valueOf(key), value));
        try {
            if (identifier.endsWith(".html")) {
                return Class.forName(Scripts.className(Scripts.absolute(identifier, scriptPath))).getDeclaredConstructor().newInstance();
            }
            if (identifier.endsWith(".js")) {
                return useScript(Scripts.absolute(identifier, scriptPath), useBindings);
            }
            // A Java use-class is only instantiated here and, when it implements Use, initialized.
            // Unlike Sling, this stub never adapts the request or resource to the class, so Sling
            // Models are not built.
            Object object = Class.forName(identifier).getDeclaredConstructor().newInstance();
            if (object instanceof Use) {
                ((Use) object).init(useBindings);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot use " + identifier, e);
        }
    }

    /**
     * Runs a use-script shipped as a resource at its path. The script calls {@code use(function () {...})};
     * the function runs with the use arguments as {@code this} and the script bindings in scope, and its
     * result is the use-object.
     */
    private Object useScript(String path, Bindings useBindings) {
        // Use-scripts are read from the classpath at their path, not resolved through the
        // repository as in Sling.
        InputStream source = HtlContext.class.getResourceAsStream(path);
        if (source == null) {
            throw new IllegalStateException("no use-script at " + path);
        }
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        Bindings scope = engine.createBindings();
        scope.putAll(bindings);
        scope.put("__arguments", useBindings);
        try (Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8)) {
            engine.eval("var __result; function use(fn) { __result = fn.call(__arguments); return __result; }", scope);
            engine.eval(reader, scope);
            return scope.get("__result");
        } catch (IOException | ScriptException e) {
            throw new IllegalStateException("use-script " + path + " failed", e);
        }
    }

    static Object xss(Object value, String context) {
        if (value == null) {
            return null;
        }
        String text = OBJECT_MODEL.toString(value);
        switch (context) {
            case "text":
                return Encode.forHtml(text);
            case "attribute":
                return Encode.forHtmlAttribute(text);
            case "uri":
                return validHref(text);
            case "html":
                return HTML_POLICY.sanitize(text);
            case "elementName":
                return ELEMENT_NAMES.contains(text.toLowerCase(Locale.ROOT)) ? text : null;
            case "unsafe":
                return value;
            default:
                throw new IllegalArgumentException("xss context " + context);
        }
    }

    /** A link kept when its scheme is safe, with the characters an attribute can't hold escaped. */
    static String validHref(String url) {
        String trimmed = url.trim();
        if (!SAFE_URI.matcher(trimmed).find()) {
            return "";
        }
        StringBuilder href = new StringBuilder();
        for (char c : trimmed.toCharArray()) {
            if (c == ' ' || c == '"' || c == '<' || c == '>' || c == '\'' || c == '`') {
                href.append('%').append(String.format("%02X", (int) c));
            } else {
                href.append(c);
            }
        }
        return href.toString();
    }

    private String i18n(String text, Map<?, ?> options) {
        Object locale = options.get("locale");
        // A locale option counts only when it is a Locale object. A locale given as a string,
        // which HTL allows, is ignored here and the request's locale is used instead.
        ResourceBundle bundle = request.getResourceBundle(locale instanceof Locale ? (Locale) locale : request.getLocale());
        try {
            return bundle == null ? text : bundle.getString(text);
        } catch (MissingResourceException e) {
            return text;
        }
    }

    /** Another script of the current component, e.g. {@code plain.html}, on the same request. */
    private String include(String script) {
        Dispatcher.Capture capture = new Dispatcher.Capture(response);
        try {
            Scripts.run(platform, Scripts.absolute(script, scriptPath), request, capture);
        } catch (IOException | ServletException e) {
            throw new IllegalStateException("include of " + script + " failed", e);
        }
        return capture.toString();
    }

    /** A resource rendered by its own script. */
    private String includeResource(Object target) {
        if (target == null) {
            return "";
        }
        Dispatcher.Capture capture = new Dispatcher.Capture(response);
        try {
            request.getRequestDispatcher((Resource) target).include(request, capture);
        } catch (IOException | ServletException e) {
            throw new IllegalStateException("include of " + target + " failed", e);
        }
        return capture.toString();
    }
}
