/*
 * Renders one dropdown field inside a folder metadata schema form builder, as a Sling JSP servlet
 * writing HTML for the field's resource. `_jspService` emits a preview cell, then hidden inputs
 * that describe how the field is stored under `./items/<fieldName>`, then the property and rule
 * panels, most of which come from including other resource types against the same resource. A
 * single flag, derived from the resource's `jsonPath` property, decides which choice source
 * (manual list or JSON path) starts checked and which panels start hidden. The tag handler pools
 * are created in `_jspInit`, borrowed and returned on every request, and released in
 * `_jspDestroy`.
 */
package libs.dam.gui.coral.components.admin.folderschemaforms.formbuilder.formfields.v2.dropdownfield;

import com.adobe.granite.ui.components.ComponentHelper;
import com.adobe.granite.xss.XSSAPI;
import com.day.cq.i18n.I18n;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * Runs as a servlet whose page output is HTML only; all request-specific state lives in locals of
 * `_jspService`, and the only instance state is the tag pools and factories set up once in
 * `_jspInit`.
 */
public final class dropdownfield__002e__jsp extends org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase
    implements org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent {

  /**
   * Returns the I18n variable with the given name, encoded for an HTML context.
   * 
   * @param xssAPI the XSS encoder
   * @param i18n the I18n instance for the current request
   * @param var the name of the variable
   */
  protected final String outVar(com.adobe.granite.xss.XSSAPI xssAPI, com.day.cq.i18n.I18n i18n, String var) {
    return xssAPI.encodeForHTML(i18n.getVar(var));
  }

  /**
   * Returns the I18n variable with the given name, encoded for an HTML attribute context.
   * 
   * @param xssAPI the XSS encoder
   * @param i18n the I18n instance for the current request
   * @param var the name of the variable
   */
  protected final String outAttrVar(com.adobe.granite.xss.XSSAPI xssAPI, com.day.cq.i18n.I18n i18n, String var) {
    return xssAPI.encodeForHTMLAttr(i18n.getVar(var));
  }

    /**
     * Shared by every instance; supplies the page context for each request and, in `_jspInit`, the
     * expression factory.
     */
    private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

    /**
     * Holds a single entry, the global UI script path, and `getDependants` returns it as the one
     * source this page depends on.
     */
    private static java.util.List _jspx_dependants;

    static {
        _jspx_dependants = new ArrayList(1);
        _jspx_dependants.add("/libs/granite/ui/global.jsp");
    }

    /**
     * Pool of `sling:defineObjects` handlers; each request borrows one with `get` and hands it
     * back with `reuse`.
     */
    private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;
    /**
     * Pool of `sling:include` handlers set with a resource and a resource type; every include in
     * `_jspService` borrows from and returns to this one pool.
     */
    private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_include_resourceType_resource_nobody;

    private javax.el.ExpressionFactory _el_expressionfactory;
    private org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor _jsp_annotationprocessor;

    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Must run before any request is served, because `_jspService` dereferences both pools without
     * a null check.
     */
    public void _jspInit() {
        _jspx_tagPool_sling_defineObjects_nobody = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
        _jspx_tagPool_sling_include_resourceType_resource_nobody = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
        _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        _jsp_annotationprocessor = (org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor.class.getName());
    }

    /**
     * Releases pooled handlers; after this the pools must not be used again.
     */
    public void _jspDestroy() {
        _jspx_tagPool_sling_defineObjects_nobody.release();
        _jspx_tagPool_sling_include_resourceType_resource_nobody.release();
    }

    /**
     * Builds the page context, publishes the Sling scripting objects, writes the field markup with
     * its nested includes, and always releases the page context in `finally`, whether the page
     * ends normally, by SKIP_PAGE or by an exception.
     */
    public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

        final javax.servlet.jsp.PageContext pageContext;
        org.apache.sling.api.SlingHttpServletRequest slingRequest = null;
        org.apache.sling.api.SlingHttpServletResponse slingResponse = null;
        javax.servlet.jsp.JspWriter out = null;
        javax.servlet.jsp.JspWriter _jspx_out = null;
        javax.servlet.jsp.PageContext _jspx_page_context = null;


        try {
            // Set before the page context is created so the writer obtained below encodes output
            // as UTF-8.
            response.setContentType("text/html;charset=utf-8");
            // No error page URL, no session, an 8192-character buffer with auto-flush on; the
            // buffer is what the catch block can clear on failure.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
            _jspx_page_context = pageContext;
            final javax.servlet.ServletContext application = pageContext.getServletContext();
            final javax.servlet.ServletConfig config = pageContext.getServletConfig();
            out = pageContext.getOut();
            _jspx_out = out;
            
            // sling:defineObjects
            org.apache.sling.scripting.jsp.taglib.DefineObjectsTag _jspx_th_sling_defineObjects_0 = (org.apache.sling.scripting.jsp.taglib.DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(org.apache.sling.scripting.jsp.taglib.DefineObjectsTag.class);
            _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
            _jspx_th_sling_defineObjects_0.setParent(null);
            _jspx_th_sling_defineObjects_0.doStartTag();
            // On SKIP_PAGE the handler is still returned to its pool before leaving, so the pool
            // does not lose an instance; the same pattern follows every include below.
            if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
                return;
            }
            _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
            slingRequest = (org.apache.sling.api.SlingHttpServletRequest)_jspx_page_context.findAttribute("slingRequest");
            slingResponse = (org.apache.sling.api.SlingHttpServletResponse)_jspx_page_context.findAttribute("slingResponse");
            org.apache.sling.api.resource.Resource resource = (org.apache.sling.api.resource.Resource)_jspx_page_context.findAttribute("resource");
            javax.jcr.Node currentNode = (javax.jcr.Node)_jspx_page_context.findAttribute("currentNode");
            org.apache.sling.api.resource.ResourceResolver resourceResolver = (org.apache.sling.api.resource.ResourceResolver)_jspx_page_context.findAttribute("resourceResolver");
            org.apache.sling.api.scripting.SlingScriptHelper sling = (org.apache.sling.api.scripting.SlingScriptHelper)_jspx_page_context.findAttribute("sling");
            org.slf4j.Logger log = (org.slf4j.Logger)_jspx_page_context.findAttribute("log");
            org.apache.sling.api.scripting.SlingBindings bindings = (org.apache.sling.api.scripting.SlingBindings)_jspx_page_context.findAttribute("bindings");       
  
// The component helper supplies the request's `I18n` for localized labels and the `XSSAPI` used to
// encode values placed into HTML text and attributes.
ComponentHelper cmp = new ComponentHelper(pageContext);
I18n i18n = cmp.getI18n();
XSSAPI xss = cmp.getXss();

    // The node name of the field resource is the key that ties together every form name, element
    // id and data attribute written below; for a field named `colour`, storage names start with
    // `./items/colour`.
    String fieldName = resource.getName();
    // Prefix joined with short names to form property-panel resource types, for example `subPath +
    // "labelfields"` gives `.../formfieldproperties/labelfields`.
    String subPath = "dam/gui/coral/components/admin/folderschemaforms/formbuilder/formfieldproperties/";

      // Preview cell: a fixed dropdown icon and the localized type label, followed by a live
      // select rendered from the field resource itself.
      out.write("\n<div class=\"formbuilder-content-form\" role=\"gridcell\">\n    <label class=\"fieldtype\">\n       <coral-icon alt=\"\" icon=\"dropdown\" size=\"XS\"></coral-icon>");
      out.print(xss.encodeForHTML(i18n.get("Dropdown Field")));
      out.write("\n    </label>\n    ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_0 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_0.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_0.setParent(null);
      _jspx_th_sling_include_0.setResource(resource);
      // Includes the standard select component with the field resource as its resource, so the
      // preview reflects that resource's own properties and items.
      _jspx_th_sling_include_0.setResourceType("granite/ui/components/coral/foundation/form/select");
      _jspx_th_sling_include_0.doStartTag();
      if (_jspx_th_sling_include_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_0);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_0);
      // The hidden inputs that follow describe the stored field: with `fieldName` `colour` they
      // post `./items/colour`, `./items/colour/jcr:primaryType` = `nt:unstructured`, both resource
      // types, `granite:data/metaType` = `dropdown`, an `items` child typed `nt:unstructured`, an
      // empty `value` and a localized `emptyText`.
      out.write("\n</div>\n\n<div class=\"formbuilder-content-properties\">\n\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName));
      out.write("\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/jcr:primaryType"));
      out.write("\" value=\"nt:unstructured\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/resourceType"));
      // The field carries two resource types: `resourceType` names the select used when the schema
      // is rendered for metadata, while `sling:resourceType` names the schema field component.
      out.write("\" value=\"dam/gui/coral/components/admin/folderschemaforms/formbuilder/formfields/v2/metadataselect\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/sling:resourceType"));
      out.write("\" value=\"dam/gui/components/admin/schemafield\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/granite:data/metaType"));
      out.write("\" value=\"dropdown\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/items"));
      out.write("\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/items/jcr:primaryType"));
      out.write("\" value=\"nt:unstructured\">\n    <input type=\"hidden\" name=\"");
      // The default value is posted as an empty string, so saving the form does not preselect any
      // choice.
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/value"));
      out.write("\" value=\"\">\n    <input type=\"hidden\" name=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "/emptyText"));
      out.write("\" value=\"");
      out.print(i18n.get("Select Option"));
      out.write("\">\n\n    ");
 // Array order fixes output order: the label panel is written before the metadata mapping panel.
 String[] fields = {"labelfields", 
                        "metadatamappertextfield"}; 
                     for(String field: fields) {
                  
      out.write("\n                ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_1 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_1.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_1.setParent(null);
      _jspx_th_sling_include_1.setResource(resource);
      // Each iteration includes `subPath + field` against the field resource, for example
      // `.../formfieldproperties/metadatamappertextfield`.
      _jspx_th_sling_include_1.setResourceType(subPath+field);
      _jspx_th_sling_include_1.doStartTag();
      if (_jspx_th_sling_include_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_1);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_1);
      out.write("\n            ");

            }
            
      out.write("\n    ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_2 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_2.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_2.setParent(null);
      _jspx_th_sling_include_2.setResource(resource);
      // Title panel, included with its full resource type rather than through `subPath`, after the
      // label and mapper panels.
      _jspx_th_sling_include_2.setResourceType("dam/gui/coral/components/admin/folderschemaforms/formbuilder/formfieldproperties/titlefields");
      _jspx_th_sling_include_2.doStartTag();
      if (_jspx_th_sling_include_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_2);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_2);
      out.write("\n\n    ");
    // `jsonPath` is read from the field resource's own properties; it decides whether choices come
    // from a JSON path or are entered by hand.
    String jsonPath = resource.adaptTo(ValueMap.class).get("jsonPath", String.class);
    // True only for a non-null, non-empty path: an absent property or `""` gives false, and
    // `"/some/path"` gives true.
    boolean shouldAddAsJSON = (jsonPath != null && !jsonPath.isEmpty());

      out.write("\n\n    <div class=\"dropdown\">\n    <span>");
      out.print(xss.encodeForHTML(i18n.get("Choices")));
      // Two radios share the name `choice-options`, so the browser keeps at most one selected;
      // exactly one gets `checked` from `shouldAddAsJSON`, and both carry `key` = `fieldName` so
      // scripts can match them to this field's panels.
      out.write("</span>\n    <div class=\"choice-radio-div\">\n        <table class=\"coral-table\">\n            <tr class=\"coral-table-row\">\n                <td class=\"coral-table-cell\">\n                    <label>\n                        <input type=\"radio\" name=\"choice-options\" class=\"radio-choice-manual\" key=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\" ");
      out.print(shouldAddAsJSON ? "" : "checked");
      out.write(">\n                        <span style=\"margin-left: 0.5rem;\">");
      out.print(xss.encodeForHTML(i18n.get("Add Manually")));
      out.write("</span>\n                    </label>\n                </td>\n                <td class=\"coral-table-cell\" data-foobar=\"");
      // The flag is also printed as plain `true` or `false` on the JSON cell's data attribute.
      out.print(shouldAddAsJSON);
      out.write("\">\n                    <label>\n                        <input type=\"radio\" name=\"choice-options\" class=\"radio-choice-json\" key=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\" ");
      out.print(shouldAddAsJSON ? "checked" : "");
      out.write(">\n                        <span style=\"margin-left: 0.5rem;\">");
      out.print(xss.encodeForHTML(i18n.get("Add through JSON path")));
      out.write("</span>\n                    </label>\n                </td>\n            </tr>\n        </table>\n    </div>\n    <div class=\"choice-values-manual\" key=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\" ");
      // The manual-choices panel starts hidden when a JSON path is set; the JSON panel written
      // further down uses the opposite condition, so exactly one of the two is visible at first.
      out.print(shouldAddAsJSON ? "hidden" : "");
      out.write(">\n        <div class=\"add-from-json-wrapper\">\n            <input is=\"coral-textfield\" type=\"text\" placeholder=\"");
      out.print(xss.encodeForHTML(i18n.get("Add manually from JSON")));
      // The add button starts disabled; the markup gives it no enabling condition.
      out.write("\" class=\"add-from-json-field\"/>\n            <button type=\"button\" is=\"coral-button\" class=\"add-from-json-btn\" disabled>\n                ");
      out.print(xss.encodeForHTML(i18n.get("Add")));
      out.write("\n            </button>\n        </div>\n            <table class=\"coral-table members-table dropdown-options\"\n                   id=\"");
      // The table id `list-<fieldName>` is the same string the append button below writes into
      // `data-target`, which is how that button finds the table; `data-list-id` carries the bare
      // field name.
      out.print(xss.encodeForHTMLAttr("list-" + fieldName));
      out.write("\"\n                   data-list-id=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\" selectable>\n                <tbody class=\"coral-table-body\">\n                ");
 // Existing choices are listed only when the resolver finds no resource at `jsonPath` and the
 // field resource has an `items` child; otherwise the table body holds just the append row.
 if (resourceResolver.getResource(jsonPath) == null && resource.getChild("items")!=null) { 
                    Iterator items =  (Iterator)resource.getChild("items").listChildren();
                    while (items.hasNext()) {
                        // Each child of `items` is one stored choice, visited in the order
                        // `listChildren` returns them.
                        Resource fieldRes = (Resource) items.next();
    
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_3 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_3.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_3.setParent(null);
      // Unlike the other includes, this one passes the choice child as the resource, so the
      // dropdown item component renders that single option.
      _jspx_th_sling_include_3.setResource(fieldRes);
      _jspx_th_sling_include_3.setResourceType("dam/gui/coral/components/admin/folderschemaforms/formbuilder/formfields/v2/dropdownfield/dropdownitem");
      _jspx_th_sling_include_3.doStartTag();
      if (_jspx_th_sling_include_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_3);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_3);
 }} 
      out.write("\n                <tr class=\"coral-table-row\">\n                    ");
      // Final row holding the append button: the first cell is styled to be invisible, and the
      // button names a per-field template `template-option-<fieldName>`, the target table and the
      // parent field.
      out.write("\n                    <td class=\"coral-table-cell\" style=\"border: none !important;background: none !important;\"></td>\n                    <td class=\"coral-table-cell append-dropdown-td\">\n                        <button is=\"coral-button\" class=\"append-dropdown-option\" icon=\"addCircle\" iconsize=\"S\"\n                                data-value=\"");
      out.print(xss.encodeForHTMLAttr("template-option-" + fieldName));
      out.write("\"\n                                data-target=\"");
      out.print(xss.encodeForHTMLAttr("list-" + fieldName));
      out.write("\"\n                                data-target-parent=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\">");
      out.print(xss.encodeForHTML(i18n.get("Add Choice")));
      out.write("\n                        </button>\n                    </td>\n                </tr>\n                </tbody>\n            </table>\n        </div>\n    </div>\n    <div class=\"choice-values-json\" key=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\" ");
      // Inverse of the manual panel's condition: shown when `shouldAddAsJSON` is true, hidden
      // otherwise.
      out.print(shouldAddAsJSON ? "" : "hidden");
      out.write(">\n        ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_4 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_4.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_4.setParent(null);
      _jspx_th_sling_include_4.setResource(resource);
      // JSON source panel, included against the field resource so it can show that resource's JSON
      // settings.
      _jspx_th_sling_include_4.setResourceType(subPath+"jsonfields");
      _jspx_th_sling_include_4.doStartTag();
      if (_jspx_th_sling_include_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_4);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_4);
      // Delete control for the whole field: `data-target-id` holds the field name and
      // `data-target` holds `./items/<fieldName>@Delete`, the Sling POST suffix that removes that
      // node when posted.
      out.write("\n    </div>\n\n    <coral-icon class=\"delete-field\" icon=\"delete\" size=\"L\" tabindex=\"0\" role=\"button\" alt=\"");
      out.print(xss.encodeForHTMLAttr(i18n.get("Delete")));
      out.write("\" data-target-id=\"");
      out.print(xss.encodeForHTMLAttr(fieldName));
      out.write("\" data-target=\"");
      out.print(xss.encodeForHTMLAttr("./items/" + fieldName + "@Delete"));
      out.write("\"></coral-icon>\n\n</div>\n<div class=\"formbuilder-content-properties-rules\">\n    <label for=\"field\">\n        <span class=\"rules-label\">");
      out.print(i18n.get("Field"));
      out.write("</span>\n        ");
 // Field rule panels, written in this order under the Field heading, each resolved as `subPath +
 // rule`.
 String[] rules = {"disableineditmodefields",
                                          "multivalue",
                                          "showemptyfieldinreadonly",
                                          "orderedlist"
                                         }; 
                    for(String rule: rules) {
                
      out.write("\n                    ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_5 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_5.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_5.setParent(null);
      _jspx_th_sling_include_5.setResource(resource);
      // For example, rule `multivalue` includes `.../formfieldproperties/multivalue` with the
      // field resource.
      _jspx_th_sling_include_5.setResourceType(subPath+rule);
      _jspx_th_sling_include_5.doStartTag();
      if (_jspx_th_sling_include_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_5);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_5);
      out.write("\n                ");

            }
           
      out.write("\n    </label>  \n    <label for=\"requirement\">\n        <span class=\"rules-label\">");
      out.print(i18n.get("Requirement"));
      out.write("</span>\n        ");
 // `path` is reassigned before each of the next three includes; here `subPath + path` resolves to
 // `.../formfieldproperties/v2/requiredfields`.
 String path = "v2/requiredfields";
                   
      out.write("\n        ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_6 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_6.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_6.setParent(null);
      _jspx_th_sling_include_6.setResource(resource);
      _jspx_th_sling_include_6.setResourceType(subPath+path);
      _jspx_th_sling_include_6.doStartTag();
      if (_jspx_th_sling_include_6.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_6);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_6);
      out.write("\n    </label> \n    <label for=\"visibililty\" class=\"manual-options-only\" ");
      // Visibility and Choices rule labels carry `manual-options-only` and start hidden when a
      // JSON path is set, matching the manual choices panel.
      out.print(shouldAddAsJSON ? "hidden" : "");
      out.write(">\n        <span class=\"rules-label\">");
      out.print(i18n.get("Visibility"));
      out.write("</span>\n        ");
 // Resolves to `.../formfieldproperties/visibilityfields` for the visibility rule panel.
 path = "visibilityfields";
                   
      out.write("\n        ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_7 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_7.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_7.setParent(null);
      _jspx_th_sling_include_7.setResource(resource);
      _jspx_th_sling_include_7.setResourceType(subPath+path);
      _jspx_th_sling_include_7.doStartTag();
      if (_jspx_th_sling_include_7.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_7);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_7);
      out.write("\n    </label>     \n    <label for=\"choices\" class=\"manual-options-only\" ");
      out.print(shouldAddAsJSON ? "hidden" : "");
      out.write(">\n        <span class=\"rules-label\">");
      out.print(i18n.get("Choices"));
      out.write("</span>\n        ");
 // Resolves to `.../formfieldproperties/choicefield` for the choices rule panel.
 path = "choicefield";
                   
      out.write("\n        ");
      org.apache.sling.scripting.jsp.taglib.IncludeTagHandler _jspx_th_sling_include_8 = (org.apache.sling.scripting.jsp.taglib.IncludeTagHandler) _jspx_tagPool_sling_include_resourceType_resource_nobody.get(org.apache.sling.scripting.jsp.taglib.IncludeTagHandler.class);
      _jspx_th_sling_include_8.setPageContext(_jspx_page_context);
      _jspx_th_sling_include_8.setParent(null);
      _jspx_th_sling_include_8.setResource(resource);
      _jspx_th_sling_include_8.setResourceType(subPath+path);
      _jspx_th_sling_include_8.doStartTag();
      if (_jspx_th_sling_include_8.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_8);
        return;
      }
      _jspx_tagPool_sling_include_resourceType_resource_nobody.reuse(_jspx_th_sling_include_8);
      out.write("\n    </label>     \n</div>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page quietly; any other throwable first discards whatever is
      // still buffered, so partial markup is not sent ahead of the error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // The page context is null only if the failure happened before it was obtained, in which
        // case the throwable is not handed to it.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after SKIP_PAGE, returning the page
      // context and its writer to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
