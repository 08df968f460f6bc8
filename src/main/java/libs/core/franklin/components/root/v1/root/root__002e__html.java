/*
 * Writes a page skeleton: an empty header and footer around a main element. The main element is
 * marked as a container labelled Main, and its itemid is built from the resource path. Its body is
 * the output of including plain.html for the same resource.
 */
package libs.core.franklin.components.root.v1.root;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class root__002e__html extends RenderUnit {
protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
    Object resource = bindings.get("resource");
    out.write("\n<header></header>\n<main");
    // The constant true is escaped for attribute context, and itemscope is written only when the
    // result is non-null and non-empty.
    Object itemscopeContent = renderContext.call("xss", true, "attribute");
    boolean showItemscope = null != itemscopeContent && !"".equals(itemscopeContent);
    if (showItemscope) {
        out.write(" itemscope");
    }
    out.write(" itemtype=\"container\"");
    // The path is escaped for attribute context and then prefixed, so the path /content/page gives
    // urn:aemconnection:/content/page.
    String itemId = "urn:aemconnection:" + renderContext.getObjectModel().toString(
            renderContext.call("xss", renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute"));
    out.write(" itemid=\"");
    out.write(renderContext.getObjectModel().toString(itemId));
    out.write("\"");
    out.write(" data-editor-itemlabel=\"Main\">\n");
    // The included output is turned into a string and written unescaped inside main.
    Object includedResult = renderContext.call("include", "plain.html", obj());
    out.write(renderContext.getObjectModel().toString(includedResult));
    out.write("\n</main>\n<footer></footer>\n");
}
}
