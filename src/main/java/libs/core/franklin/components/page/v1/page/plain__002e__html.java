/*
 * Writes a newline followed only by the markup of the Page use-object's root resource, with no
 * html, head or body wrapper around it.
 */
package libs.core.franklin.components.page.v1.page;

import com.adobe.aem.wcm.franklin.use.Page;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RuntimeObjectModel;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class plain__002e__html extends RenderUnit {

  @Override
  protected final void render(PrintWriter out, Bindings _global, Bindings _arguments, final RenderContext renderContext) {
    RuntimeObjectModel objectModel = renderContext.getObjectModel();
    Object variables = null;

    out.write("\n");
    // The use-object must be created first, because root is resolved from it; empty options are
    // passed.
    variables = renderContext.call("use", Page.class.getName(), obj());
    Object resolveVariable_2 = objectModel.resolveProperty(variables, "root");
    Object includeResource_3_0 = renderContext.call("includeResource", resolveVariable_2, obj());
    out.write(objectModel.toString(includeResource_3_0));
  }
}
