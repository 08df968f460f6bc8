/*
 * Renders a section as a div that the editor treats as a component. Optional model and label
 * attributes come from the Section use-object's model and name properties. The section's children
 * are then included without decoration. When metadata is present, a section-metadata block follows
 * with one key/value row per entry. Each collection is converted once, walked with an index, and
 * cleared after its loop.
 */
package libs.core.franklin.components.section.v1.section;

import com.adobe.aem.wcm.franklin.use.Section;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class section__002e__html extends RenderUnit {
protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
    Object section = null;
    Object resource = bindings.get("resource");
    Collection<Object> collection1 = null;
    Collection<Object> collection2 = null;
    out.write("\n");
// The Section use-object supplies the model, name, children and metadata properties read below.
section = renderContext.call("use", Section.class.getName(), obj());
    out.write("<div");
    Object itemscopeContent = renderContext.call("xss", true, "attribute");
    boolean showItemscope = null != itemscopeContent && !"".equals(itemscopeContent);
    if (showItemscope) {
        out.write(" itemscope");
    }
    out.write(" itemtype=\"container\"");
    // This is built the same way as the root main element's itemid: the resource path escaped for
    // attribute context, after the urn:aemconnection: prefix.
    String itemId = "urn:aemconnection:" + renderContext.getObjectModel().toString(
            renderContext.call("xss", renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute"));
    out.write(" itemid=\"");
    out.write(renderContext.getObjectModel().toString(itemId));
    out.write("\"");
    out.write(" data-editor-behavior=\"component\"");
    Object modelValue = renderContext.getObjectModel().resolveProperty(section, "model");
    Object modelContent = renderContext.call("xss", modelValue, "attribute");
    // The attribute is skipped when the escaped value is null or empty, or the raw value is an
    // empty string or false. A model of "text" writes data-editor-itemmodel="text".
    boolean showModel = null != modelContent && !"".equals(modelContent) && !"".equals(modelValue) && !Boolean.valueOf(false).equals(modelValue);
    if (showModel) {
        out.write(" data-editor-itemmodel");
        // A raw value of true writes the bare attribute name with no value.
        boolean modelIsTrue = Boolean.valueOf(true).equals(modelValue);
        if (!modelIsTrue) {
            out.write("=\"");
            out.write(renderContext.getObjectModel().toString(modelContent));
            out.write("\"");
        }
    }
    Object nameValue = renderContext.getObjectModel().resolveProperty(section, "name");
    Object nameContent = renderContext.call("xss", nameValue, "attribute");
    // The same skip and bare-name rules apply to the label taken from name, so a name of "Hero"
    // writes data-editor-itemlabel="Hero".
    boolean showName = null != nameContent && !"".equals(nameContent) && !"".equals(nameValue) && !Boolean.valueOf(false).equals(nameValue);
    if (showName) {
        out.write(" data-editor-itemlabel");
        boolean nameIsTrue = Boolean.valueOf(true).equals(nameValue);
        if (!nameIsTrue) {
            out.write("=\"");
            out.write(renderContext.getObjectModel().toString(nameContent));
            out.write("\"");
        }
    }
    out.write(">\n    ");
    Object childrenValue = renderContext.getObjectModel().resolveProperty(section, "children");
    // The children collection is converted and cached here, so the later null check does not
    // convert it again.
    long childrenSize = (long)(collection1 == null ? (collection1 = renderContext.getObjectModel().toCollection(childrenValue)) : collection1).size();
    if (childrenSize > 0) {
        long childrenEnd = childrenSize;
        boolean childrenValidRange = (long)0 < childrenSize && childrenEnd > 0;
        if (childrenValidRange) {
            if (collection1 == null) {
                collection1 = renderContext.getObjectModel().toCollection(childrenValue);
            }
            long childIndex = 0;
            for (Object child : collection1) {
                // The end value equals the size, so each child index from 0 to size minus 1
                // passes.
                boolean childInRange = childIndex >= (long)0 && childIndex <= childrenEnd;
                if (childInRange) {
                    // render each child without the component decoration wrapper
                    Object resourceContent = renderContext.call("includeResource", child, obj().with("decoration", "false"));
                    out.write(renderContext.getObjectModel().toString(resourceContent));
                }
                ++childIndex;
            }
        }
    }
    collection1 = null;
    out.write("\n    ");
    Object metadataTest = renderContext.getObjectModel().resolveProperty(section, "metadata");
    // The block appears only when metadata is truthy under the object model. If it is truthy but
    // converts to an empty collection, only the outer section-metadata div is written.
    if (renderContext.getObjectModel().toBoolean(metadataTest)) {
        out.write("<div class=\"section-metadata\">\n        ");
        Object metadataValue = renderContext.getObjectModel().resolveProperty(section, "metadata");
        // Each item of this collection is later used as a key to look up its value in metadata.
        long metadataSize = (long)(collection2 == null ? (collection2 = renderContext.getObjectModel().toCollection(metadataValue)) : collection2).size();
        if (metadataSize > 0) {
            long metadataEnd = metadataSize;
            boolean metadataValidRange = (long)0 < metadataSize && metadataEnd > 0;
            if (metadataValidRange) {
                // The inner div wraps all rows and is written only when at least one item exists.
                out.write("<div>");
                if (collection2 == null) {
                    collection2 = renderContext.getObjectModel().toCollection(metadataValue);
                }
                long itemIndex = 0;
                for (Object item : collection2) {
                    boolean itemInRange = itemIndex >= (long)0 && itemIndex <= metadataEnd;
                    if (itemInRange) {
                        // one row per metadata key: the key, then its value
                        out.write("\n            <div>");
                        // The key is escaped for text context and written in the first cell of the
                        // row.
                        Object keyText = renderContext.call("xss", item, "text");
                        out.write(renderContext.getObjectModel().toString(keyText));
                        out.write("</div>\n            <div>");
                        // Metadata is resolved again from the section for each row, and the value
                        // at the key is escaped as text. A key "style" with the value "dark"
                        // yields <div>style</div><div>dark</div>.
                        Object valueText = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(section, "metadata"), item), "text");
                        out.write(renderContext.getObjectModel().toString(valueText));
                        out.write("</div>\n        ");
                    }
                    ++itemIndex;
                }
                out.write("</div>");
            }
        }
        // The metadata collection is cleared after the rows, before the outer div is closed.
        collection2 = null;
        out.write("\n    </div>");
    }
    out.write("\n</div>\n");
}
}
