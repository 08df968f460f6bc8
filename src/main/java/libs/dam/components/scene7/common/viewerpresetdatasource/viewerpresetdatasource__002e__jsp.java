/*
 * Builds the option list for a viewer preset selector and publishes it as the request's DataSource
 * attribute. On each request _jspService reads the page binding objects and works out whether the
 * resource sits under interactive media and which tenant applies. It then resolves a dialog whose
 * assetType and fileReference drive the filtering, picks a preset root and walks two preset trees.
 * For each child, isActive and isSupportedPreset decide whether its text/value entry joins the
 * list after a leading NONE entry. _jspInit must run before any request because it creates the tag
 * pool that _jspDestroy later releases.
 */
package libs.dam.components.scene7.common.viewerpresetdatasource;

import com.adobe.granite.toggle.api.ToggleRouter;
import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.EmptyDataSource;
import com.adobe.granite.ui.components.ds.ValueMapResource;
import com.day.cq.dam.scene7.api.S7Config;
import com.day.cq.dam.scene7.api.S7ConfigResolver;
import com.day.cq.i18n.I18n;
import com.day.cq.wcm.tags.DefineObjectsTag;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.tenant.Tenant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class viewerpresetdatasource__002e__jsp extends org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase
        implements org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent {

    /**
     * Simple check to determine if the category can be used with the specified
     * asset type
     * 
     * @param assetType The currently selected asset type
     * @param category The viewer preset's category
     * @param interactive determine if viewer preset is used for interactive media
     *                    or not
     * @return {@code true} if the preset can be used with this asset
     */
    boolean isSupportedPreset(String assetType, String category, Boolean interactive) {
        // The arguments must be non-null: a null assetType fails the switch, a null category fails
        // equals and a null interactive fails unboxing, each with a NullPointerException.
        switch (assetType) {
        case "Image":
            // && binds tighter than ||, so the three zoom categories match only outside
            // interactive media and INTERACTIVE_IMAGE only inside it; for example ("Image",
            // "ZOOM", true) gives false and ("Image", "INTERACTIVE_IMAGE", true) gives true.
            return (category.equals("FLYOUT_ZOOM") || category.equals("VERTICAL_ZOOM") || category.equals("ZOOM"))
                    && !interactive || category.equals("INTERACTIVE_IMAGE") && interactive;
        case "ImageSet":
            // Image sets ignore the interactive flag, so these three categories match in both
            // contexts.
            return category.equals("FLYOUT_ZOOM") || category.equals("VERTICAL_ZOOM") || category.equals("IMAGE_SET");
        case "Video":
        case "VideoAVS":
            // Both video asset types share one rule: plain VIDEO presets apply outside interactive
            // media and INTERACTIVE_VIDEO presets apply inside it.
            return category.equals("VIDEO") && !interactive || category.equals("INTERACTIVE_VIDEO") && interactive;
        // Vertical Zoom image assets need vertical zoom presets
        case "ZoomVertical":
            return category.equals("VERTICAL_ZOOM");
        case "CarouselSet":
            return category.equals("CAROUSEL_SET");
        case "ThreeD":
            return category.equals("DIMENSIONAL");
        case "SpinSet":
            return category.equals("SPIN_SET");
        case "PanoramicImage":
            return category.equals("PANORAMIC_IMAGE");
        // 360-degree video
        case "Video360":
            return category.equals("VIDEO_360");
        case "MixedMediaSet":
            return category.equals("MIXED_MEDIA");
        // Any asset type not listed gets no presets, so the selector then shows only the NONE
        // entry.
        default:
            return false;
        }
    }

    /**
     * Reads the boolean isactive property from a preset's content node. An absent property and a
     * RepositoryException both count as active, so a read error never hides a preset.
     */
    boolean isActive(Node preset, org.slf4j.Logger logger) {
        final String ATTR_IS_ACTIVE = "isactive";

        try {
            if (preset.hasProperty(ATTR_IS_ACTIVE)) {
                return preset.getProperty(ATTR_IS_ACTIVE).getBoolean();
            }
        } catch (RepositoryException e) {
            logger.error("Unable to determine if the viewer preset isactive due to ", e);
        }

        return true;
    }

    private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

    private static java.util.List _jspx_dependants;

    /**
     * Pool of defineObjects tag handlers, taken and returned once per request in _jspService.
     */
    private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_cq_defineObjects_nobody;

    private javax.el.ExpressionFactory _el_expressionfactory;

    private org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor _jsp_annotationprocessor;

    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Runs once before requests are served; it sets up the tag pool, the EL expression factory and
     * the annotation processor from the servlet context.
     */
    public void _jspInit() {
        _jspx_tagPool_cq_defineObjects_nobody = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool
                .getTagHandlerPool(getServletConfig());
        _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext())
                .getExpressionFactory();
        _jsp_annotationprocessor = (org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor) getServletConfig().getServletContext()
                .getAttribute(org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor.class.getName());
    }

    /**
     * Releases the pooled tag handlers; after this the pool must not be used again.
     */
    public void _jspDestroy() {
        _jspx_tagPool_cq_defineObjects_nobody.release();
    }

    public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
            throws java.io.IOException, javax.servlet.ServletException {
        final javax.servlet.jsp.PageContext pageContext;
        org.apache.sling.api.SlingHttpServletRequest slingRequest = null;
        Resource resource = null;
        org.apache.sling.api.resource.ValueMap properties = null;
        org.apache.sling.api.resource.ResourceResolver resourceResolver = null;
        org.apache.sling.api.scripting.SlingScriptHelper sling = null;
        org.slf4j.Logger log = null;
        javax.servlet.jsp.JspWriter _jspx_out = null;
        javax.servlet.jsp.PageContext _jspx_page_context = null;

        try {
            response.setContentType("text/html");
            // Page context with no session, an 8192-byte buffer and autoflush on; it owns the
            // writer used below and is released in the finally block.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
            _jspx_page_context = pageContext;
            pageContext.getServletContext();
            pageContext.getServletConfig();
            final javax.servlet.jsp.JspWriter out = pageContext.getOut();
            _jspx_out = out;

            final DefineObjectsTag _jspx_th_cq_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_cq_defineObjects_nobody
                    .get(DefineObjectsTag.class);
            _jspx_th_cq_defineObjects_0.setPageContext(_jspx_page_context);
            _jspx_th_cq_defineObjects_0.setParent(null);
            // The defineObjects tag places slingRequest, resource, resourceResolver, sling, log
            // and properties into the page attributes that are read back below.
            _jspx_th_cq_defineObjects_0.doStartTag();
            // The handler goes back to the pool on both paths, and SKIP_PAGE ends the request
            // before any data source is set.
            if (_jspx_th_cq_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_tagPool_cq_defineObjects_nobody.reuse(_jspx_th_cq_defineObjects_0);
                return;
            }
            _jspx_tagPool_cq_defineObjects_nobody.reuse(_jspx_th_cq_defineObjects_0);
            slingRequest = (SlingHttpServletRequest) _jspx_page_context.findAttribute("slingRequest");
            resource = (Resource) _jspx_page_context.findAttribute("resource");
            resourceResolver = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
            sling = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");
            log = (Logger) _jspx_page_context.findAttribute("log");
            properties = (ValueMap) _jspx_page_context.findAttribute("properties");
            final Logger logger = LoggerFactory.getLogger(getClass());
            // Read later to decide whether the preset root may come from the S7 configuration.
            final ToggleRouter toggleRouter = sling.getService(ToggleRouter.class);
            /*
             * Simple data source that filters its items by asset type and by whether
             * the resource path belongs to interactive media.
             */
            final Boolean isInteractiveMedia = resource.getPath().contains("interactivemedia");
            // The adaptation gives null when the resolver has no tenant, which keeps the request
            // in single-tenant mode.
            final org.apache.sling.tenant.Tenant tenant = ((Tenant) resourceResolver.adaptTo(org.apache.sling.tenant.Tenant.class));
            Boolean isMultitenant;
            // Multitenant mode needs both a tenant and a tenant id.
            isMultitenant = ((tenant != null) && tenant.getId() != null) ? true : false;
            String tenantName = "";
            String tenantViewerPresetPath = "";
            Resource tenantViewerPresets = null;

            if (isMultitenant) {
                tenantName = tenant.getName();
                // For a tenant named "t1" this yields "/conf/t1/dam/dm/presets/viewer".
                tenantViewerPresetPath = "/conf/" + tenantName + "/dam/dm/presets/viewer";
                // Stays null when that path has no resource, and the first preset tree then falls
                // back to viewerPresetsRootPath.
                tenantViewerPresets = resourceResolver.getResource(tenantViewerPresetPath);
            }

            final org.apache.sling.api.resource.ResourceResolver resolver = resource.getResourceResolver();
            final javax.jcr.Session jcrSession = resourceResolver.adaptTo(javax.jcr.Session.class);
            String dialogPath = "";
            final String startingPointDialogNode = "cq:design_dialog";

            // The dialog path is chosen in order: the "dialog" request parameter, then the path
            // info after "_cq_dialog.html", then a design dialog found in the resource path.
            final boolean isParameterPresent = request.getParameter("dialog") != null;
            if (isParameterPresent) {
                dialogPath = request.getParameter("dialog");
            } else if (request.getPathInfo().split("_cq_dialog.html").length > 1) {
                // For path info "/mnt/x/_cq_dialog.html/content/page/jcr:content/comp" the split
                // gives two parts, and the second, "/content/page/jcr:content/comp", becomes the
                // dialog path.
                dialogPath = request.getPathInfo().split("_cq_dialog.html")[1];
            } else if (dialogPath == "" && resource.getPath().indexOf(startingPointDialogNode) > -1) {
                // For resource path "/libs/foo/cq:design_dialog/items/x" the start is 0 and the
                // end is 10 + 16 = 26, giving "/libs/foo/cq:design_dialog"; Math.max makes a path
                // without "/libs" start at 0.
                final int dialogStartIndex = Math.max(0, resource.getPath().indexOf("/libs"));
                // adding length of startingPointDialogNode to get exact length of path.
                final int dialogEndIndex = resource.getPath().indexOf(startingPointDialogNode) + startingPointDialogNode.length();

                dialogPath = resource.getPath().substring(dialogStartIndex, dialogEndIndex);
            }

            // ResourceUtil returns an empty map for a missing resource, so an unresolved dialog
            // gives null asset type and file reference instead of an error.
            final ValueMap dialogProperties = ResourceUtil.getValueMap(resolver.getResource(dialogPath));
            // asset type configured on the dialog
            String presetAssetType = dialogProperties.get("assetType", String.class);
            // asset type set on this data source's own properties
            String assetType = properties.get("assetType", String.class);
            // path of the set the dialog refers to
            String s7SetPath = dialogProperties.get("fileReference", String.class);
            String viewerPresetsRootPath = null;
            // Only with this toggle on can the S7 configuration supply the preset root, and it
            // applies only when the dialog names a file reference.
            if (toggleRouter.isEnabled("FT_ASSETS-14407")) {
                S7Config config = null;
                if (request.getAttribute("s7Config") == null) {
                    if (s7SetPath != null) {
                        Resource s7Resource = resourceResolver.getResource(s7SetPath);
                        config = sling.getService(S7ConfigResolver.class).getS7ConfigForResource(resourceResolver, s7Resource);
                        // The resolved configuration is cached on the request, so later includes
                        // in the same request take the else branch and skip resolution.
                        request.setAttribute("s7Config", config);
                    }
                } else {
                    log.debug("reading config from request attribute");
                    config = (S7Config) request.getAttribute("s7Config");
                }
                if (config != null) {
                    viewerPresetsRootPath = config.get("viewerpresets");
                }
                log.debug("viewer presets path {}", viewerPresetsRootPath);
            }
            if (viewerPresetsRootPath == null) {
                // Global default root, used when the toggle is off, no configuration was found or
                // it has no viewerpresets entry.
                viewerPresetsRootPath = "/conf/global/settings/dam/dm/presets/viewer";
            }

            // The asset type on this data source takes precedence over the dialog's
            if (assetType != null) {
                presetAssetType = assetType;
            }
            // Mark an empty data source for no options to be displayed
            request.setAttribute(DataSource.class.getName(), EmptyDataSource.instance());

            final I18n i18n = new I18n(slingRequest);
            // Entries stay in insertion order: NONE first, then matches from the configuration
            // tree, then matches from the /etc tree.
            final java.util.List<org.apache.sling.api.resource.Resource> fakeRedLionResources = new java.util.ArrayList<org.apache.sling.api.resource.Resource>();
            String nonePresetName = "||"; // Special value to signal for no presets
            org.apache.sling.api.resource.ValueMap _document = new org.apache.sling.api.wrappers.ValueMapDecorator(
                    new java.util.HashMap<String, Object>());
            _document.put("text", i18n.get("NONE"));
            _document.put("value", nonePresetName);
            // Inserted at index 0 so NONE is always the first option, whatever the later loops
            // add.
            fakeRedLionResources.add(0, new ValueMapResource(resolver, new org.apache.sling.api.resource.ResourceMetadata(),
                    "nt:unstructured", _document));
            try {
                Node presetsRoot;
                // The tenant's own preset tree is preferred whenever its resource exists; JCR
                // getNode throws for a missing root, which the catch below logs, leaving only NONE
                // from this tree.
                if (tenantViewerPresets != null) {
                    presetsRoot = jcrSession.getNode(tenantViewerPresetPath);
                } else {
                    presetsRoot = jcrSession.getNode(viewerPresetsRootPath);
                }
                if (presetsRoot != null) {
                    NodeIterator presetsItr = presetsRoot.getNodes();
                    // Children are visited in repository order, which fixes the order of the
                    // options in the selector.
                    while (presetsItr.hasNext()) {
                        Node preset = presetsItr.nextNode();
                        if (preset != null) {
                            // In JCR, getNode throws for a missing child instead of returning
                            // null, so children without content are skipped before the lookup.
                            if (!preset.hasNode("{http://www.jcp.org/jcr/1.0}content"))
                                continue;
                            Node presetContent = preset.getNode("{http://www.jcp.org/jcr/1.0}content");
                            if (presetContent != null) {
                                // Inactive presets are skipped, while content without an isactive
                                // property stays listed.
                                if (!isActive(presetContent, logger)) {
                                    logger.info("The viewer preset {} is inactive. Ignoring.", preset.getName());
                                    continue;
                                }

                                // A missing "category" property throws and stops the
                                // remaining presets of this root.
                                String presetType = presetContent.getProperty("category").getString();

                                /*
                                 * iscustom defaults to true when the property is absent.
                                 */
                                Boolean isCustom = true;
                                if (presetContent.hasProperty("iscustom")) {
                                    isCustom = presetContent.getProperty("iscustom").getBoolean();
                                }

                                // For preset ".../viewer/Zoom_dark" with category "ZOOM" and no
                                // iscustom property the value is ".../viewer/Zoom_dark|ZOOM|true";
                                // consumers split it on "|".
                                final String value = preset.getPath() + "|" + presetType + "|" + ((isCustom == true) ? "true" : "false");

                                final org.apache.sling.api.resource.ValueMap _MapVar = new org.apache.sling.api.wrappers.ValueMapDecorator(
                                        new java.util.HashMap<String, Object>());
                                _MapVar.put("text", preset.getName());
                                _MapVar.put("value", value);
                                // The entry is built for every active preset but added only when
                                // its category suits the asset type and interactive context.
                                if (isSupportedPreset(presetAssetType, presetType, isInteractiveMedia)) {
                                    fakeRedLionResources.add(new ValueMapResource(resolver,
                                            new org.apache.sling.api.resource.ResourceMetadata(), "nt:unstructured", _MapVar));
                                }
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                // Any exception ends only this tree's loop; entries already added are kept and the
                // second tree is still read.
                logger.error("Unable to process preset: ", e);
            }
            // Second source of presets, read from /etc and appended after the configuration tree's
            // entries.
            try {
                Resource adobePresets = null;
                Node presetsRoot;
                if (isMultitenant) {
                    // A tenant-specific /etc tree is used when it exists; otherwise the shared
                    // "/etc/dam/presets/viewer" root applies.
                    adobePresets = resourceResolver.getResource("/etc/dam/tenants/" + tenantName + "/presets/viewer");
                }
                if (adobePresets != null) {
                    presetsRoot = jcrSession.getNode("/etc/dam/tenants/" + tenantName + "/presets/viewer");
                } else {
                    presetsRoot = jcrSession.getNode("/etc/dam/presets/viewer");
                }
                if (presetsRoot != null) {
                    NodeIterator presetsItr = presetsRoot.getNodes();
                    while (presetsItr.hasNext()) {
                        Node preset = presetsItr.nextNode();
                        if (preset != null) {
                            // Children whose names contain "rep:policy" hold access control data
                            // rather than presets and are skipped.
                            if (preset.getName().contains("rep:policy"))
                                continue;
                            if (!preset.hasNode("{http://www.jcp.org/jcr/1.0}content"))
                                continue;
                            Node presetContent = preset.getNode("{http://www.jcp.org/jcr/1.0}content");
                            if (presetContent != null) {
                                if (!isActive(presetContent, logger)) {
                                    logger.info("The viewer preset {} is inactive. Ignoring.", preset.getName());
                                    continue;
                                }

                                String presetType = presetContent.getProperty("category").getString();

                                // Entries from this tree always carry "true" as the third field;
                                // no iscustom property is read here.
                                final String value = preset.getPath() + "|" + presetType + "|true";

                                final org.apache.sling.api.resource.ValueMap _MapVar = new org.apache.sling.api.wrappers.ValueMapDecorator(
                                        new java.util.HashMap<String, Object>());
                                _MapVar.put("text", preset.getName());
                                _MapVar.put("value", value);
                                if (isSupportedPreset(presetAssetType, presetType, isInteractiveMedia)) {
                                    fakeRedLionResources.add(new ValueMapResource(resolver,
                                            new org.apache.sling.api.resource.ResourceMetadata(), "nt:unstructured", _MapVar));
                                }
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                logger.error("Unable to process preset: ", e);
            }
            // SimpleDataSource wraps the list's iterator, so the options can be read in a single
            // pass only.
            final DataSource ds = new com.adobe.granite.ui.components.ds.SimpleDataSource(fakeRedLionResources.iterator());
            // Replaces the empty data source set earlier with the filled one.
            request.setAttribute(DataSource.class.getName(), ds);
            out.write("\n\n");
        } catch (final java.lang.Throwable t) {
            // A SkipPageException passes through silently; any other Throwable clears the buffered
            // output and goes to the page's error handling.
            if (!(t instanceof javax.servlet.jsp.SkipPageException)) {
                javax.servlet.jsp.JspWriter out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    try {
                        out.clearBuffer();
                    } catch (final java.io.IOException e) {
                    }
                if (_jspx_page_context != null)
                    _jspx_page_context.handlePageException(t);
            }
        } finally {
            // Runs on every path, including the early SKIP_PAGE return, so the page context is
            // always released.
            _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }

}
