// Stands in for the platform's XSS protection service, handing on to the encoder and sanitizer the HTL side uses.
package host;

import com.adobe.granite.xss.XSSAPI;

final class Xss implements XSSAPI {

    @Override
    public String encodeForHTML(String source) {
        return (String) HtlContext.xss(source, "text");
    }

    @Override
    public String encodeForHTMLAttr(String source) {
        return (String) HtlContext.xss(source, "attribute");
    }

    @Override
    public String getValidHref(String url) {
        return url == null ? null : HtlContext.validHref(url);
    }

    @Override
    public String filterHTML(String source) {
        return (String) HtlContext.xss(source, "html");
    }
}
