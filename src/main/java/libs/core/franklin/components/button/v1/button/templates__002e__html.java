package libs.core.franklin.components.button.v1.button;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Holds the button sub-template. Rendering this unit directly writes only a newline.
 */
public final class templates__002e__html extends RenderUnit {

    public templates__002e__html() {
        super();
        // button is registered in the constructor, so callers that resolve the property "button"
        // on this unit get this renderer.
        addSubTemplate("button", new RenderUnit() {

            
            protected final void render(PrintWriter out, Bindings bindings, Bindings arguments,
                    RenderContext renderContext) {

                // local variables inside this block
                Object href = arguments.get("href");
                Object text = arguments.get("text");
                Object type = arguments.get("type");


                out.write("\n    <a");
                {Object var_assignopresult_0 = href;
                    // href is escaped in the uri context and left out when it escapes to empty.
                    Object var_xsspresult_1 = renderContext.call("xss", var_assignopresult_0, "uri");
                    if (((((null != var_xsspresult_1) && !"".equals(var_xsspresult_1)) && !"".equals(var_assignopresult_0)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_0))) {
                        {boolean var_testvariable_2 = Boolean.valueOf(true).equals(var_assignopresult_0);
                            if (!var_testvariable_2) {
                                out.write(" href=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_1));
                                out.write("\"");
                            } else {
                                out.write(" href");
                            }}
                    }}
                {// The button style joins the fixed "button" class, e.g. type "primary" gives
                    // class="button primary".
                    String var_attrcontent_3 = "button " + renderContext.getObjectModel().toString(renderContext.call("xss", type, "attribute"));
                    out.write(" class=\"");
                    out.write(renderContext.getObjectModel().toString(var_attrcontent_3));
                    out.write("\"");}
                out.write(">");
                {Object var_xsspresult_4 = renderContext.call("xss", text, "text");
                    out.write(renderContext.getObjectModel().toString(var_xsspresult_4));}
                out.write("</a>\n");

            }

        });
    }
    
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {

        // The looked-up value is discarded, so this render writes only the newline below.
        getProperty("button");


        out.write("\n");

    }

}
