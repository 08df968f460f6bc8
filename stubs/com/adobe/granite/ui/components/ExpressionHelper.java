// Stands in for the platform's expression helper: evaluates EL over the page and request with the served EL.
package com.adobe.granite.ui.components;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class ExpressionHelper {

    private final PageContext pageContext;

    ExpressionHelper(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    /**
     * The value of an EL string such as {@code ${requestScope.suffix}} (text around expressions is
     * kept), resolved against the page, request, session and application scopes and the implicit
     * objects; null stays null.
     */
    public <T> T get(String expression, Class<T> type) {
        if (expression == null) {
            return null;
        }
        ExpressionFactory factory = JspFactory.getDefaultFactory().getJspApplicationContext(pageContext.getServletContext())
                .getExpressionFactory();
        ELContext context = pageContext.getELContext();
        return type.cast(factory.createValueExpression(context, expression, type).getValue(context));
    }
}
