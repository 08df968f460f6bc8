// Plays the host's request dispatcher: an include runs the resolved script into the including writer.
package host;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestDispatcherOptions;
import org.apache.sling.api.request.RequestPathInfo;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceWrapper;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.wrappers.SlingHttpServletRequestWrapper;
import org.apache.sling.api.wrappers.SlingHttpServletResponseWrapper;
import org.apache.sling.servlethelpers.MockRequestDispatcherFactory;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;

final class Dispatcher implements MockRequestDispatcherFactory {

    private final Platform platform;

    Dispatcher(Platform platform) {
        this.platform = platform;
    }

    /** A script path (absolute, or relative to the including script) or a resource path. */
    @Override
    public RequestDispatcher getRequestDispatcher(String path, RequestDispatcherOptions options) {
        return new IncludeOnly() {
            @Override
            public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;
                String script = path.endsWith(".jsp") || path.endsWith(".html") ? Scripts.absolute(path, platform.currentScript()) : null;
                if (script != null && Scripts.exists(script)) {
                    Scripts.run(platform, script, slingRequest, (SlingHttpServletResponse) response);
                    return;
                }
                Resource resource = slingRequest.getResourceResolver().getResource(path);
                if (resource == null) {
                    resource = new SyntheticResource(slingRequest.getResourceResolver(), path, null);
                }
                getRequestDispatcher(resource, options).include(request, response);
            }
        };
    }

    @Override
    public RequestDispatcher getRequestDispatcher(Resource resource, RequestDispatcherOptions options) {
        return new IncludeOnly() {
            @Override
            public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                SlingHttpServletRequest parent = (SlingHttpServletRequest) request;
                RequestPathInfo parentInfo = parent.getRequestPathInfo();
                MockRequestPathInfo info = new MockRequestPathInfo(parent.getResourceResolver());
                info.setResourcePath(resource.getPath());
                info.setExtension(parentInfo.getExtension());
                info.setSuffix(parentInfo.getSuffix());
                info.setSelectorString(parentInfo.getSelectorString());
                // Only the forced resource type is taken from the options here. Added or replaced
                // selectors and a replaced suffix are ignored, unlike Sling's dispatcher, which
                // applies them to the included request.
                String forced = options == null ? null : options.getForceResourceType();
                String type = forced != null ? forced : resource.getResourceType();
                String script = Scripts.resolve(parent.getResourceResolver(), type, info.getSelectors(), info.getExtension());
                if (script != null) {
                    Scripts.run(platform, script, new Included(parent, resource, type, info), (SlingHttpServletResponse) response);
                }
            }
        };
    }

    /** Scripts only include; nothing here forwards. */
    private abstract static class IncludeOnly implements RequestDispatcher {
        @Override
        public void forward(ServletRequest request, ServletResponse response) {
            // Forwarding always throws in this stub, unlike Sling's request dispatcher, which
            // supports forward.
            throw new UnsupportedOperationException("forward");
        }
    }

    /** The request as an included script sees it: another resource and path info, shared attributes. */
    static final class Included extends SlingHttpServletRequestWrapper {
        private final Resource resource;
        private final RequestPathInfo info;

        Included(SlingHttpServletRequest parent, Resource resource, String type, RequestPathInfo info) {
            super(parent);
            this.resource = type.equals(resource.getResourceType()) ? resource : new TypedResource(resource, type);
            this.info = info;
        }

        @Override
        public Resource getResource() {
            return resource;
        }

        @Override
        public RequestPathInfo getRequestPathInfo() {
            return info;
        }
    }

    /** A resource rendered with a forced resource type. */
    static final class TypedResource extends ResourceWrapper {
        private final String type;

        TypedResource(Resource resource, String type) {
            super(resource);
            this.type = type;
        }

        @Override
        public String getResourceType() {
            return type;
        }
    }

    /** A response that collects what a script writes. */
    static final class Capture extends SlingHttpServletResponseWrapper {
        private final StringWriter text = new StringWriter();
        private final PrintWriter writer = new PrintWriter(text);

        Capture(SlingHttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public String toString() {
            writer.flush();
            return text.toString();
        }
    }
}
