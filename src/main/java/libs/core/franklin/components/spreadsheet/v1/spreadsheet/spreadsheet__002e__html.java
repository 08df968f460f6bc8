/*
 * Writes a standalone HTML page for a spreadsheet. The head holds a spreadsheet:columns meta taken
 * from the columns property and a title taken from jcr:title. The body has an empty root div
 * followed by client library output. That output comes from loading the clientlib template library
 * and calling its all template with one category.
 */
package libs.core.franklin.components.spreadsheet.v1.spreadsheet;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class spreadsheet__002e__html extends RenderUnit {
protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
    Object properties = bindings.get("properties");
    Object clientlib = null;
    out.write("<!doctype html>\n<html lang=\"en\" class=\"spectrum spectrum--medium spectrum--light\">\n<head>\n    <meta charset=\"UTF-8\"/>\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n    <meta name=\"spreadsheet:columns\"");
    Object columnsValue = renderContext.getObjectModel().resolveProperty(properties, "columns");
    Object columnsContent = renderContext.call("xss", columnsValue, "attribute");
    // The content attribute is omitted when the escaped columns value is null or empty, or the raw
    // value is empty or false. A raw value of true writes a bare content attribute.
    boolean showColumns = null != columnsContent && !"".equals(columnsContent) && !"".equals(columnsValue) && !Boolean.valueOf(false).equals(columnsValue);
    if (showColumns) {
        out.write(" content");
        boolean columnsIsTrue = Boolean.valueOf(true).equals(columnsValue);
        if (!columnsIsTrue) {
            out.write("=\"");
            out.write(renderContext.getObjectModel().toString(columnsContent));
            out.write("\"");
        }
    }
    out.write("/>\n    <title>");
    // The title is escaped for text context before it goes inside the title element.
    Object title = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(properties, "jcr:title"), "text");
    out.write(renderContext.getObjectModel().toString(title));
    out.write("</title>\n</head>\n");
// The template library is loaded here, and only its all member is used, at the next step.
clientlib = renderContext.call("use", "/libs/granite/sightly/templates/clientlib.html", obj());
    out.write("<body>\n<div id=\"root\"></div>\n");
    Object allTemplate = renderContext.getObjectModel().resolveProperty(clientlib, "all");
    // The categories option is an array holding a single category name.
    Object categories = new Object[]{"core.franklin.spreadsheet.v1"};
    // The template writes into the same writer, so its output lands after the root div and before
    // the closing body tag.
    this.callUnit(out, renderContext, allTemplate, obj().with("categories", categories));
    out.write("\n</body>\n</html>\n");
}
}
