// Stands in for the platform's component helper: the i18n, XSS protection, EL and handed tag of a page script.
package com.adobe.granite.ui.components;

import javax.servlet.jsp.PageContext;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.scripting.SlingBindings;

import com.adobe.granite.xss.XSSAPI;
import com.day.cq.i18n.I18n;

public class ComponentHelper {

    private final PageContext pageContext;
    private final SlingBindings bindings;

    public ComponentHelper(PageContext pageContext) {
        this.pageContext = pageContext;
        this.bindings = (SlingBindings) pageContext.getRequest().getAttribute(SlingBindings.class.getName());
    }

    public I18n getI18n() {
        return new I18n(bindings.getRequest());
    }

    /** The XSS protection service. */
    public XSSAPI getXss() {
        return bindings.getSling().getService(XSSAPI.class);
    }

    public ExpressionHelper getExpressionHelper() {
        return new ExpressionHelper(pageContext);
    }

    /**
     * The tag the including collection left in the request attribute {@code Tag.class.getName()}
     * (taken away, so it serves one item), else a fresh tag with no attributes.
     */
    public Tag consumeTag() {
        SlingHttpServletRequest request = bindings.getRequest();
        Object handed = request.getAttribute(Tag.class.getName());
        request.removeAttribute(Tag.class.getName());
        return handed instanceof Tag ? (Tag) handed : new Tag(new AttrBuilder(request, getXss()));
    }
}
