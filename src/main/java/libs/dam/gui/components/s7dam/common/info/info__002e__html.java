/*
 * Renders a block of HTML that hands a front-end script its setup values and loads the script
 * libraries it needs. Most values come from a use-object called dmInfo, and a few come from the
 * component's properties. The render first writes an inner div whose data attributes carry paths,
 * asset fields, flags and server addresses. It then writes script tags: one for the utilities
 * file, one for each entry in the "s7sdk" property, an optional full viewer, and one for each
 * entry in the "s7viewers" property. When isImageMode is truthy, every script tag is left out, but
 * the data attributes are still written.
 */
package libs.dam.gui.components.s7dam.common.info;

import java.io.PrintWriter;
import java.util.Collection;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.compiler.expression.nodes.BinaryOperator;
import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.render.RenderUnit;

/**
 * Render unit whose single render method writes the whole fragment to the writer in document
 * order, with no state kept between calls.
 */
public final class info__002e__html extends RenderUnit {
    /**
     * Writes straight to out as it goes, so the order of the writes below is the order of the
     * HTML; moving a block moves its markup.
     */
    protected final void render(final PrintWriter out, final Bindings bindings,
            final Bindings arguments, final RenderContext renderContext) {
        // Filled in by the use call below, then read by nearly every attribute and script URL, so
        // it must be set before the first attribute block runs.
        Object dmInfo = null;
        // Component properties; only id, isImageMode, s7sdk, s7viewers and noviewer are read from
        // them.
        Object properties = bindings.get("properties");
        // Reused by every attribute block to hold the filtered text of the current value; each
        // block overwrites it, so it never carries meaning from one block to the next.
        Object attrContent = null;
        // Cache for the "s7sdk" value once it is turned into a collection, so that the size check
        // and the loop share one conversion.
        Collection sdkList = null;
        // Same caching role as sdkList, for the "s7viewers" value.
        Collection viewerList = null;
        out.write("\n\n");
        // Loads the use-object from the script at that relative path; every later dmInfo lookup
        // resolves properties on whatever this returns.
        dmInfo = renderContext.call("use", new Object[]{"../sly/info_sly.js", obj()});
        // The inner div's start tag is left open on purpose, so the attribute blocks below can
        // append to it; the write after the last block closes it.
        out.write("<div class=\"dm-setup-info-container\">\n    <div class=\"dm-setup-info\"");
        // Each attribute is written only when its filtered value is non-empty and not false;
        // a value of true writes the attribute name alone.
        {
            // The id is the only attribute read from the component properties rather than from
            // dmInfo.
            Object attrValue = renderContext.getObjectModel().resolveProperty(properties, "id");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            // The raw value and the filtered text are both tested. For example, a raw Boolean
            // false is skipped whatever its filtered text, and a raw empty string is skipped too,
            // so an unset field adds nothing to the tag.
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" id");
                // Compares the raw value, not the filtered text, so only a real Boolean true gives
                // a bare attribute; a string such as "true" falls through and is written with its
                // text.
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    // The filtered text is what gets written, not the raw value, so anything the
                    // attribute-context filter changes appears changed in the HTML.
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // The same sdkPath value is read again later as the prefix of every SDK script URL.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "sdkPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-sdk-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // viewerPath is later the prefix for each entry of the "s7viewers" property.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "viewerPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-viewer-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // fullViewerPath is also tested later to decide whether the viewer script tag is
            // written at all.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "fullViewerPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-full-viewer-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Reads path from the object held under asset; the asset blocks that follow all use
            // this two-step lookup.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "path");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Same two-step lookup through asset, for its jcrPath field.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "jcrPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-jcrpath");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // The asset's type goes out as data-asset-type.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "assetType");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-type");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // The asset's name goes out as data-asset-name.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "name");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-name");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // The asset's title goes out as data-asset-title.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "title");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-title");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // The asset's mimeType goes out as data-asset-mimetype.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "mimeType");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-mimetype");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Width and height are written as text; a numeric value passes the checks above
            // because it is neither an empty string nor false.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "tiffwidth");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-tiffwidth");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Height from the asset object, handled the same way as the width.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "tiffheight");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-tiffheight");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // For Boolean fields the check above gives three outcomes: true writes a bare
            // data-asset-ispublished, false writes nothing, and a string value is written with its
            // text.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "isPublished");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-ispublished");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Same three-way Boolean handling, for isAsset.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "asset"), "isAsset");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-asset-isasset");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // A false isDMEnabled leaves the attribute out entirely, so front-end code sees it as
            // absent rather than as "false".
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "isDMEnabled");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-is-dmenabled");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Same Boolean handling, for isTenantUser.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "isTenantUser");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-is-tenant-user");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Read straight from dmInfo, not from the remoteAsset object used by the blocks after
            // the next one.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "isRemoteAsset");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-remoteasset");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Written with mixed case, but HTML parsers lower-case attribute names, so the parsed
            // name is all lower case.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "companyAlias");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-companyAlias");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // The blocks from here through scene7Type read fields of the object under remoteAsset,
            // each written as a data attribute named after the field.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7CompanyID");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7CompanyID");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Another field from the object under remoteAsset.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7File");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7File");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Another field from the object under remoteAsset.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7FileAvs");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7FileAvs");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Another field from the object under remoteAsset.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7FileStatus");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7FileStatus");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Another field from the object under remoteAsset.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7ID");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7ID");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Another field from the object under remoteAsset.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7Name");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7Name");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Last of the remoteAsset fields.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "remoteAsset"), "scene7Type");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-scene7Type");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // contextPath from dmInfo goes out as data-context-path.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "contextPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-context-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Image server address from dmInfo.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "imageserver");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-imageserver");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Path to the image presets, from dmInfo.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "imagePresetsPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-imagepresets-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Production image server address, kept apart from the one two blocks up.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "productionImageserver");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-production-imageserver");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Publish root path from dmInfo.
            Object attrValue = renderContext.getObjectModel().resolveProperty(dmInfo, "publishRootPath");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-publish-root-path");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Reads preview from the object under videoServer; the next block reads publish from
            // that same object.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "videoServer"), "preview");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-preview-video-server");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        {
            // Last attribute block; it must stay before the write that closes the tag.
            Object attrValue = renderContext.getObjectModel().resolveProperty(renderContext.getObjectModel().resolveProperty(dmInfo, "videoServer"), "publish");
            attrContent = renderContext.call("xss", new Object[]{attrValue, "attribute"});
            if (null != attrContent && !"".equals(attrContent) && !"".equals(attrValue) && !Boolean.valueOf(false).equals(attrValue)) {
                out.write(" data-publish-video-server");
                if (!Boolean.valueOf(true).equals(attrValue)) {
                    out.write("=\"");
                    out.write(renderContext.getObjectModel().toString(attrContent));
                    out.write("\"");
                }
            }
        }
        // Closes the inner div's start tag and the div itself; the empty div carries only the
        // attributes written above.
        out.write("></div>\n    <!-- load S7 SDK Utils.js -->\n    ");
        {
            // isImageMode goes through truthiness, so an absent property counts as false and the
            // script is written.
            boolean notImageMode = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(properties, "isImageMode"));
            if (notImageMode) {
                out.write("\n\t    <script type=\"text/javascript\"");
                {
                    // Only sdkPath goes through the uri filter before the fixed suffix is added,
                    // and no separator is inserted, so sdkPath must end with a slash. For example,
                    // "/lib/" gives "/lib/s7sdk/utils/Utils.js?namespace=s7viewers".
                    Object utilsSrc = "" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(dmInfo, "sdkPath"), "uri"})) + "s7sdk/utils/Utils.js" + "?namespace=s7viewers";
                    out.write(" src=\"");
                    out.write(renderContext.getObjectModel().toString(utilsSrc));
                    out.write("\"");
                }
                out.write("></script>\n    ");
            }
        }
        out.write("\n    <!-- load extra S7 SDK libs based on s7sdk[] in info node property -->\n    ");
        {
            // Reads isImageMode again rather than reusing the earlier result, so each script group
            // decides on its own.
            boolean notImageMode = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(properties, "isImageMode"));
            if (notImageMode) {
                {
                    Object sdkItems = renderContext.getObjectModel().resolveProperty(properties, "s7sdk");
                    {
                        // Converts the "s7sdk" property to a collection once and caches it in
                        // sdkList. An absent or empty property gives size 0, and no SDK script
                        // tags are written.
                        long sdkSize = (sdkList == null ? (sdkList = renderContext.getObjectModel().toCollection(sdkItems)) : sdkList).size();
                        {
                            boolean hasSdkItems = sdkSize > 0L;
                            if (hasSdkItems) {
                                {
                                    // The end bound equals the item count, so every item in the
                                    // list is in range.
                                    long sdkEnd = sdkSize;
                                    {
                                        boolean validRange = 0L < sdkSize && sdkEnd > 0L;
                                        if (validRange) {
                                            {
                                                long sdkIndex = 0L;
                                                {
                                                    // sdkList is already set by the size step above;
                                                    // this only converts again if the cache was cleared
                                                    // in between.
                                                    if (sdkList == null) {
                                                        sdkList = renderContext.getObjectModel().toCollection(sdkItems);
                                                    }
                                                    for (Object sdkItem : sdkList) {
                                                        {
                                                            // Worked case: with three items, the end bound is 3
                                                            // and the indexes are 0, 1 and 2, so all three pass
                                                            // and each gets its own script tag.
                                                            boolean inRange = sdkIndex >= 0L && sdkIndex <= sdkEnd;
                                                            if (inRange) {
                                                                out.write("\n        <script type=\"text/javascript\"");
                                                                {
                                                                    // The SDK path and the item are each filtered for
                                                                    // the uri context and then joined around the fixed
                                                                    // folder. For example, sdkPath "/lib/" and item
                                                                    // "common/Util.js" give "/lib/s7sdk/common/Util.js"
                                                                    // plus the namespace query.
                                                                    Object sdkSrc = "" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(dmInfo, "sdkPath"), "uri"})) + "s7sdk/" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{sdkItem, "uri"})) + "?namespace=s7viewers";
                                                                    out.write(" src=\"");
                                                                    out.write(renderContext.getObjectModel().toString(sdkSrc));
                                                                    out.write("\"");
                                                                }
                                                                out.write("></script>\n    ");
                                                            }
                                                        }
                                                        // The index is counted for every item, whether or
                                                        // not its tag was written, so it keeps matching the
                                                        // item's position.
                                                        sdkIndex++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Clears the cache after the loop, so any later use of sdkList in this render
                    // converts the property again instead of reusing this list.
                    sdkList = null;
                }
            }
        }
        out.write("\n    ");
        {
            // Both tests are strict. fullViewerPath must not be exactly the empty string, and
            // noviewer must not be exactly Boolean true, so a noviewer stored as the string "true"
            // does not suppress the viewer.
            boolean showViewer = !BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(dmInfo, "fullViewerPath"), "") && !BinaryOperator.strictEq(renderContext.getObjectModel().resolveProperty(properties, "noviewer"), true);
            if (showViewer) {
                // Checked only when the first two conditions pass; image mode then turns the
                // viewer off as well.
                showViewer = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(properties, "isImageMode"));
            }
            if (showViewer) {
                out.write("\n        <script type=\"text/javascript\"");
                {
                    // fullViewerPath is used as the whole URL with no prefix, and only the
                    // namespace query is added.
                    Object viewerSrc = "" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(dmInfo, "fullViewerPath"), "uri"})) + "?namespace=s7viewers";
                    out.write(" src=\"");
                    out.write(renderContext.getObjectModel().toString(viewerSrc));
                    out.write("\"");
                }
                out.write("></script>\n    ");
            }
        }
        out.write("\n    <!-- load extra S7 Viewer libs based on s7viewers[] in info node property -->\n    ");
        {
            // Third separate image-mode check, for the viewer library loop.
            boolean notImageMode = !renderContext.getObjectModel().toBoolean(renderContext.getObjectModel().resolveProperty(properties, "isImageMode"));
            if (notImageMode) {
                {
                    Object viewerItems = renderContext.getObjectModel().resolveProperty(properties, "s7viewers");
                    {
                        // Same cached conversion as the SDK list, for the "s7viewers" property.
                        // With nothing there, the size is 0 and no tags are written.
                        long viewerSize = (viewerList == null ? (viewerList = renderContext.getObjectModel().toCollection(viewerItems)) : viewerList).size();
                        {
                            boolean hasViewerItems = viewerSize > 0L;
                            if (hasViewerItems) {
                                {
                                    long viewerEnd = viewerSize;
                                    {
                                        boolean validRange = 0L < viewerSize && viewerEnd > 0L;
                                        if (validRange) {
                                            {
                                                long viewerIndex = 0L;
                                                {
                                                    // Converts again only if viewerList was cleared
                                                    // after the size step.
                                                    if (viewerList == null) {
                                                        viewerList = renderContext.getObjectModel().toCollection(viewerItems);
                                                    }
                                                    for (Object viewerItem : viewerList) {
                                                        {
                                                            // As in the SDK loop, every position from zero to
                                                            // size minus one is within the bound, so each entry
                                                            // is written.
                                                            boolean inRange = viewerIndex >= 0L && viewerIndex <= viewerEnd;
                                                            if (inRange) {
                                                                out.write("\n        <script type=\"text/javascript\"");
                                                                {
                                                                    // The prefix comes from viewerPath, not sdkPath, and
                                                                    // the fixed "html5/js/" folder sits between the
                                                                    // prefix and the filtered item. For example,
                                                                    // "/viewers/" and "Viewer.js" give
                                                                    // "/viewers/html5/js/Viewer.js" with the namespace
                                                                    // query.
                                                                    Object viewerLibSrc = "" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{renderContext.getObjectModel().resolveProperty(dmInfo, "viewerPath"), "uri"})) + "html5/js/" + renderContext.getObjectModel().toString(renderContext.call("xss", new Object[]{viewerItem, "uri"})) + "?namespace=s7viewers";
                                                                    out.write(" src=\"");
                                                                    out.write(renderContext.getObjectModel().toString(viewerLibSrc));
                                                                    out.write("\"");
                                                                }
                                                                out.write("></script>\n    ");
                                                            }
                                                        }
                                                        // Counts every item, as in the SDK loop.
                                                        viewerIndex++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Clears the viewer cache after the loop, matching the SDK list reset.
                    viewerList = null;
                }
            }
        }
        // Closes the outer container opened before the data div; every script tag above is written
        // inside it.
        out.write("\n</div>\n");
    }
}
