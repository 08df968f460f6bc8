// Stands in for the platform's client library template library /libs/granite/sightly/templates/clientlib.html.
package libs.granite.sightly.templates;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * The {@code all} template: for each of the {@code categories}, the stylesheet link and the script tag of
 * the client library, served under {@code /etc.clientlibs/} at the category's path (dots as slashes).
 */
public final class clientlib__002e__html extends RenderUnit {

    public clientlib__002e__html() {
        addSubTemplate("all", new RenderUnit() {
            @Override
            protected void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
                for (Object category : renderContext.getObjectModel().toCollection(arguments.get("categories"))) {
                    String path = "/etc.clientlibs/" + renderContext.getObjectModel().toString(category).replace('.', '/');
                    out.write("<link rel=\"stylesheet\" href=\"" + renderContext.call("xss", path + ".css", "uri") + "\" type=\"text/css\">\n");
                    out.write("<script src=\"" + renderContext.call("xss", path + ".js", "uri") + "\"></script>\n");
                }
            }
        });
    }

    @Override
    protected void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
    }
}
