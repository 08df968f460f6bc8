// Stands in for the platform's include tag: includes a script in the same request into the page's output.
package com.day.cq.wcm.tags;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.scripting.jsp.util.JspSlingHttpServletResponseWrapper;
import org.apache.sling.scripting.jsp.util.TagUtil;

public class IncludeTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    private String script;

    /** The script: a path relative to the current script's component, or absolute. */
    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Runs the script on the same request, writing through the page's own writer so that its output
     * lands where the tag stands.
     */
    @Override
    public int doEndTag() throws JspException {
        SlingHttpServletRequest request = TagUtil.getRequest(pageContext);
        RequestDispatcher dispatcher = script == null ? null : request.getRequestDispatcher(script, null);
        try {
            if (dispatcher != null) {
                dispatcher.include(request, new JspSlingHttpServletResponseWrapper(pageContext));
            }
        } catch (IOException | ServletException e) {
            throw new JspTagException(e);
        } finally {
            script = null;
        }
        return EVAL_PAGE;
    }
}
