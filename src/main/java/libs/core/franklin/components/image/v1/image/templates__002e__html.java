/*
 * Holds one named sub-template, picture, registered in the constructor, which writes a picture
 * element wrapping a single img. Six arguments are read from the caller: src, alt, width, height,
 * itemid and itemprop. src is escaped for URI context and the rest for attribute context. Each is
 * written by the same rule: it is left out when the escaped value is null or empty or the raw
 * value is an empty string or Boolean false, it is written bare when the raw value is Boolean
 * true, and otherwise it is written as name="escaped". The img always ends with itemtype="media".
 * Rendering the file itself writes only a newline, so callers reach the markup through the picture
 * property.
 */
package libs.core.franklin.components.image.v1.image;

import java.io.PrintWriter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class templates__002e__html extends RenderUnit {

    /**
     * Registration happens at construction, so the picture sub-template exists before any caller
     * resolves it by name.
     */
    public templates__002e__html() {
        super();
        addSubTemplate("picture", new RenderUnit() {

            
            // Reads only arguments, never bindings. What appears on the img depends entirely on
            // the map the caller builds.
            protected final void render(PrintWriter out, Bindings bindings, Bindings arguments,
                    RenderContext renderContext) {

                // local variables inside this block
                Object src = arguments.get("src");
                Object alt = arguments.get("alt");
                Object width = arguments.get("width");
                Object height = arguments.get("height");
                // The key is itemid in lower case. A caller that omits it, as the image component
                // does, leaves this null.
                Object itemId = arguments.get("itemid");
                Object itemProp = arguments.get("itemprop");


                // The img tag opens here and stays open while each attribute is decided in turn
                // below.
                out.write("\n    <picture>\n        <img");
                {Object var_assignopresult_0 = src;
                    // src uses the uri context, not attribute, so it is filtered as a URL before
                    // being written.
                    Object var_xsspresult_1 = renderContext.call("xss", var_assignopresult_0, "uri");
                    // For example, a src of /content/dam/photo.jpg whose escaped value is
                    // non-empty gives src="/content/dam/photo.jpg". A src of "" writes no src at
                    // all.
                    if (((((null != var_xsspresult_1) && !"".equals(var_xsspresult_1)) && !"".equals(var_assignopresult_0)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_0))) {
                        {boolean var_testvariable_2 = Boolean.valueOf(true).equals(var_assignopresult_0);
                            // A raw Boolean true is the one case that writes the name alone.
                            if (!var_testvariable_2) {
                                out.write(" src=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_1));
                                out.write("\"");
                            } else {
                                out.write(" src");
                            }}
                    }}
                {Object var_assignopresult_3 = alt;
                    Object var_xsspresult_4 = renderContext.call("xss", var_assignopresult_3, "attribute");
                    // An empty alt text leaves the img with no alt attribute, rather than alt="".
                    if (((((null != var_xsspresult_4) && !"".equals(var_xsspresult_4)) && !"".equals(var_assignopresult_3)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_3))) {
                        {boolean var_testvariable_5 = Boolean.valueOf(true).equals(var_assignopresult_3);
                            if (!var_testvariable_5) {
                                out.write(" alt=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_4));
                                out.write("\"");
                            } else {
                                out.write(" alt");
                            }}
                    }}
                {Object var_assignopresult_6 = width;
                    Object var_xsspresult_7 = renderContext.call("xss", var_assignopresult_6, "attribute");
                    // A width of Boolean false omits the attribute. Any other value is written
                    // through toString of its escaped form.
                    if (((((null != var_xsspresult_7) && !"".equals(var_xsspresult_7)) && !"".equals(var_assignopresult_6)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_6))) {
                        {boolean var_testvariable_8 = Boolean.valueOf(true).equals(var_assignopresult_6);
                            if (!var_testvariable_8) {
                                out.write(" width=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_7));
                                out.write("\"");
                            } else {
                                out.write(" width");
                            }}
                    }}
                {Object var_assignopresult_9 = height;
                    Object var_xsspresult_10 = renderContext.call("xss", var_assignopresult_9, "attribute");
                    if (((((null != var_xsspresult_10) && !"".equals(var_xsspresult_10)) && !"".equals(var_assignopresult_9)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_9))) {
                        {boolean var_testvariable_11 = Boolean.valueOf(true).equals(var_assignopresult_9);
                            if (!var_testvariable_11) {
                                out.write(" height=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_10));
                                out.write("\"");
                            } else {
                                out.write(" height");
                            }}
                    }}
                {Object var_assignopresult_12 = itemId;
                    Object var_xsspresult_13 = renderContext.call("xss", var_assignopresult_12, "attribute");
                    // When itemid is null, the null check on the escaped value decides whether the
                    // attribute appears.
                    if (((((null != var_xsspresult_13) && !"".equals(var_xsspresult_13)) && !"".equals(var_assignopresult_12)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_12))) {
                        {boolean var_testvariable_14 = Boolean.valueOf(true).equals(var_assignopresult_12);
                            if (!var_testvariable_14) {
                                out.write(" itemid=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_13));
                                out.write("\"");
                            } else {
                                out.write(" itemid");
                            }}
                    }}
                {Object var_assignopresult_15 = itemProp;
                    Object var_xsspresult_16 = renderContext.call("xss", var_assignopresult_15, "attribute");
                    // The image component always passes fileReference here, so its img carries
                    // itemprop="fileReference" whenever that value survives escaping.
                    if (((((null != var_xsspresult_16) && !"".equals(var_xsspresult_16)) && !"".equals(var_assignopresult_15)) && !Boolean
                            .valueOf(false).equals(var_assignopresult_15))) {
                        {boolean var_testvariable_17 = Boolean.valueOf(true).equals(var_assignopresult_15);
                            if (!var_testvariable_17) {
                                out.write(" itemprop=\"");
                                out.write(renderContext.getObjectModel().toString(var_xsspresult_16));
                                out.write("\"");
                            } else {
                                out.write(" itemprop");
                            }}
                    }}
                // itemtype is fixed and comes last. The same write self-closes the img and closes
                // the picture element.
                out.write(" itemtype=\"media\"/>\n    </picture>\n");

            }

        });
    }
    
    /**
     * The picture markup is written only when a caller invokes the sub-template, never from this
     * method.
     */
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {

        getProperty("picture");


        out.write("\n");

    }

}
