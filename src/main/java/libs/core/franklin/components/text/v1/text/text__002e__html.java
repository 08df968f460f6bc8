/*
 * Writes the HTML for a text component. It obtains a Text use-object through the render context
 * and reads its text property. That text is written unescaped between newlines. When text is
 * falsy, the same output is enclosed in a cq-placeholder paragraph, which is opened before the
 * content and closed after it.
 */
package libs.core.franklin.components.text.v1.text;

import com.adobe.aem.wcm.franklin.use.Text;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class text__002e__html extends RenderUnit {

protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
        Object textModel = null;
        Object text = null;
        out.write("\n");
        textModel = renderContext.call("use", Text.class.getName(), obj());
        text = renderContext.getObjectModel().resolveProperty(textModel, "text");
        // Without text, the output is wrapped in a placeholder paragraph
        if (!renderContext.getObjectModel().toBoolean(text)) {
            out.write("<p class=\"cq-placeholder\">");
        }
        String content = "\n    ";
        // Rich text is written without escaping
        Object rawText = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(textModel, "text"), "unsafe");
        content += renderContext.getObjectModel().toString(rawText) + "\n";
        out.write(renderContext.getObjectModel().toString(content));
        // Tests the same text value again so that the closing tag pairs with the opening one
        // written above.
        if (!renderContext.getObjectModel().toBoolean(text)) {
            out.write("</p>");
        }
    }
}
