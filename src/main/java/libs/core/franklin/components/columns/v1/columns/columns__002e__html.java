/*
 * Renders a columns block as nested markup: an outer div, then one div per row, and inside each
 * row one div per cell whose content is the included cell resource. Data flows from a Columns
 * use-object: its classNames feed the outer class attribute, its rows feed the outer loop, and
 * each row's cells feed the inner loop. Each itemid joins the prefix urn:aemconnection: to a path
 * escaped for attribute context, the resource path for the outer div and each cell's path for the
 * cells. cellList is shared by every row and must be cleared after each row, or later rows would
 * repeat the first row's cells.
 */
package libs.core.franklin.components.columns.v1.columns;

import com.adobe.aem.wcm.franklin.use.Columns;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

public final class columns__002e__html extends RenderUnit {

    
    /**
     * Takes the current resource from bindings and writes all markup to out in document order.
     */
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {

        // local variables inside this block
        Object columns = null;
        // The resource is used only for the outer div's itemid path.
        Object resource = bindings.get("resource");
        // rowList and cellList cache converted collections. They are null whenever a new
        // collection is due to be converted.
        Collection rowList = null;
        Collection cellList = null;


        out.write("\n");

        // Columns is created with an empty option map. Its classNames and rows properties drive
        // everything below.
        columns = renderContext.call("use", Columns.class.getName(), obj());
        out.write("<div");
        {Object var_assignopresult_2 = renderContext.getObjectModel().resolveProperty(columns, "classNames");
            Object var_xsspresult_3 = renderContext.call("xss", var_assignopresult_2, "attribute");
            // The class attribute is written only when the escaped value is non-null and
            // non-empty, and the raw value is neither an empty string nor Boolean false. For
            // example, classNames "columns two" gives class="columns two", while "" writes no
            // class attribute at all.
            if (((((null != var_xsspresult_3) && !"".equals(var_xsspresult_3)) && !"".equals(var_assignopresult_2)) && !Boolean.valueOf(false).equals(var_assignopresult_2))) {
                {boolean var_testvariable_4 = Boolean.valueOf(true).equals(var_assignopresult_2);
                    // A raw value of Boolean true writes a bare class attribute with no value.
                    if (!var_testvariable_4) {
                        out.write(" class=\"");
                        out.write(renderContext.getObjectModel().toString(var_xsspresult_3));
                        out.write("\"");
                    } else {
                        out.write(" class");
                    }}
            }}
        out.write(" itemtype=\"container\"");
        {Object var_xsspresult_5 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute");
            // For example, a resource path of /content/site/page/jcr:content/root/columns gives
            // itemid="urn:aemconnection:/content/site/page/jcr:content/root/columns".
            String itemid = "urn:aemconnection:" + renderContext.getObjectModel().toString(var_xsspresult_5);
            out.write(" itemid=\"");
            out.write(renderContext.getObjectModel().toString(itemid));
            out.write("\"");}
        // These editor attributes are fixed text, and this write closes the outer div's opening
        // tag.
        out.write(" data-editor-itemmodel=\"columns\" data-editor-itemlabel=\"Columns\" data-editor-behavior=\"component\">\n    ");
        {Object var_collectionvar6 = renderContext.getObjectModel().resolveProperty(columns, "rows");
            {long var_size7 = ((rowList == null ? (rowList = renderContext.getObjectModel().toCollection(var_collectionvar6)) : rowList).size());
                {boolean var_testvariable8 = (var_size7 > 0);
                    // With no rows, the outer div is written empty and the loop is skipped.
                    if (var_testvariable8) {
                        {long var_end10 = (var_size7);
                            {boolean var_validwrapper9 = (0 < var_size7) && (var_end10 > 0);
                                if (var_validwrapper9) {
                                    {long var_index12 = 0;
                                        // rowList was filled by the size test just above, so the
                                        // loop reuses it rather than converting rows again.
                                        for (Object row : ((rowList == null ? renderContext.getObjectModel().toCollection(var_collectionvar6) : rowList))) {
                                            {boolean var_validwrapper13 = (var_index12 >= 0) && (var_index12 <= var_end10);
                                                if (var_validwrapper13) {
                                                    // Each row gets a plain div with no attributes. It
                                                    // is opened here and closed after its cells.
                                                    out.write("<div>\n        ");
                                                    {Object var_collectionvar14 = renderContext.getObjectModel().resolveProperty(row, "cells");
                                                        {long var_size15 = ((cellList == null ? (cellList = renderContext.getObjectModel().toCollection(var_collectionvar14)) : cellList).size());
                                                            {boolean var_testvariable16 = (var_size15 > 0);
                                                                // A row with no cells still writes its div, just
                                                                // with no cell markup inside.
                                                                if (var_testvariable16) {
                                                                    {long var_end18 = (var_size15);
                                                                        {boolean var_validwrapper17 = (0 < var_size15) && (var_end18 > 0);
                                                                            if (var_validwrapper17) {
                                                                                {long var_index20 = 0;
                                                                                    // Iterates the cellList filled by the size test for
                                                                                    // this row. This relies on cellList having been
                                                                                    // cleared at the end of the previous row.
                                                                                    for (Object cell : ((cellList == null ? renderContext.getObjectModel().toCollection(var_collectionvar14) : cellList))) {
                                                                                        {boolean var_validwrapper21 = (var_index20 >= 0) && (var_index20 <= var_end18);
                                                                                            if (var_validwrapper21) {
                                                                                                // Each cell div carries its own itemid, built from
                                                                                                // the cell's path in the same way as the outer
                                                                                                // div's.
                                                                                                out.write("<div itemtype=\"container\"");
                                                                                                {Object var_xsspresult_22 = renderContext.call("xss", renderContext.getObjectModel().resolveProperty(cell, "path"), "attribute");
                                                                                                    String itemid = "urn:aemconnection:" + renderContext.getObjectModel().toString(var_xsspresult_22);
                                                                                                    out.write(" itemid=\"");
                                                                                                    out.write(renderContext.getObjectModel().toString(itemid));
                                                                                                    out.write("\"");}
                                                                                                out.write(" data-editor-itemlabel=\"Column\">");
                                                                                                {Object var_includeoptions_23 = obj().with("decoration", "false");
                                                                                                    // The cell resource is included without decoration,
                                                                                                    // and its output becomes the only content of the
                                                                                                    // cell div.
                                                                                                    Object var_includeresult_24 = renderContext.call("includeResource", cell, var_includeoptions_23);
                                                                                                    out.write(renderContext.getObjectModel().toString(var_includeresult_24));}
                                                                                                out.write("</div>\n");
                                                                                            }
                                                                                        }
                                                                                        var_index20 += 1;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Without this reset, the size test in the next row
                                                    // would see a non-null cellList and keep the first
                                                    // row's cells. Every later row would then repeat
                                                    // them.
                                                    cellList = null;
                                                    out.write("\n    </div>\n");
                                                }
                                            }
                                            var_index12 += 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Clears the row cache so that any later use converts the rows property afresh.
        rowList = null;
        out.write("\n</div>");

    }

}
