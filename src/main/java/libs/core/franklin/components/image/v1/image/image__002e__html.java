/*
 * Renders an image component as a p element carrying itemscope, an itemid from the resource path
 * and fixed editor attributes. Inside it, the img markup comes from the picture sub-template of
 * templates.html. The call passes alt, width, src and height from the Image use-object, plus a
 * fixed itemprop of fileReference. No itemid argument is passed to the sub-template.
 */
package libs.core.franklin.components.image.v1.image;

import com.adobe.aem.wcm.franklin.use.Image;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class image__002e__html extends RenderUnit {

    
    /**
     * Both use-objects are resolved before any markup is written, and the only markup between the
     * p tags comes from the sub-template call.
     */
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {

        // local variables inside this block
        Object imageTemplates = null;
        Object image = null;
        Object resource = bindings.get("resource");


        out.write("\n");

        // Loads the template file as a use-object. Its picture property is the sub-template
        // invoked below.
        imageTemplates = renderContext.call("use", "core/franklin/components/image/v1/image/templates.html", obj());
        image = renderContext.call("use", Image.class.getName(), obj());
        out.write("<p");
        {Object var_xsspresult_0 = renderContext.call("xss", true, "attribute");
            if (((null != var_xsspresult_0) && !"".equals(var_xsspresult_0))) {
                out.write(" itemscope");
            }}
        {Object var_xsspresult_1 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute");
            String itemid = "urn:aemconnection:" + renderContext.getObjectModel().toString(var_xsspresult_1);
            out.write(" itemid=\"");
            out.write(renderContext.getObjectModel().toString(itemid));
            out.write("\"");}
        out.write(" itemtype=\"component\" data-editor-itemmodel=\"image\" data-editor-itemlabel=\"Image\" data-editor-behavior=\"component\">\n    ");
        {Object var_calleecontext2 = renderContext.getObjectModel().resolveProperty(imageTemplates, "picture");
            Object alt = renderContext.getObjectModel().resolveProperty(image, "alt");
            Object width = renderContext.getObjectModel().resolveProperty(image, "width");
            // itemprop is the only argument not taken from Image.
            Object itemprop = "fileReference";
            Object src = renderContext.getObjectModel().resolveProperty(image, "src");
            Object height = renderContext.getObjectModel().resolveProperty(image, "height");
            // Renders the sub-template with the argument map into the same out, so its picture
            // element lands between the opening and closing p.
            callUnit(out, renderContext, var_calleecontext2,
                    obj().with("alt", alt)
                            .with("width", width)
                            .with("itemprop", itemprop)
                            .with("src", src)
                            .with("height", height));}
        out.write("\n</p>");

    }

}
