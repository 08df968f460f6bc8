/*
 * Writes the HTML for a title component from a Title use-object. It chooses between two blocks by
 * whether the href property is truthy: without href, the heading holds the escaped text directly;
 * with href, the text is wrapped in an anchor. Each block obtains the use-object, checks the type
 * property as an element name and falls back to h1 when that check yields a falsy value. Each
 * block then writes id, itemid and editor data attributes. The resource binding supplies the path
 * used for itemid.
 */
package libs.core.franklin.components.title.v1.title;

import com.adobe.aem.wcm.franklin.use.Title;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.compiler.expression.nodes.BinaryOperator;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class title__002e__html extends RenderUnit {

protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
        Object titleModel = null;
        Object hrefCondition = null;
        Object voidElements = null;
        Object resource = bindings.get("resource");
        out.write("\n\n");
        // Title without a link
        titleModel = renderContext.call("use", Title.class.getName(), obj());
        // hrefCondition is the negation of href's truthiness, so this block runs only when href is
        // null, empty or otherwise falsy; the second block tests href itself.
        hrefCondition = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(titleModel, "href"));
        if (renderContext.getObjectModel().toBoolean(hrefCondition)) {
            // Element names that take no closing tag; a type listed here gets only its opening
            // tag.
            voidElements = new Object[]{"area", "col", "img", "wbr", "link", "hr", "source", "br", "input", "param", "meta", "embed", "track", "base"};
            // When the elementName check leaves a falsy value, tagAllowed is false and a literal
            // h1 is written instead, with a matching closing h1 below.
            Object tagName = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(titleModel, "type"), "elementName");
            boolean tagAllowed = renderContext.getObjectModel().toBoolean(tagName);
            if (tagAllowed) {
                out.write("<");
                out.write(renderContext.getObjectModel().toString(tagName));
            }
            if (!tagAllowed) {
                out.write("<h1");
            }
            out.write(" data-editor-behavior=\"component\" data-editor-itemmodel=\"title\" data-editor-itemlabel=\"Title\"");
            Object idValue = renderContext.getObjectModel().resolveProperty(titleModel, "id");
            Object idContent = renderContext.call("xss", idValue, "attribute");
            // The id attribute is left out when the escaped value is null or empty, or when the
            // raw value is an empty string or Boolean false; for example, id intro writes
            // id="intro".
            boolean showId = null != idContent && !"".equals(idContent) && !"".equals(idValue) && !Boolean.valueOf(false).equals(idValue);
            if (showId) {
                out.write(" id");
                // A raw value of Boolean true writes a bare id attribute with no value.
                boolean idIsTrue = Boolean.valueOf(true).equals(idValue);
                if (!idIsTrue) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(idContent));
                    out.write("\"");
                }
            }
            // itemid joins a fixed prefix with the attribute-escaped resource path; for example,
            // path /content/page/title gives urn:aemconnection:/content/page/title.
            String itemId = "urn:aemconnection:";
            Object escapedPath = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute");
            itemId += renderContext.getObjectModel().toString(escapedPath);
            out.write(" itemid=\"");
            out.write(renderContext.getObjectModel().toString(itemId));
            out.write("\"");
            out.write(" itemprop=\"jcr:title\" itemtype=\"text\"");
            if (tagAllowed) {
                out.write(">");
            }
            if (!tagAllowed) {
                out.write(">");
            }
            Object escapedText = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(titleModel, "text"), "text");
            out.write(renderContext.getObjectModel().toString(escapedText));
            if (tagAllowed) {
                // voidElements is an array, not a String, so it goes through toCollection before
                // the membership test; for example, type br writes its opening tag and the text
                // with no closing tag, while h2 gets </h2>.
                boolean isVoidElement = BinaryOperator.inOp(tagName, voidElements instanceof String ? voidElements : renderContext.getObjectModel().toCollection(voidElements));
                if (!isVoidElement) {
                    out.write("</");
                    out.write(renderContext.getObjectModel().toString(tagName));
                    out.write(">");
                }
            }
            if (!tagAllowed) {
                out.write("</h1>");
            }
        }
        out.write("\n\n\n");
        // Title wrapped in a link
        titleModel = renderContext.call("use", Title.class.getName(), obj());
        hrefCondition = renderContext.getObjectModel().resolveProperty(titleModel, "href");
        if (renderContext.getObjectModel().toBoolean(hrefCondition)) {
            voidElements = new Object[]{"area", "col", "img", "wbr", "link", "hr", "source", "br", "input", "param", "meta", "embed", "track", "base"};
            Object linkTagName = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(titleModel, "type"), "elementName");
            boolean linkTagAllowed = renderContext.getObjectModel().toBoolean(linkTagName);
            if (linkTagAllowed) {
                out.write("<");
                out.write(renderContext.getObjectModel().toString(linkTagName));
            }
            if (!linkTagAllowed) {
                out.write("<h1");
            }
            // The itemscope value is the constant true; when its attribute check is non-empty, the
            // attribute is written bare, without a value.
            Object itemscopeValue = true;
            Object itemscopeContent = renderContext.call("xss", itemscopeValue, "attribute");
            boolean showItemscope = null != itemscopeContent && !"".equals(itemscopeContent);
            if (showItemscope) {
                out.write(" itemscope");
            }
            String linkItemId = "urn:aemconnection:";
            Object linkEscapedPath = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute");
            linkItemId += renderContext.getObjectModel().toString(linkEscapedPath);
            out.write(" itemid=\"");
            out.write(renderContext.getObjectModel().toString(linkItemId));
            out.write("\"");
            // Unlike the first block, itemtype is component on the heading, and the jcr:title item
            // properties move to the inner anchor.
            out.write(" data-editor-behavior=\"component\" itemtype=\"component\" data-editor-itemmodel=\"title\" data-editor-itemlabel=\"Title\"");
            Object linkIdValue = renderContext.getObjectModel().resolveProperty(titleModel, "id");
            Object linkIdContent = renderContext.call("xss", linkIdValue, "attribute");
            // Applies the same omission rules as the first block's id: null or empty escaped
            // value, empty string or Boolean false raw value.
            boolean showLinkId = null != linkIdContent && !"".equals(linkIdContent) && !"".equals(linkIdValue) && !Boolean.valueOf(false).equals(linkIdValue);
            if (showLinkId) {
                out.write(" id");
                boolean linkIdIsTrue = Boolean.valueOf(true).equals(linkIdValue);
                if (!linkIdIsTrue) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(linkIdContent));
                    out.write("\"");
                }
            }
            if (linkTagAllowed) {
                out.write(">");
            }
            if (!linkTagAllowed) {
                out.write(">");
            }
            out.write("<a itemprop=\"jcr:title\" itemtype=\"text\"");
            Object hrefValue = renderContext.getObjectModel().resolveProperty(titleModel, "href");
            // href is checked in the uri context and follows the same omission rules as id, so a
            // value the check turns into an empty string leaves the anchor without an href
            // attribute.
            Object hrefContent = renderContext.call("xss", hrefValue, "uri");
            boolean showHref = null != hrefContent && !"".equals(hrefContent) && !"".equals(hrefValue) && !Boolean.valueOf(false).equals(hrefValue);
            if (showHref) {
                out.write(" href");
                boolean hrefIsTrue = Boolean.valueOf(true).equals(hrefValue);
                if (!hrefIsTrue) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(hrefContent));
                    out.write("\"");
                }
            }
            out.write(">");
            // The text is escaped in the text context before it goes inside the anchor, as in the
            // first block.
            Object linkEscapedText = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(titleModel, "text"), "text");
            out.write(renderContext.getObjectModel().toString(linkEscapedText));
            out.write("</a>");
            if (linkTagAllowed) {
                // The same void-element test decides whether the heading gets a closing tag after
                // the anchor.
                boolean linkIsVoidElement = BinaryOperator.inOp(linkTagName, voidElements instanceof String ? voidElements : renderContext.getObjectModel().toCollection(voidElements));
                if (!linkIsVoidElement) {
                    out.write("</");
                    out.write(renderContext.getObjectModel().toString(linkTagName));
                    out.write(">");
                }
            }
            if (!linkTagAllowed) {
                out.write("</h1>");
            }
        }
    }
}
