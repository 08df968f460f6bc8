/*
 * Renders the column-view preview pane for the configuration item addressed by the request suffix.
 * It shows an icon chosen from the item's primary type and data source type, the title and name,
 * and, when present, the last modified date and modifier, followed by a hidden meta element. The
 * render method reads the suffix resource from the request each time it needs it. It builds one
 * configuration use-object from that resource and a separate meta use-object, then writes the
 * markup to the PrintWriter in document order. Labels are translated for the request locale, text
 * is escaped in "text" context, and attribute values in "attribute" context.
 */
package libs.cq.sharepoint.components.configurations.views.columnpreview;

import com.adobe.cq.cloudconfig.ui.IConfMeta;
import com.adobe.cq.cloudconfig.ui.IMeta;
import com.adobe.cq.cloudconfig.ui.commons.DateFormatter;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.compiler.expression.nodes.BinaryOperator;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Holds no fields, so every call to render starts from its own locals and nothing is shared
 * between requests.
 */
public final class columnpreview__002e__html extends RenderUnit {

    @Override
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
        Object _dynamic_request = bindings.get("request");
        // These start as null and are assigned only by the use calls below; the modified formatter
        // stays null unless a last modified date exists.
        Object _global_configuration = null;
        Object _global_meta = null;
        Object _global_modified = null;

        out.write("\n\n");
        // The configuration shown is the resource addressed by the request suffix
        _global_configuration = renderContext.call("use", IConfMeta.class.getName(), obj().with("useResource", renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_dynamic_request, "requestPathInfo"), "suffixResource")));
        // Takes no arguments; only its actionsRels is used, in the hidden meta element at the end.
        _global_meta = renderContext.call("use", IMeta.class.getName(), obj());
        out.write("\n  <coral-columnview-preview>\n    <coral-columnview-preview-content>\n      <coral-columnview-preview-asset>\n        ");
        // Any suffix resource that is not a cq:Page gets the folder icon; a page gets one only
        // through the data source checks below.
        boolean isFolder = !BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_dynamic_request, "requestPathInfo"), "suffixResource"), "jcr:primaryType"), "cq:Page");
        if (isFolder) {
            out.write("<coral-icon class=\"foundation-collection-item-thumbnail\" icon=\"folder\" size=\"XL\" role=\"img\"></coral-icon>");
        }
        out.write("\n        ");
        // The two data source checks are separate strict equalities with different strings, so at
        // most one of these two icons is written, and a page with any other type gets no icon at
        // all.
        boolean isSharePoint = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_dynamic_request, "requestPathInfo"), "suffixResource"), "jcr:content/dataSourceType"), "SHARE_POINT");
        if (isSharePoint) {
            out.write("<coral-icon class=\"foundation-collection-page-thumbnail\" icon=\"MicrosoftSharePointLogo\" size=\"XL\" role=\"img\"></coral-icon>");
        }
        out.write("\n        ");
        boolean isSharePointList = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_dynamic_request, "requestPathInfo"), "suffixResource"), "jcr:content/dataSourceType"), "SHARE_POINT_LIST");
        if (isSharePointList) {
            out.write("<coral-icon class=\"foundation-collection-page-thumbnail\" icon=\"table\" size=\"XL\" role=\"img\"></coral-icon>");
        }
        out.write("\n      </coral-columnview-preview-asset>\n\n      <coral-columnView-preview-label>");
        // The label is translated for the request's locale first and then escaped as text, so a
        // translated string cannot inject markup.
        Object titleLabel = renderContext.call("xss", renderContext.call("i18n", "Title", obj().with("locale", renderContext.getObjectModel().resolveProperty(_dynamic_request, "locale")).with("i18n", null)), "text");
        out.write(renderContext.getObjectModel().toString(titleLabel));
        out.write("</coral-columnView-preview-label>\n      <coral-columnview-preview-value>");
        // The "&nbsp;" is appended after escaping, so it stays an entity and the value element is
        // never empty, even with no title.
        String titleValue = renderContext.getObjectModel().toString(renderContext.call("xss", renderContext.getObjectModel().resolveProperty(_global_configuration, "title"), "text")) + "&nbsp;";
        out.write(renderContext.getObjectModel().toString(titleValue));
        out.write("</coral-columnview-preview-value>\n\n      <coral-columnView-preview-label>");
        // Unlike the title, the name comes from the suffix resource itself and not from the
        // configuration use-object.
        Object nameLabel = renderContext.call("xss", renderContext.call("i18n", "Name", obj().with("locale", renderContext.getObjectModel().resolveProperty(_dynamic_request, "locale")).with("i18n", null)), "text");
        out.write(renderContext.getObjectModel().toString(nameLabel));
        out.write("</coral-columnView-preview-label>\n      <coral-columnview-preview-value>");
        String nameValue = renderContext.getObjectModel().toString(renderContext.call("xss", renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_dynamic_request, "requestPathInfo"), "suffixResource"), "name"), "text")) + "&nbsp;\n      ";
        out.write(renderContext.getObjectModel().toString(nameValue));
        out.write("</coral-columnview-preview-value>\n\n      ");
        // The label and the value each resolve lastModifiedDate and apply the same truthiness
        // test, so they always appear together or not at all.
        Object lastModifiedForLabel = renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedDate");
        if (renderContext.getObjectModel().toBoolean(lastModifiedForLabel)) {
            out.write("<coral-columnView-preview-label>");
            Object modifiedLabel = renderContext.call("xss", renderContext.call("i18n", "Modified", obj().with("locale", renderContext.getObjectModel().resolveProperty(_dynamic_request, "locale")).with("i18n", null)), "text");
            out.write(renderContext.getObjectModel().toString(modifiedLabel));
            out.write("</coral-columnView-preview-label>");
        }
        out.write("\n      ");
        Object lastModifiedForValue = renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedDate");
        if (renderContext.getObjectModel().toBoolean(lastModifiedForValue)) {
            // The formatter is created only inside this branch, with relative format "r"; its
            // "date" property supplies the visible text below.
            _global_modified = renderContext.call("use", DateFormatter.class.getName(), obj().with("date", renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedDate")).with("relativeFormat", "r"));
            out.write("<coral-columnview-preview-value");
            // The machine-readable datetime attribute gets the date's timeInMillis, while the
            // element text shows the formatted date.
            Object datetimeValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedDate"), "timeInMillis");
            Object datetimeContent = renderContext.call("xss", datetimeValue, "attribute");
            // The attribute is left out when its escaped form is null or empty, or when the raw
            // value is "" or false; a raw true would write a bare attribute without a value.
            boolean showDatetime = null != datetimeContent && !"".equals(datetimeContent) && !"".equals(datetimeValue) && !Boolean.valueOf(false).equals(datetimeValue);
            if (showDatetime) {
                out.write(" datetime");
                boolean datetimeIsTrue = Boolean.valueOf(true).equals(datetimeValue);
                if (!datetimeIsTrue) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(datetimeContent));
                    out.write("\"");
                }
            }
            out.write(">");
            // The trailing "&nbsp;" is added after escaping, as with the title, so the cell keeps
            // content even if the formatted date is empty.
            String modifiedValue = "\n        " + renderContext.getObjectModel().toString(renderContext.call("xss", renderContext.getObjectModel().resolveProperty(_global_modified, "date"), "text")) + "&nbsp;\n      ";
            out.write(renderContext.getObjectModel().toString(modifiedValue));
            out.write("</coral-columnview-preview-value>");
        }
        out.write("\n\n      ");
        // As with the modified date, label and value repeat the same test on lastModifiedBy so
        // they stay paired.
        Object modifiedByForLabel = renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedBy");
        if (renderContext.getObjectModel().toBoolean(modifiedByForLabel)) {
            out.write("<coral-columnView-preview-label>");
            Object modifiedByLabel = renderContext.call("xss", renderContext.call("i18n", "Modified By", obj().with("locale", renderContext.getObjectModel().resolveProperty(_dynamic_request, "locale")).with("i18n", null)), "text");
            out.write(renderContext.getObjectModel().toString(modifiedByLabel));
            out.write("</coral-columnView-preview-label>");
        }
        out.write("\n      ");
        Object modifiedByForValue = renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedBy");
        if (renderContext.getObjectModel().toBoolean(modifiedByForValue)) {
            out.write("<coral-columnview-preview-value>");
            String modifiedByValue = "\n        " + renderContext.getObjectModel().toString(renderContext.call("xss", renderContext.getObjectModel().resolveProperty(_global_configuration, "lastModifiedBy"), "text")) + "&nbsp;";
            out.write(renderContext.getObjectModel().toString(modifiedByValue));
            out.write("</coral-columnview-preview-value>");
        }
        // This element is hidden and carries the item's title and action relations as data
        // attributes, not visible content.
        out.write("\n\n      <div hidden=\"hidden\" class=\"foundation-collection-meta\"");
        Object metaTitleValue = renderContext.getObjectModel().resolveProperty(_global_configuration, "title");
        Object metaTitleContent = renderContext.call("xss", metaTitleValue, "attribute");
        // An empty or missing title drops data-foundation-collection-meta-title entirely instead
        // of writing an empty value.
        boolean showMetaTitle = null != metaTitleContent && !"".equals(metaTitleContent) && !"".equals(metaTitleValue) && !Boolean.valueOf(false).equals(metaTitleValue);
        if (showMetaTitle) {
            out.write(" data-foundation-collection-meta-title");
            boolean metaTitleIsTrue = Boolean.valueOf(true).equals(metaTitleValue);
            if (!metaTitleIsTrue) {
                out.write("=\"");
                out.write(renderContext.getObjectModel().toString(metaTitleContent));
                out.write("\"");
            }
        }
        // An empty action list is rendered as "none"
        Object metaRelValue = renderContext.call("join", renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(_global_meta, "actionsRels"), "isEmpty")) ? "none" : renderContext.getObjectModel().resolveProperty(_global_meta, "actionsRels"), " ");
        Object metaRelContent = renderContext.call("xss", metaRelValue, "attribute");
        // Example: relations ["edit", "delete"] are joined with a space into "edit delete", and an
        // empty list gives "none", so this attribute is normally written with a value.
        boolean showMetaRel = null != metaRelContent && !"".equals(metaRelContent) && !"".equals(metaRelValue) && !Boolean.valueOf(false).equals(metaRelValue);
        if (showMetaRel) {
            out.write(" data-foundation-collection-meta-rel");
            boolean metaRelIsTrue = Boolean.valueOf(true).equals(metaRelValue);
            if (!metaRelIsTrue) {
                out.write("=\"");
                out.write(renderContext.getObjectModel().toString(metaRelContent));
                out.write("\"");
            }
        }
        // The meta element always holds a folder icon, whatever type the item is.
        out.write(">\n        <coral-icon class=\"foundation-collection-item-thumbnail\" icon=\"folder\" size=\"XL\" role=\"img\">\n        </coral-icon>\n      </div>\n    </coral-columnview-preview-content>\n  </coral-columnview-preview>\n\n");
    }
}
