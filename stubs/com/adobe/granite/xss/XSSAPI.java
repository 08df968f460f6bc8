// Stands in for the platform's XSS protection API: encoding, link validation and markup filtering.
package com.adobe.granite.xss;

public interface XSSAPI {

    /** Text encoded for an HTML element body. */
    String encodeForHTML(String source);

    /** Text encoded for a quoted HTML attribute value. */
    String encodeForHTMLAttr(String source);

    /** A link with a safe scheme, its path kept; empty for an unsafe one. */
    String getValidHref(String url);

    /** Markup with unsafe elements and attributes removed and permitted markup kept. */
    String filterHTML(String source);
}
