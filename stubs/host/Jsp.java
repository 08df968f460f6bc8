// Plays the JSP engine's part: runs a compiled JSP with Jasper's factory, a servlet config and SlingBindings.
package host;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.scripting.jsp.jasper.runtime.JspFactoryImpl;
import org.apache.sling.servlethelpers.MockServletContext;
import org.slf4j.LoggerFactory;

final class Jsp {

    private static final ServletContext CONTEXT = new Context();

    static {
        JspFactory.setDefaultFactory(new JspFactoryImpl());
    }

    private Jsp() {
    }

    /**
     * Runs the JSP with the request's SlingBindings in place, restoring the including script's afterwards. The class is
     * initialized only here, after this class has set the default JSP factory that compiled JSPs read statically.
     */
    static void run(Platform platform, Class<? extends Servlet> type, SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException, ServletException {
        // A fresh servlet instance is created, initialized and destroyed for every run, whereas
        // Sling's JSP engine keeps the compiled servlet across requests.
        Servlet jsp = Scripts.instance(type);
        jsp.init(new ServletConfig() {
            @Override
            public String getServletName() {
                return jsp.getClass().getName();
            }

            @Override
            public ServletContext getServletContext() {
                return CONTEXT;
            }

            @Override
            public String getInitParameter(String name) {
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        });
        Object previous = request.getAttribute(SlingBindings.class.getName());
        SlingBindings bindings = platform.bindings(request, response, platform.currentScript());
        bindings.put("bindings", bindings);
        request.setAttribute(SlingBindings.class.getName(), bindings);
        try {
            jsp.service(request, response);
        } finally {
            if (previous == null) {
                request.removeAttribute(SlingBindings.class.getName());
            } else {
                request.setAttribute(SlingBindings.class.getName(), previous);
            }
            jsp.destroy();
        }
    }

    /** The servlet context Jasper keeps its application context in: attributes, no init parameters, log to slf4j. */
    private static final class Context extends MockServletContext {
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            return Collections.enumeration(attributes.keySet());
        }

        @Override
        public void setAttribute(String name, Object value) {
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }

        @Override
        public void removeAttribute(String name) {
            attributes.remove(name);
        }

        @Override
        public String getInitParameter(String name) {
            return null;
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }

        @Override
        public void log(String message) {
            LoggerFactory.getLogger(Jsp.class).info(message);
        }

        @Override
        public void log(String message, Throwable error) {
            LoggerFactory.getLogger(Jsp.class).error(message, error);
        }
    }
}
