/*
 * Renders one table row for a configuration resource in a list view. The row carries attributes
 * for the item path, its data source type and whether it can be navigated into, followed by a
 * selection cell with a type icon, a title cell with quick actions, and a last-modified cell.
 * Icons and row attributes read the "resource" binding directly, while the title, quick actions
 * and date come from a configuration use-object created without arguments. A DateFormatter built
 * from that object's lastModifiedDate supplies the date text. Optional attributes are dropped when
 * their value is empty or false.
 */
package libs.cq.sharepoint.components.configurations.views.row;

import com.adobe.cq.cloudconfig.ui.IConfMeta;
import com.adobe.cq.cloudconfig.ui.commons.DateFormatter;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.compiler.expression.nodes.BinaryOperator;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Holds no fields, so each render call works only with its own locals.
 */
public final class row__002e__html extends RenderUnit {

    @Override
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
        Object _global_configuration = null;
        Object _dynamic_resource = bindings.get("resource");
        Object _global_modified = null;

        out.write("\n");
        // No useResource is passed here, unlike the preview; title, quick actions and the modified
        // date all come from this object.
        _global_configuration = renderContext.call("use", IConfMeta.class.getName(), obj());
        out.write("\n  <tr is=\"coral-table-row\"");
        // Anything other than a page can be navigated into
        String classContent = "foundation-collection-item " + renderContext.getObjectModel().toString(renderContext.call("xss", BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(_dynamic_resource, "jcr:primaryType"), "cq:Page") ? "" : "foundation-collection-navigator", "attribute"));
        // Example: a cq:Page gives class "foundation-collection-item " with a trailing space, and
        // any other type gives "foundation-collection-item foundation-collection-navigator".
        out.write(" class=\"");
        out.write(renderContext.getObjectModel().toString(classContent));
        out.write("\"");
        // The item id is the resource path, escaped for attribute context; an empty path drops the
        // attribute.
        Object itemIdValue = renderContext.getObjectModel().resolveProperty(_dynamic_resource, "path");
        Object itemIdContent = renderContext.call("xss", itemIdValue, "attribute");
        boolean showItemId = null != itemIdContent && !"".equals(itemIdContent) && !"".equals(itemIdValue) && !Boolean.valueOf(false).equals(itemIdValue);
        if (showItemId) {
            out.write(" data-foundation-collection-item-id");
            boolean itemIdIsTrue = Boolean.valueOf(true).equals(itemIdValue);
            if (!itemIdIsTrue) {
                out.write("=\"");
                out.write(renderContext.getObjectModel().toString(itemIdContent));
                out.write("\"");
            }
        }
        // data-source-type carries the raw dataSourceType string, such as SHARE_POINT or
        // SHARE_POINT_LIST, the same values the icon checks below compare against.
        Object sourceTypeValue = renderContext.getObjectModel().resolveProperty(_dynamic_resource, "jcr:content/dataSourceType");
        Object sourceTypeContent = renderContext.call("xss", sourceTypeValue, "attribute");
        boolean showSourceType = null != sourceTypeContent && !"".equals(sourceTypeContent) && !"".equals(sourceTypeValue) && !Boolean.valueOf(false).equals(sourceTypeValue);
        if (showSourceType) {
            out.write(" data-source-type");
            boolean sourceTypeIsTrue = Boolean.valueOf(true).equals(sourceTypeValue);
            if (!sourceTypeIsTrue) {
                out.write("=\"");
                out.write(renderContext.getObjectModel().toString(sourceTypeContent));
                out.write("\"");
            }
        }
        out.write(">\n    <td is=\"coral-table-cell\" coral-table-rowselect>\n      ");
        // Icon choice matches the preview: a folder for any non-page, then at most one data source
        // icon, here without an explicit size.
        boolean isFolder = !BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(_dynamic_resource, "jcr:primaryType"), "cq:Page");
        if (isFolder) {
            out.write("<coral-icon class=\"foundation-collection-item-thumbnail\" icon=\"folder\"></coral-icon>");
        }
        out.write("\n      ");
        boolean isSharePoint = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(_dynamic_resource, "jcr:content/dataSourceType"), "SHARE_POINT");
        if (isSharePoint) {
            out.write("<coral-icon class=\"foundation-collection-page-thumbnail\" icon=\"MicrosoftSharePointLogo\"></coral-icon>");
        }
        out.write("\n      ");
        boolean isSharePointList = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(_dynamic_resource, "jcr:content/dataSourceType"), "SHARE_POINT_LIST");
        if (isSharePointList) {
            out.write("<coral-icon class=\"foundation-collection-page-thumbnail\" icon=\"table\"></coral-icon>");
        }
        out.write("\n    </td>\n    <td is=\"coral-table-cell\" class=\"foundation-collection-item-title\"");
        // The cell's value attribute holds the title escaped for attribute context, separately
        // from the text-escaped title written inside the cell.
        Object titleAttrValue = renderContext.getObjectModel().resolveProperty(_global_configuration, "title");
        Object titleAttrContent = renderContext.call("xss", titleAttrValue, "attribute");
        boolean showTitleAttr = null != titleAttrContent && !"".equals(titleAttrContent) && !"".equals(titleAttrValue) && !Boolean.valueOf(false).equals(titleAttrValue);
        if (showTitleAttr) {
            out.write(" value");
            boolean titleAttrIsTrue = Boolean.valueOf(true).equals(titleAttrValue);
            if (!titleAttrIsTrue) {
                out.write("=\"");
                out.write(renderContext.getObjectModel().toString(titleAttrContent));
                out.write("\"");
            }
        }
        out.write(">");
        String titleText = "\n      " + renderContext.getObjectModel().toString(renderContext.call("xss", renderContext.getObjectModel().resolveProperty(_global_configuration, "title"), "text")) + "\n      ";
        out.write(renderContext.getObjectModel().toString(titleText));
        out.write("<meta class=\"foundation-collection-quickactions\"");
        // An empty quick action list is rendered as "none"
        Object quickactionsValue = renderContext.call("join", renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_global_configuration, "quickactionsRels"), "isEmpty")) ? "none" : renderContext.getObjectModel().resolveProperty(_global_configuration, "quickactionsRels"), " ");
        Object quickactionsContent = renderContext.call("xss", quickactionsValue, "attribute");
        // Example: quick actions ["open"] become "open"; an empty list becomes "none", so the
        // attribute is written with a value in both cases.
        boolean showQuickactions = null != quickactionsContent && !"".equals(quickactionsContent) && !"".equals(quickactionsValue) && !Boolean.valueOf(false).equals(quickactionsValue);
        if (showQuickactions) {
            out.write(" data-foundation-collection-quickactions-rel");
            boolean quickactionsIsTrue = Boolean.valueOf(true).equals(quickactionsValue);
            if (!quickactionsIsTrue) {
                out.write("=\"");
                out.write(renderContext.getObjectModel().toString(quickactionsContent));
                out.write("\"");
            }
        }
        out.write("/>\n    </td>\n    ");
        // Unlike the preview, the formatter and date cell are created without checking that
        // lastModifiedDate exists.
        _global_modified = renderContext.call("use", DateFormatter.class.getName(), obj().with("date", renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedDate")).with("relativeFormat", "r"));
        out.write("<td is=\"coral-table-cell\">");
        // Writes the formatter's "date" property, escaped as text, as the cell's only content.
        String modifiedText = "\n      " + renderContext.getObjectModel().toString(renderContext.call("xss", renderContext.getObjectModel().resolveProperty(_global_modified, "date"), "text")) + "\n    ";
        out.write(renderContext.getObjectModel().toString(modifiedText));
        out.write("</td>\n  </tr>\n\n");
    }
}
