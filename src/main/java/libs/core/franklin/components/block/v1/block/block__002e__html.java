/*
 * Renders a block as nested div markup. The outer div describes the block using values from a
 * Block use-object, one inner div follows for each row, and each cell in a row is drawn by the
 * "cell" sub-template registered in the constructor. The constructor must register that
 * sub-template before render runs, because render fetches it with getProperty("cell") and calls it
 * through callUnit once per cell, binding that cell as the "cell" argument. Every attribute value
 * passes through the "xss" call in attribute context, and most attributes are left out when their
 * value is null, empty or false. Only the leading newlines are written when the block has no
 * truthy name.
 */
package libs.core.franklin.components.block.v1.block;

import com.adobe.aem.wcm.franklin.use.Block;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.compiler.expression.nodes.BinaryOperator;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Holds the block's main body in render and one nested unit for cells, and declares no fields of
 * its own; the only shared piece is the sub-template registered once in the constructor.
 */
public final class block__002e__html extends RenderUnit {

    public block__002e__html() {
        // Registers the cell renderer under the name "cell". Render looks it up by that exact
        // name, so the two names must stay identical.
        addSubTemplate("cell", new RenderUnit() {
            // Draws the one cell passed in arguments as "cell". The type checks are separate ifs,
            // not an else chain. A type string can equal at most one of the literals, and a falsy
            // type matches none of them, so at most one div is written. A type such as "video"
            // produces only whitespace.
            protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
                // Variable Declarations
                // ---------------------
                Object cellTemplates = null;
                Object cellButton = null;
                Object cellType = null;
                Object cellComponentTemplates = null;

                
                // Template Variables
                // ---------------------
                Object cell = arguments.get("cell");
                
                // Template Output
                // ---------------------
                // Renders one cell according to its type
                {
                    // The image and button helper templates are loaded on every cell call, before
                    // the type is known, even when the cell needs neither.
                    cellTemplates = renderContext.call("use", new Object[]{"core/franklin/components/image/v1/image/templates.html", obj()});
                    cellButton = renderContext.call("use", new Object[]{"core/franklin/components/button/v1/button/templates.html", obj()});
                    out.write("\n    ");
                    // A richtext value goes through the html context, which keeps the markup that
                    // the filter allows. The text and property branches below use the text
                    // context, which escapes every tag instead.
                    boolean cellIsRichtext = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(cell, "type"), "richtext");
                    if (cellIsRichtext) {
                        out.write("<div>");
                        // The value is wrapped in a newline and indentation so the output keeps
                        // the template's layout inside the div.
                        String cellFallbackResource = "\n        " + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(cell, "value"), "html"})) + "\n    ";
                        out.write(renderContext.getObjectModel().toString(cellFallbackResource));
                        out.write("</div>");
                    }
                    out.write("\n    ");
                    // This flag is true only for type "text". The branch differs from richtext
                    // only in using the text context rather than html.
                    boolean cellIsRichtext_2 = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(cell, "type"), "text");
                    if (cellIsRichtext_2) {
                        out.write("<div>");
                        String cellFallbackResource_2 = "\n        " + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(cell, "value"), "text"})) + "\n    ";
                        out.write(renderContext.getObjectModel().toString(cellFallbackResource_2));
                        out.write("</div>");
                    }
                    out.write("\n    ");
                    boolean cellIsLink = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(cell, "type"), "link");
                    if (cellIsLink) {
                        out.write("<div>\n        ");
                        // Link label: attributes.text when it is truthy, otherwise the link target
                        // itself. A cell with value "/about" and no usable attributes.text shows
                        // "/about" as its text. The variable cellType holds this label, not a
                        // type.
                        cellType = renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(cell, "attributes"), "text")) ? renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(cell, "attributes"), "text") : renderContext.getObjectModel().resolveProperty(cell, "value");
                        out.write("\n        ");
                        // Button style: attributes.type when it is truthy, otherwise the literal
                        // "default". An empty attributes.type therefore also gives "default".
                        cellComponentTemplates = renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(cell, "attributes"), "type")) ? renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(cell, "attributes"), "type") : "default";
                        out.write("\n        ");
                        // The button sub-template is taken from the helper loaded above and called
                        // with href (the cell value), the label and the style. Its output lands
                        // inside this div.
                        callUnit(out, renderContext, renderContext.getObjectModel().resolveProperty(cellButton, "button"), obj().with("href", renderContext.getObjectModel().resolveProperty(cell, "value")).with("text", cellType).with("type", cellComponentTemplates));
                        out.write("\n    </div>");
                    }
                    out.write("\n    ");
                    boolean cellIsImage = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(cell, "type"), "image");
                    if (cellIsImage) {
                        out.write("<div>\n        ");
                        // The picture sub-template gets alt from attributes.alt, itemprop from the
                        // cell's name and src from its value. All three are passed as resolved,
                        // without an xss call in this unit.
                        callUnit(out, renderContext, renderContext.getObjectModel().resolveProperty(cellTemplates, "picture"), obj().with("alt", renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(cell, "attributes"), "alt")).with("itemprop", renderContext.getObjectModel().resolveProperty(cell, "name")).with("src", renderContext.getObjectModel().resolveProperty(cell, "value")));
                        out.write("\n    </div>");
                    }
                    out.write("\n    ");
                    boolean cellIsProperty = BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(cell, "type"), "property");
                    if (cellIsProperty) {
                        out.write("<div>");
                        String cellFallbackResource_3 = "\n        " + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(cell, "value"), "text"})) + "\n    ";
                        out.write(renderContext.getObjectModel().toString(cellFallbackResource_3));
                        out.write("</div>");
                    }
                    out.write("\n    ");
                    // A missing, null, false or empty type counts as false here. Such a cell still
                    // produces a div instead of nothing.
                    boolean cellIsEmpty = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(cell, "type"));
                    if (cellIsEmpty) {
                        out.write("<div></div>");
                    }
                }
                out.write("\n");
            }
        } );
    }

    /**
     * Builds the outer block div, then walks the rows and their cells in order. Each attribute
     * block appends to the tag opened with "<div", so the closing ">" must be written after all of
     * them and before any row markup.
     */
    protected final void render(PrintWriter out, Bindings bindings, Bindings arguments, RenderContext renderContext) {
        // Variable Declarations
        // ---------------------
        Object cell = getProperty("cell");
        Object blockApi = null;

        
        // Template Variables
        // ---------------------
        Object resource = bindings.get("resource");
        // Both collections start null, so the count steps below read them the first time they are
        // needed.
        Collection rows_list = null;
        Collection cells_list = null;
        
        // Template Output
        // ---------------------
        out.write("\n");
        out.write("\n\n");
        {
            // Name, model, classNames, allowedComponents and rows are all read from this
            // use-object.
            blockApi = renderContext.call("use", new Object[]{Block.class.getName(), obj()});
        }
        boolean blockApi_name = renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(blockApi, "name"));
        // Without a truthy name nothing beyond the leading newlines is written, not even an empty
        // wrapper.
        if (blockApi_name) {
            out.write("<div");
            // itemscope
            {
                // The value tested is the escaped constant true, so this check does not depend on
                // block data. When shown, itemscope is written without a value.
                Object blockApi_markup_model_itemScope = renderContext.call("xss", new Object[]{true, "attribute"});
                boolean shouldDisplay = null != blockApi_markup_model_itemScope && !"".equals(blockApi_markup_model_itemScope);
                if (shouldDisplay) {
                    out.write(" itemscope");
                }
            }
            // itemid from the resource path
            {
                // itemid is written unconditionally: the fixed URN prefix followed by the escaped
                // resource path. For example, the path /content/site/page/block yields the prefix
                // immediately followed by /content/site/page/block.
                String blockApi_markup_model_itemId = "urn:aemconnection:" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(resource, "path"), "attribute"}));
                out.write(" itemid=\"");
                out.write(renderContext.getObjectModel().toString(blockApi_markup_model_itemId));
                out.write("\"");
            }
            // itemtype: "container" when components are allowed, otherwise "component"
            {
                // An allowedComponents.size greater than 0 gives "container"; otherwise the value
                // is "component". A size of 3 yields container, and a size of 0 yields component.
                String blockApi_markup_model_itemType = !BinaryOperator.leq(renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(blockApi, "allowedComponents"), "size"), Integer.valueOf(0)) ? "container" : "component";
                Object blockApi_markup_model_itemType_2 = renderContext.call("xss", new Object[]{blockApi_markup_model_itemType, "attribute"});
                boolean shouldDisplay = null != blockApi_markup_model_itemType_2 && !"".equals(blockApi_markup_model_itemType_2) && !"".equals(blockApi_markup_model_itemType) && !Boolean.valueOf(false).equals(blockApi_markup_model_itemType);
                if (shouldDisplay) {
                    out.write(" itemtype");
                    // Neither candidate string is Boolean true, so when the attribute is shown its
                    // value is written in quotes.
                    boolean trueAttribute = Boolean.valueOf(true).equals(blockApi_markup_model_itemType);
                    if (!trueAttribute) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(blockApi_markup_model_itemType_2));
                        out.write("\"");
                    }
                }
            }
            // Written on every rendered block with no condition.
            out.write(" data-editor-behavior=\"component\"");
            // data-editor-itemmodel
            {
                // The rule shared by the conditional attributes: the attribute is left out if the
                // raw value is false or empty, or if its escaped form is null or empty. It is
                // written bare if the raw value is Boolean true. Otherwise it is written as
                // name="escaped value".
                Object blockApi_markup_model_resourceType = renderContext.getObjectModel().resolveProperty(blockApi, "model");
                Object blockApi_markup_model_resourceType_2 = renderContext.call("xss", new Object[]{blockApi_markup_model_resourceType, "attribute"});
                boolean shouldDisplay = null != blockApi_markup_model_resourceType_2 && !"".equals(blockApi_markup_model_resourceType_2) && !"".equals(blockApi_markup_model_resourceType) && !Boolean.valueOf(false).equals(blockApi_markup_model_resourceType);
                if (shouldDisplay) {
                    out.write(" data-editor-itemmodel");
                    boolean trueAttribute = Boolean.valueOf(true).equals(blockApi_markup_model_resourceType);
                    if (!trueAttribute) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(blockApi_markup_model_resourceType_2));
                        out.write("\"");
                    }
                }
            }
            // data-editor-itemlabel
            {
                // The label reuses the same name that gated the whole block, so inside this branch
                // it is truthy.
                Object blockApi_markup_model_itemLabel = renderContext.getObjectModel().resolveProperty(blockApi, "name");
                Object blockApi_markup_model_itemLabel_2 = renderContext.call("xss", new Object[]{blockApi_markup_model_itemLabel, "attribute"});
                boolean shouldDisplay = null != blockApi_markup_model_itemLabel_2 && !"".equals(blockApi_markup_model_itemLabel_2) && !"".equals(blockApi_markup_model_itemLabel) && !Boolean.valueOf(false).equals(blockApi_markup_model_itemLabel);
                if (shouldDisplay) {
                    out.write(" data-editor-itemlabel");
                    boolean trueAttribute = Boolean.valueOf(true).equals(blockApi_markup_model_itemLabel);
                    if (!trueAttribute) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(blockApi_markup_model_itemLabel_2));
                        out.write("\"");
                    }
                }
            }
            // class
            {
                // classNames is written as one attribute string; no separator or merging happens
                // here.
                Object blockApi_markup_model_classAttribute = renderContext.getObjectModel().resolveProperty(blockApi, "classNames");
                Object blockApi_markup_model_classAttribute_2 = renderContext.call("xss", new Object[]{blockApi_markup_model_classAttribute, "attribute"});
                boolean shouldDisplay = null != blockApi_markup_model_classAttribute_2 && !"".equals(blockApi_markup_model_classAttribute_2) && !"".equals(blockApi_markup_model_classAttribute) && !Boolean.valueOf(false).equals(blockApi_markup_model_classAttribute);
                if (shouldDisplay) {
                    out.write(" class");
                    boolean trueAttribute = Boolean.valueOf(true).equals(blockApi_markup_model_classAttribute);
                    if (!trueAttribute) {
                        out.write("=\"");
                        out.write(renderContext.getObjectModel().toString(blockApi_markup_model_classAttribute_2));
                        out.write("\"");
                    }
                }
            }
            out.write(">\n    ");
            Object block_rows = renderContext.getObjectModel().resolveProperty(blockApi, "rows");
            // The row collection is read once to count it and kept in rows_list. The loop below
            // iterates that same collection.
            long rows_count = (rows_list == null ? (rows_list = renderContext.getObjectModel().toCollection(block_rows)) : rows_list).size();
            boolean rows_notEmpty = rows_count > 0;
            if (rows_notEmpty) {
                long rows_end = rows_count;
                boolean rows_validStartEnd = 0 < rows_count && rows_end > 0;
                if (rows_validStartEnd) {
                    if (rows_list == null) {
                        rows_list = renderContext.getObjectModel().toCollection(block_rows);
                    }
                    long rows_index = 0;
                    for (Object row : rows_list) {

                        // rows_index runs from 0 to the count minus 1 and rows_end equals the
                        // count, so this test lets every row through.
                        boolean rows_isInRange = rows_index >= 0 && rows_index <= rows_end;
                        if (rows_isInRange) {
                            out.write("<div");
                            // itemscope when the row has a path
                            {
                                // A truthy path becomes Boolean true, which the check below writes
                                // as a bare itemscope. A falsy path is kept as is, and an
                                // empty-string or false path leaves the attribute out.
                                Object row_markup = renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(row, "path")) ? Boolean.valueOf(true) : renderContext.getObjectModel().resolveProperty(row, "path");
                                Object row_markup_2 = renderContext.call("xss", new Object[]{row_markup, "attribute"});
                                boolean shouldDisplay = null != row_markup_2 && !"".equals(row_markup_2) && !"".equals(row_markup) && !Boolean.valueOf(false).equals(row_markup);
                                if (shouldDisplay) {
                                    out.write(" itemscope");
                                    boolean trueAttribute = Boolean.valueOf(true).equals(row_markup);
                                    if (!trueAttribute) {
                                        out.write("=\"");
                                        out.write(renderContext.getObjectModel().toString(row_markup_2));
                                        out.write("\"");
                                    }
                                }
                            }
                            // itemid formatted from the row path
                            {
                            	// With a truthy path the value is the URN prefix pattern, whose
                            	// {0} the format call fills with the row path. A path of
                            	// /content/site/page/block/row0 thus becomes the prefix followed
                            	// by that path. With a falsy path, that falsy value itself is
                            	// formatted instead.
                            	Object itemid = renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(row, "path")) ? "urn:aemconnection:{0}" : renderContext.getObjectModel().resolveProperty(row, "path");
                                Object row_markup_3 = renderContext.call("format", new Object[]{itemid, obj().with("format", new Object[]{renderContext.getObjectModel().resolveProperty(row, "path")})});
                                Object row_markup_4 = renderContext.call("xss", new Object[]{row_markup_3, "attribute"});
                                boolean shouldDisplay = null != row_markup_4 && !"".equals(row_markup_4) && !"".equals(row_markup_3) && !Boolean.valueOf(false).equals(row_markup_3);
                                if (shouldDisplay) {
                                    out.write(" itemid");
                                    boolean trueAttribute = Boolean.valueOf(true).equals(row_markup_3);
                                    if (!trueAttribute) {
                                        out.write("=\"");
                                        out.write(renderContext.getObjectModel().toString(row_markup_4));
                                        out.write("\"");
                                    }
                                }
                            }
                            // itemtype
                            {
                            	// Rows with a truthy path are typed as "component". Rows without
                            	// one get their falsy path, and an empty or false path omits the
                            	// attribute.
                            	Object itemtype = renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(row, "path")) ? "component" : renderContext.getObjectModel().resolveProperty(row, "path");
                                Object row_markup_5 = renderContext.call("xss", new Object[]{itemtype, "attribute"});
                                boolean shouldDisplay = null != row_markup_5 && !"".equals(row_markup_5) && !"".equals(itemtype) && !Boolean.valueOf(false).equals(itemtype);
                                if (shouldDisplay) {
                                    out.write(" itemtype");
                                    boolean trueAttribute = Boolean.valueOf(true).equals(itemtype);
                                    if (!trueAttribute) {
                                        out.write("=\"");
                                        out.write(renderContext.getObjectModel().toString(row_markup_5));
                                        out.write("\"");
                                    }
                                }
                            }
                            // data-editor-itemmodel
                            {
                                // The row's model and name follow the same omit-or-write rule as
                                // on the outer div.
                                Object row_markup_6 = renderContext.getObjectModel().resolveProperty(row, "model");
                                Object row_markup_7 = renderContext.call("xss", new Object[]{row_markup_6, "attribute"});
                                boolean shouldDisplay = null != row_markup_7 && !"".equals(row_markup_7) && !"".equals(row_markup_6) && !Boolean.valueOf(false).equals(row_markup_6);
                                if (shouldDisplay) {
                                    out.write(" data-editor-itemmodel");
                                    boolean trueAttribute = Boolean.valueOf(true).equals(row_markup_6);
                                    if (!trueAttribute) {
                                        out.write("=\"");
                                        out.write(renderContext.getObjectModel().toString(row_markup_7));
                                        out.write("\"");
                                    }
                                }
                            }
                            // data-editor-itemlabel
                            {
                                Object row_markup_8 = renderContext.getObjectModel().resolveProperty(row, "name");
                                Object row_markup_9 = renderContext.call("xss", new Object[]{row_markup_8, "attribute"});
                                boolean shouldDisplay = null != row_markup_9 && !"".equals(row_markup_9) && !"".equals(row_markup_8) && !Boolean.valueOf(false).equals(row_markup_8);
                                if (shouldDisplay) {
                                    out.write(" data-editor-itemlabel");
                                    boolean trueAttribute = Boolean.valueOf(true).equals(row_markup_8);
                                    if (!trueAttribute) {
                                        out.write("=\"");
                                        out.write(renderContext.getObjectModel().toString(row_markup_9));
                                        out.write("\"");
                                    }
                                }
                            }
                            out.write(">\n        ");
                            Object row_cells = renderContext.getObjectModel().resolveProperty(row, "cells");
                            // cells_list is filled only when it is null, so it holds the current
                            // row's cells until it is reset after the row.
                            long cells_count = (cells_list == null ? (cells_list = renderContext.getObjectModel().toCollection(row_cells)) : cells_list).size();
                            boolean cells_notEmpty = cells_count > 0;
                            if (cells_notEmpty) {
                                long cells_end = cells_count;
                                boolean cells_validStartEnd = 0 < cells_count && cells_end > 0;
                                if (cells_validStartEnd) {
                                    if (cells_list == null) {
                                        cells_list = renderContext.getObjectModel().toCollection(row_cells);
                                    }
                                    long cells_index = 0;
                                    for (Object cell_field : cells_list) {

                                        // As with rows, the index never exceeds the count, so
                                        // every cell is passed on.
                                        boolean cells_isInRange = cells_index >= 0 && cells_index <= cells_end;
                                        if (cells_isInRange) {
                                            // Each cell is handed to the cell sub-template as its
                                            // "cell" argument, which that unit reads from its
                                            // arguments.
                                            callUnit(out, renderContext, cell, obj().with("cell", cell_field));
                                        }

                                        cells_index += 1;
                                    }
                                }
                            }
                            // This reset is what makes the next row read its own cells. Without
                            // it, the count step above would keep the first row's collection, and
                            // every later row would repeat those cells.
                            cells_list = null;
                            out.write("\n    </div>\n");
                        }

                        rows_index += 1;
                    }
                }
            }
            rows_list = null;
            // Closes the outer div opened inside the name check, so the opening and closing tags
            // are both written or both skipped.
            out.write("\n</div>");
        }
    }
}
