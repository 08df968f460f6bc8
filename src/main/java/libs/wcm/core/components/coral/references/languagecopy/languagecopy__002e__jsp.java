/*
 * Renders one page reference as an HTML section that shows the target page's language, translation
 * status and launch details, with action buttons for it. The service method reads the reference
 * from a request attribute and stops with no output unless it points at a page. Otherwise it
 * collects data attributes in an AttrBuilder: language codes of the target and source language
 * roots, the inherited translation project, the translation status, last-modified time, workflow
 * model ids and update-language-copy launches. The private helpers resolve display language codes
 * and turn the translation status into a localized subtitle. The markup is then written, and the
 * action block is skipped when source and target are the same path.
 */
package libs.wcm.core.components.coral.references.languagecopy;

import com.adobe.cq.launches.api.Launch;
import com.adobe.cq.launches.api.LaunchManager;
import com.adobe.granite.references.Reference;
import com.adobe.granite.ui.components.AttrBuilder;
import com.adobe.granite.ui.components.ComponentHelper;
import com.adobe.granite.xss.XSSAPI;
import com.day.cq.commons.Language;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.commons.date.RelativeTimeFormat;
import com.day.cq.commons.inherit.HierarchyNodeInheritanceValueMap;
import com.day.cq.i18n.I18n;
import com.day.cq.wcm.api.LanguageManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.status.WorkflowStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.jcr.Node;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.scripting.jsp.taglib.DefineObjectsTag;
import org.slf4j.Logger;

/**
 * This simple component uses the related variables of the inherited reference component for rendering a
 * paragraph of information about the references.
 */
public final class languagecopy__002e__jsp extends org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase
    implements org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent {

    protected final String outVar(com.adobe.granite.xss.XSSAPI xss, com.day.cq.i18n.I18n i18n, java.lang.String key) {
        return xss.encodeForHTML(i18n.getVar(key));
    }

    protected final String outAttrVar(com.adobe.granite.xss.XSSAPI xss, com.day.cq.i18n.I18n i18n, java.lang.String key) {
        return xss.encodeForHTMLAttr(i18n.getVar(key));
    }

    /**
     * Treats underscore and hyphen as the same separator and ignores case, so "it_IT" and "it-it"
     * both become "it-it" and compare equal.
     */
    private boolean areLanguageCodesEqual(String lc1, String lc2) {
        lc1 = lc1.replace("_", "-");
        lc2 = lc2.replace("_", "-");
        return lc1.equalsIgnoreCase(lc2);
    }

    /**
     * Returns null when the root yields no locale; otherwise the locale string, replaced by the
     * root's own name when both name the same language. Example: locale "it_IT" and resource name
     * "it-it" give "it-it".
     */
    private String getDisplayLanguageCode(
        final LanguageManager languageManager,
        final Resource languageRootResource,
        final Logger log) {

        // Show the locale of the language root, e.g. it or it_IT
        String result = null;
        // The true flag makes the helper consult the page's cq:isLanguageRoot and jcr:language
        // properties before falling back to the resource name.
        result = getLanguageRootLocale(languageManager, languageRootResource, true, log);
        if (result == null) {
            return null;
        }

        // if the resource name denotes the same language, prefer its spelling
        String rootResourceName = languageRootResource.getName();
        if (areLanguageCodesEqual(result, rootResourceName)) {
            result = rootResourceName;
        }

        return result;
    }

    /**
     * Finds a locale string in two steps. If checkTrueRoot is set, the resource is not "/", and
     * its page is flagged as a language root, the jcr:language value is returned as a Locale
     * string. Otherwise the resource name is returned when LanguageUtil recognizes it as a
     * language. In any other case the result is null.
     */
    private String getLanguageRootLocale(
        LanguageManager languageManager,
        Resource langRoot,
        boolean checkTrueRoot,
        Logger log) {

        if (langRoot == null) {
            // empty resource, sorry
            return null;
        }

        // check language root config
        if (checkTrueRoot && langRoot != null && !langRoot.getPath().equals("/")) {
            ValueMap vm = langRoot.adaptTo(ValueMap.class);
            // Paths are read relative to the resource through its ValueMap; a missing flag
            // defaults to false, which skips the page-level language.
            if (vm.get("jcr:content/cq:isLanguageRoot", false)) {
                // get language as defined in the page
                String isoCode = vm.get("jcr:content/jcr:language", "");
                // An empty jcr:language is not looked up; it takes the same warning-and-fallback
                // path as an unrecognised code.
                Language lang = isoCode.isEmpty() ? null : LanguageUtil.getLanguage(isoCode);
                if (lang != null) {
                    return lang.getLocale().toString();
                } else {
                    // After the warning, control falls through to the name-based check below
                    // instead of returning.
                    log.warn("Invalid iso code stored in {}: {}", langRoot.getPath(), isoCode);
                }
            }
        }

        // try something different - maybe it is at least a valid language
        Language lang = LanguageUtil.getLanguage(langRoot.getName());
        if (lang != null) {
            return langRoot.getName(); // we return the names originally derived from the language roots
        }

        return null;
    }

    /**
     * Maps a cq:translationStatus value to a localized subtitle, using times relative to now and
     * formatted with the request locale's resource bundle. A null or unlisted status, and DRAFT,
     * give the "Updated {0}" text for lastUpdated. Any exception makes the result an empty string
     * and is logged.
     */
    private String getTranslationStatus(String ts, long lastUpdated, long lastTranslationUpdate, SlingHttpServletRequest request, Logger log) {
        String result = null;
        try {
            ResourceBundle bundle = request.getResourceBundle(request.getLocale());
            RelativeTimeFormat rtf = new RelativeTimeFormat("r",bundle);
            I18n i18n = new I18n(request);
            // Pages that were never translated have no status and are shown by their last
            // modification time.
            if (ts == null) {
              result = i18n.get("Updated {0}","Last update", rtf.format(lastUpdated, Calendar.getInstance().getTimeInMillis(),true));
            } else {
                switch (ts) {
                case "DRAFT":
                    result = i18n.get("Updated {0}","Last update", rtf.format(lastUpdated, Calendar.getInstance().getTimeInMillis(), true));
                    break;
                case "TRANSLATED":
                // These three states share one message, because the earlier case labels fall
                // through to this one.
                case "REJECTED":
                case "TRANSLATION_IN_PROGRESS":
                    result = i18n.get("Translation in progress");
                    break;
                case "PENDING_LAUNCH_PROMOTION":
                    result = i18n.get("Pending launch promotion");
                    break;
                case "SUBMITTED":
                    result = i18n.get("Submitted for translation");
                    break;
                case "COMMITTED_FOR_TRANSLATION":
                    result = i18n.get("Committed for translation");
                    break;
                case "ERROR_UPDATE":
                    result = i18n.get("Error in translation process");
                    break;
                case "READY_FOR_REVIEW":
                    result = i18n.get("Ready for review");
                    break;
                case "APPROVED":
                    // An APPROVED page shows the translation time only when one was read; with 0
                    // it falls back to the last modification time.
                    if (lastTranslationUpdate > 0) {
                      result = i18n.get("Translated {0}","Translation update", rtf.format(lastTranslationUpdate, Calendar.getInstance().getTimeInMillis(), true));
                    } else {
                      result = i18n.get("Updated {0}","Last update", rtf.format(lastUpdated, Calendar.getInstance().getTimeInMillis(), true));
                    }
                    break;
                case "UNKNOWN_STATE":
                    result = i18n.get("Unknown State");
                    break;
                default:
                  // default behavior for any other cq:translationStatus value
                  result = i18n.get("Updated {0}","Last update", rtf.format(lastUpdated, Calendar.getInstance().getTimeInMillis(),true));
                  break;
                }
            }
        } catch (Exception e) {
            result = "";
            log.error("Error in localizing translation status {}", ts, e);
        }
        return result;
    }


  /**
   * Shared by all instances; it supplies and releases the page context for each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Filled once by the static initializer at the end of the class and returned by getDependants.
   */
  private static java.util.List _jspx_dependants;

  private org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool _jspx_tagPool_sling_defineObjects;
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs before any request: it creates the pool that supplies the defineObjects tag handler, plus
   * the expression factory and annotation processor from the servlet context.
   */
  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects = org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.sling.scripting.jsp.jasper.runtime.AnnotationProcessor.class.getName());
  }

  /**
   * Releases the pooled tag handlers created in _jspInit.
   */
  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects.release();
  }

  /**
   * Everything written goes through the page context's buffered writer, so an error caught below
   * can still discard partial output.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
      PageContext pageContext = null;
      JspWriter _jspx_out = null;


      try {
        response.setContentType("text/html");
        // The arguments ask for no error page, no session, an 8192-byte buffer and auto-flush.
        pageContext = _jspxFactory.getPageContext(this, request, response,
            null, false, 8192, true);
        JspWriter out = pageContext.getOut();
        _jspx_out = out;
        // defineObjects publishes the Sling scripting objects as page attributes, which the
        // lookups below read back.
        final DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects.get(DefineObjectsTag.class);
        _jspx_th_sling_defineObjects_0.setPageContext(pageContext);
        _jspx_th_sling_defineObjects_0.setParent(null);
        _jspx_th_sling_defineObjects_0.doStartTag();
        // If the tag asks to skip the page, the handler is still returned to the pool before
        // leaving, so the pool does not lose it.
        if (_jspx_th_sling_defineObjects_0.doEndTag() == BodyTag.SKIP_PAGE) {
          _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
          return;
        }
        _jspx_tagPool_sling_defineObjects.reuse(_jspx_th_sling_defineObjects_0);
        //  sling:defineObjects
        Node currentNode_3 = null;
        Resource resource_5 = null;
        // Each lookup casts a page attribute set by defineObjects; these variables are the only
        // way the rest of the method reaches the Sling request, resource, resolver, services and
        // logger.
        SlingHttpServletRequest slingRequest_8 = (SlingHttpServletRequest) pageContext.findAttribute("slingRequest");
        SlingHttpServletResponse slingResponse_9 = (SlingHttpServletResponse) pageContext.findAttribute("slingResponse");
        resource_5 = (Resource) pageContext.findAttribute("resource");
        currentNode_3 = (Node) pageContext.findAttribute("currentNode");
        ResourceResolver resourceResolver_10 = (ResourceResolver) pageContext.findAttribute("resourceResolver");
        SlingScriptHelper sling_11 = (SlingScriptHelper) pageContext.findAttribute("sling");
        Logger log_12 = (Logger) pageContext.findAttribute("log");
        SlingBindings bindings_13 = (SlingBindings) pageContext.findAttribute("bindings");

    

  ComponentHelper cmp = new ComponentHelper(pageContext);
  I18n i18n = cmp.getI18n();
  XSSAPI xss = cmp.getXss();

  // Holds the data attributes and class of the outer section element; the later addOther calls all
  // add to it.
  AttrBuilder attrs = new AttrBuilder(slingRequest_8, xss);

  // The reference comes from a request attribute; when it is absent the response stays empty.
  Reference reference = (Reference) request.getAttribute("granite.ui.references.reference");
  if (reference == null) {
      return; // Nothing to do
  }
  LanguageManager languageManager = sling_11.getService(LanguageManager.class);
  
  Resource referenceResource = reference.getTarget();
  Page referencePage = referenceResource.adaptTo(Page.class);
  // Only targets that adapt to a Page are rendered; any other reference type produces no markup.
  if (referencePage == null) {
      // Only page references are rendered
      return;
  }

  attrs.addOther("type", reference.getType());
  attrs.addOther("path", referenceResource.getPath());
  // Assumes the target resource has a parent, which holds for any page below the repository root.
  attrs.addOther("parent-path", referenceResource.getParent().getPath());
  attrs.addClass("granite-references-item");
  
  // Now determine the associated language
  Resource languageRoot = languageManager.getLanguageRootResource(referenceResource, true);
     
     String languageCode = getDisplayLanguageCode(languageManager, languageRoot, log_12);
     // The label prefers the root's jcr:title and falls back to the code, so a root without a
     // title shows for example "it-it".
     String languageTitle = languageRoot == null ? languageCode : (String) languageRoot.adaptTo(ValueMap.class).get("jcr:title", languageCode);
     // Turns the code back into a Locale and takes its display name, in the server's default
     // locale, for the language-code-title attribute.
     String languageCodeTitle = languageCode == null ? null : LanguageUtil.getLanguage(languageCode).getLocale().getDisplayName();
     
     
     
     // The source page's language root is resolved the same way, so the client can compare source
     // and target languages.
     Resource sourceLanguageRoot = languageManager.getLanguageRootResource(reference.getSource(), true);
     String sourceLanguageCode = getDisplayLanguageCode(languageManager, sourceLanguageRoot, log_12);
     
     
     attrs.addOther("language-code", languageCode);
     attrs.addOther("language-code-title", languageCodeTitle);
     attrs.addOther("source-language-code", sourceLanguageCode);     
     
     // Translation project
     HierarchyNodeInheritanceValueMap pageProperties = new HierarchyNodeInheritanceValueMap(referencePage.getContentResource());
     String[] translationProjects = pageProperties.getInherited("cq:translationProject", String[].class);
     // The property is inherited up the page hierarchy and may hold several entries; only the last
     // counts. For example ["a", "b"] yields "b".
     String translationProject = translationProjects != null ? translationProjects[translationProjects.length - 1] : null;
     attrs.addOther("translation-project", translationProject);
     
     // Translation Status
     long lastTranslationUpdate = 0;
     String translationStatus = null;    
     if (referenceResource != null) {
         Resource jcrContent = referenceResource.getChild("jcr:content");
         if (jcrContent != null) {
             ValueMap vm = ResourceUtil.getValueMap(jcrContent);
             if (vm != null) {
                 // The translation-status attribute is added only when the property exists, while
                 // the local value stays null for the subtitle logic.
                 if (vm.containsKey("cq:translationStatus")) {  
                     translationStatus = vm.get("cq:translationStatus",String.class);
                     attrs.addOther("translation-status", translationStatus);
                 }
                 if (vm.containsKey("cq:lastTranslationUpdate")) {
                     Calendar lastTranslationDate = vm.get("cq:lastTranslationUpdate",Calendar.class);
                     if (lastTranslationDate != null) {
                       // Stays 0 when the property is missing or unreadable, which makes an
                       // APPROVED page fall back to its modification time.
                       lastTranslationUpdate = lastTranslationDate.getTimeInMillis();
                     }
                 }
             }
         }
     }
    
     
     // Last update
     long lastUpdated = 0;
     // A page without a modification date keeps lastUpdated at 0, which omits the last-update
     // attribute and the subtitle below.
     if (referencePage.getLastModified() != null) {
         lastUpdated = referencePage.getLastModified().getTimeInMillis();
         attrs.addOther("last-update",String.valueOf(lastUpdated));
     }
    
     // Workflow
     Set<String> workflowIds = new HashSet<String>();
     // Workflows are read from the rendered resource, not from the reference target; the Set
     // removes duplicate model ids across it and its launches.
     WorkflowStatus workflowStatus = resource_5.adaptTo(WorkflowStatus.class);
     List<Workflow> workflows = workflowStatus.getWorkflows(true);
     for (Workflow workflow : workflows) {
         workflowIds.add(workflow.getWorkflowModel().getId());
     }
     
     LaunchManager launchMgr = resourceResolver_10.adaptTo(LaunchManager.class);
     // Each launch adds its root resource's workflow model ids, but only launches flagged
     // isUpdateLanguageCopy are counted and can become lastLaunch.
     Iterator<Launch> launches = launchMgr.getLaunches(resource_5).iterator();
     Launch lastLaunch = null;
     int launchCount = 0;
     while (launches.hasNext()) {
         Launch launch = launches.next();
         WorkflowStatus lws = launch.getRootResource().adaptTo(WorkflowStatus.class);
         List<Workflow> launchWorkflows = lws.getWorkflows(true);
         for (Workflow workflow : launchWorkflows) {
             workflowIds.add(workflow.getWorkflowModel().getId());
         }
         Resource launchContentResource = launch.getResource().getChild("jcr:content");
         if (launchContentResource != null) {
             ValueMap vm = ResourceUtil.getValueMap(launchContentResource);
             boolean isUpLaunch = vm.get("isUpdateLanguageCopy",false);
             if (isUpLaunch) {
                 launchCount++;
                 if (lastLaunch == null) {
                     lastLaunch = launch;
                 } else if (lastLaunch.getCreated().compareTo(launch.getCreated()) < 0) {
                     lastLaunch = launch;
                 }
             }
         }
     }
     
     // Launch count and last launch information
     attrs.addOther("launch-count", String.format("%d", launchCount));     
     if (lastLaunch != null) {
         attrs.addOther("launch-path", lastLaunch.getResource().getPath());
         // Tells the client whether that newest launch was ever promoted, based on whether a
         // last-promoted date exists.
         attrs.addOther("launch-promoted", String.valueOf(lastLaunch.getLastPromoted() != null));
     }
     
 
    // Builds a JSON-style array of quoted ids, with no comma after the last one. For example ids x
    // and y give ["x","y"], and an empty set gives []; the order follows HashSet iteration.
    String workflowString = "";
    Iterator<String> iterate = workflowIds.iterator();
    while(iterate.hasNext()) {
      String thisWorkFlowID = iterate.next();
      workflowString += "\""+thisWorkFlowID+"\"";
      if (iterate.hasNext()) {
        workflowString += ",";
      }
    }
    workflowString = "["+workflowString+"]";
    
    
    attrs.addOther("workflows", workflowString);

  // When the reference points back at its own source, the action block below is left out entirely.
  boolean isSourceSameAsTarget = reference.getSource().getPath().equals(reference.getTarget().getPath());

  AttrBuilder revealAttributes = new AttrBuilder(slingRequest_8, xss);
  revealAttributes.addClass("granite-Reference-Action granite-Reference-Action--reveal");

  AttrBuilder compareAttributes = new AttrBuilder(slingRequest_8, xss);
  compareAttributes.addClass("granite-Reference-Action granite-Reference-Action--compare");

  // Reference Action: update (always hidden)
  AttrBuilder updateAttributes = new AttrBuilder(slingRequest_8, xss);
  updateAttributes.addClass("update");
  updateAttributes.add("hidden", "hidden");

  AttrBuilder goToProjectsAttributes = new AttrBuilder(slingRequest_8, xss);
  goToProjectsAttributes.addClass("gotoprojects");
  // Set hidden attribute if there is no associated translation project
  if (translationProject == null) {
    // The button stays in the markup but is hidden when no translation project was found.
    goToProjectsAttributes.add("hidden", "hidden");
  }

      out.write("<section ");
      out.print( attrs.build() );
      out.write(">\n    <div class=\"info\">\n        <div class=\"right\">\n            <div class=\"badge\">");
      // The badge is empty when no language code could be determined.
      out.print( xss.encodeForHTML(languageCode == null ? "" : languageCode) );
      out.write("</div>\n            <coral-icon icon=\"alert\" size=\"S\"></coral-icon>\n        </div>\n        <div class=\"left\">\n            <h4 class=\"granite-references-title\">\n                ");
      // Falls back to the page name when the page has no title.
      out.print( xss.encodeForHTML(referencePage.getTitle() == null ? referencePage.getName() : referencePage.getTitle()) );
      out.write("\n            </h4>\n            ");
 // The status subtitle is written only when a modification time was found, since every time-based
 // message formats lastUpdated.
 if (lastUpdated > 0) { 
      out.write("\n                <div class=\"granite-references-subtitle\">");
      out.print( xss.encodeForHTML(getTranslationStatus(translationStatus,lastUpdated,lastTranslationUpdate,slingRequest_8,log_12)) );
      out.write("</div>\n            ");
 } 
      out.write("\n        </div>\n    </div>\n    ");
 if(!isSourceSameAsTarget){ 
      out.write("\n        <div class=\"actions\" style=\"display: block;\">\n            <button is=\"coral-button\" block ");
      out.print( revealAttributes.build() );
      out.write('>');
      out.print( i18n.get("Reveal in Sites") );
      out.write("</button>\n            <a is=\"coral-anchorbutton\" block ");
      out.print( compareAttributes.build() );
      out.write(" href=\"");
      // The compare link opens the diff view for the target path, with the source path as the item
      // to compare against, side by side.
      out.print( xss.getValidHref("/mnt/overlay/wcm/core/content/sites/diffresources.html" + reference.getTarget().getPath() +
                            "?item=" + reference.getSource().getPath() + "&sideBySide&diffDisabled") );
      out.write("\">");
      out.print( i18n.get("Compare to Master") );
      out.write("</a>\n            <button is=\"coral-button\" block ");
      out.print( updateAttributes.build() );
      out.write('>');
      out.print( i18n.get("Update") );
      out.write("</button>\n            <button is=\"coral-button\" block ");
      out.print( goToProjectsAttributes.build() );
      out.write('>');
      out.print( i18n.get("Go to Projects") );
      out.write("</button>\n            ");
 if (lastLaunch != null) { 
      out.write("\n                <coral-accordion variant=\"default\">\n                    <coral-accordion-item>\n                        <coral-accordion-item-label>\n                            ");
      out.print( i18n.get("Launch") );
      out.write("\n                        </coral-accordion-item-label>\n                        <coral-accordion-item-content>\n                            <div class=\"subtitle\">");
      // The launch title is passed through filterHTML, which keeps permitted markup, rather than
      // being fully encoded like the other text.
      out.print( xss.filterHTML(lastLaunch.getTitle()) );
      out.write("</div>\n                            <button is=\"coral-button\" block class=\"granite-Reference-Action open-languagecopy-launch-page\">");
      out.print( i18n.get("Open Page") );
      out.write("</button>\n                            <a is=\"coral-anchorbutton\" block ");
      out.print( compareAttributes.build() );
      out.write(" href=\"");
      out.print( xss.getValidHref("/mnt/overlay/wcm/core/content/sites/diffresources.html" + lastLaunch.getResource().getPath() +
                            reference.getTarget().getPath() + "?item=" + reference.getTarget().getPath() + "&sideBySide") );
      out.write("\">");
      out.print( i18n.get("Compare to Previous") );
      out.write("</a>\n                            <button is=\"coral-button\" block class=\"granite-Reference-Action promote-languagecopy-launch\">");
      out.print( i18n.get("Promote") );
      out.write("</button>\n                        </coral-accordion-item-content>\n                    </coral-accordion-item>\n                </coral-accordion>\n            ");
 } 
      out.write("\n        </div> ");
 } 
      out.write("\n</section>\n\n");
      out.write('\n');
      } catch( Throwable _jspx_t ) {
        // A SkipPageException ends the page silently. Any other error first discards buffered
        // output so that partial markup is not sent, then goes to the page context's exception
        // handling.
        if( !( _jspx_t instanceof SkipPageException ) ){
          if( _jspx_out != null ){
            if( _jspx_out.getBufferSize() != 0 )
              try {
                 _jspx_out.clearBuffer();
              } catch( java.io.IOException x ) {}
          }
          if( pageContext != null )
            pageContext.handlePageException( _jspx_t );
          }
      } finally {
        // Runs on every exit, including the early returns, so each page context is released.
        _jspxFactory.releasePageContext( pageContext );
      }
  }

  static {
    // Records the included global script as the one dependency reported by getDependants.
    _jspx_dependants = new ArrayList<>(1);
    _jspx_dependants.add("/libs/granite/ui/global.jsp");
  }
}
