/*
 * Renders one column by getting a Container use-object for the current resource and including each
 * of its children in turn. Each child is included with decoration set to false. The output is
 * written straight after a single leading newline, with no markup of its own around it. When the
 * children collection is empty, only that newline is written.
 */
package libs.core.franklin.components.columns.v1.columns.column;

import com.adobe.aem.wcm.franklin.use.Container;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class column__002e__html extends RenderUnit {

    
    /**
     * Writes to out in order. renderContext does the use-object lookup, the property resolution
     * and the resource inclusion, and bindings and arguments are not read here.
     */
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {

        // local variables inside this block
        Object container = null;
        // Caches the converted children collection, so the size test and the loop both walk the
        // same collection instead of converting the property twice.
        Collection childList = null;


        out.write("\n");

        // The use-object is created with an empty option map, obj(), so Container receives no
        // parameters from this template.
        container = renderContext.call("use", Container.class.getName(), obj());
        {Object var_collectionvar0 = renderContext.getObjectModel().resolveProperty(container, "children");
            {long var_size1 = ((childList == null ? (childList = renderContext.getObjectModel().toCollection(var_collectionvar0)) : childList).size());
                {boolean var_testvariable2 = (var_size1 > 0);
                    // With zero children nothing below runs. For example, three children give
                    // var_size1 of 3, so the loop is entered.
                    if (var_testvariable2) {
                        {long var_end4 = (var_size1);
                            {boolean var_validwrapper3 = (0 < var_size1) && (var_end4 > 0);
                                // var_end4 is set equal to var_size1, so this test passes whenever
                                // the size test above did.
                                if (var_validwrapper3) {
                                    {long var_index6 = 0;
                                        for (Object child : ((childList == null ? renderContext.getObjectModel().toCollection(var_collectionvar0) : childList))) {
                                            {boolean var_validwrapper7 = (var_index6 >= 0) && (var_index6 <= var_end4);
                                                // The index runs from 0 to size minus 1, which is
                                                // always at most var_end4. So with three children,
                                                // indices 0, 1 and 2 all pass and every child is
                                                // included.
                                                if (var_validwrapper7) {
                                                    {Object var_includeoptions_8 = obj().with("decoration", "false");
                                                        Object var_includeresult_9 = renderContext.call("includeResource", child, var_includeoptions_8);
                                                        out.write(renderContext.getObjectModel().toString(var_includeresult_9));}
                                                }
                                            }
                                            var_index6 += 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Clears the cache so that any later use of childList converts the property afresh instead
        // of reusing this collection.
        childList = null;

    }

}
