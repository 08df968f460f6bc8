// Plays the JSP engine's part: runs a compiled JSP with Jasper's factory, a servlet config and SlingBindings.
package host;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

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

final class Jsp {

    private static final ServletContext CONTEXT = new MockServletContext();

    static {
        JspFactory.setDefaultFactory(new JspFactoryImpl());
    }

    private Jsp() {
    }

    /** Runs the JSP with the request's SlingBindings in place, restoring the including script's afterwards. */
    static void run(Platform platform, Servlet jsp, SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException, ServletException {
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
            request.setAttribute(SlingBindings.class.getName(), previous);
            jsp.destroy();
        }
    }
}
