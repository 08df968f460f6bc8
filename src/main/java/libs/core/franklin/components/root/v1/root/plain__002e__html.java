/*
 * Renders every child of the container given by the Container use-object, in collection order, and
 * writes each one's output between two newlines. The children are fetched once as a collection,
 * counted, and walked with an index. Each child is included as a resource with decoration turned
 * off, and the collection reference is cleared after the loop.
 */
package libs.core.franklin.components.root.v1.root;

import com.adobe.aem.wcm.franklin.use.Container;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class plain__002e__html extends RenderUnit {
protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
    Object container = null;
    Collection<Object> children = null;
    out.write("\n");
// The use-object is created with an empty option map, and only its children property is read
// afterwards.
container = renderContext.call("use", Container.class.getName(), obj());
    Object childrenValue = renderContext.getObjectModel().resolveProperty(container, "children");
    // The collection is converted here and cached in children, so the null check inside the range
    // branch finds it set and does not convert it again.
    long size = (long) (children == null ? children = renderContext.getObjectModel().toCollection(childrenValue) : children).size();
    if (size > 0) {
        long end = size;
        boolean validRange = (long)0 < size && end > 0;
        if (validRange) {
            if (children == null) {
                children = renderContext.getObjectModel().toCollection(childrenValue);
            }
            long index = 0;
            for (Object child : children) {
                // The end value equals the size, so every index passes: with 3 children the
                // indexes 0, 1 and 2 are each no greater than 3.
                boolean inRange = index >= (long)0 && index <= end;
                if (inRange) {
                    // render each child without the component decoration wrapper
                    Object resourceContent = renderContext.call("includeResource", child, obj().with("decoration", "false"));
                    out.write(renderContext.getObjectModel().toString(resourceContent));
                }
                ++index;
            }
        }
    }
    children = null;
    out.write("\n");
}
}
