/*
 * Decides whether the smart-crop renditions action is shown, writing no markup. The service method
 * runs Sling's defineObjects tag, reads the resource, resolver and script helper from the page
 * context, and stores a SimpleRenderCondition built from hasSmartCropRenditions as a request
 * attribute named after the RenderCondition class. The tag handler pool is created in _jspInit and
 * released in _jspDestroy, so it lives as long as the servlet instance and is shared by its
 * requests.
 */
package libs.dam.gui.components.s7dam.smartcroprenditions.rendercondition;

import com.adobe.granite.ui.components.rendercondition.RenderCondition;
import com.adobe.granite.ui.components.rendercondition.SimpleRenderCondition;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.scene7.api.S7ConfigResolver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.scripting.SlingScriptHelper;
import org.apache.sling.scripting.jsp.jasper.runtime.HttpJspBase;
import org.apache.sling.scripting.jsp.jasper.runtime.JspSourceDependent;
import org.apache.sling.scripting.jsp.jasper.runtime.TagHandlerPool;
import org.apache.sling.scripting.jsp.taglib.DefineObjectsTag;

/**
 * The render condition of the smart-crop renditions action. It writes no markup and leaves a
 * SimpleRenderCondition under RenderCondition.class.getName(): true when the resource is an image
 * asset and a dynamic-media configuration applies to it.
 */
public final class rendercondition__002e__jsp extends HttpJspBase
    implements JspSourceDependent
{

  /**
   * Returns false without looking up any service when the resource does not adapt to an Asset, or
   * its MIME type is missing or not image/..., e.g. application/pdf. Otherwise the result is true
   * only if the S7ConfigResolver service is available and returns a configuration for this
   * resource.
   */
  private boolean hasSmartCropRenditions (Resource resource, ResourceResolver resolver, SlingScriptHelper sling)
  {
    Asset asset = resource.adaptTo(Asset.class);
    if (asset == null || asset.getMimeType() == null || !asset.getMimeType().startsWith("image/")) {
      return false;
    }
    S7ConfigResolver configResolver = sling.getService(S7ConfigResolver.class);
    return configResolver != null && configResolver.getS7ConfigForResource(resolver, resource) != null;
  }

    private static final JspFactory _jspxFactory =
          JspFactory.getDefaultFactory();

  private static java.util.List _jspx_dependants;

  private TagHandlerPool _jspx_tagPool_sling_defineObjects_nobody;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _jspx_tagPool_sling_defineObjects_nobody = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_sling_defineObjects_nobody.release();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;

    try {
      response.setContentType("text/html");
      // The page context has no session, an 8192-byte buffer and autoflush; it is released in the
      // finally block on every path, including the early return.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, false, 8192, true);
      _jspx_page_context = pageContext;
      out = pageContext.getOut();
      _jspx_out = out;

      //  sling:defineObjects
      DefineObjectsTag _jspx_th_sling_defineObjects_0 = (DefineObjectsTag) _jspx_tagPool_sling_defineObjects_nobody.get(DefineObjectsTag.class);
      _jspx_th_sling_defineObjects_0.setPageContext(_jspx_page_context);
      _jspx_th_sling_defineObjects_0.setParent(null);
      int _jspx_eval_sling_defineObjects_0 = _jspx_th_sling_defineObjects_0.doStartTag();
      // When the tag asks to skip the page, the handler still goes back to the pool and the method
      // returns before the condition is set, so the request attribute stays unset.
      if (_jspx_th_sling_defineObjects_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
        return;
      }
      _jspx_tagPool_sling_defineObjects_nobody.reuse(_jspx_th_sling_defineObjects_0);
      Resource resource = null;
      // findAttribute searches page, request, session and application scopes in turn; these three
      // names are the objects defineObjects has just made available.
      resource = (Resource) _jspx_page_context.findAttribute("resource");
      ResourceResolver resolver = null;
      resolver = (ResourceResolver) _jspx_page_context.findAttribute("resourceResolver");
      SlingScriptHelper sling = null;
      sling = (SlingScriptHelper) _jspx_page_context.findAttribute("sling");

  // This single request attribute is the whole result of the script; the boolean is fixed when the
  // condition is built.
  request.setAttribute(RenderCondition.class.getName(), new SimpleRenderCondition(hasSmartCropRenditions(resource, resolver, sling)));

    } catch (Throwable t) {
      // A SkipPageException ends the request quietly; any other throwable first discards buffered
      // output so partial content is not sent, then goes to the page's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
