// Stands in for the platform's request i18n: texts translated with the request's resource bundle.
package com.day.cq.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sling.api.SlingHttpServletRequest;

public class I18n {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    private final ResourceBundle bundle;

    public I18n(SlingHttpServletRequest request) {
        this.bundle = request.getResourceBundle(request.getLocale());
    }

    /** The translation of the text, or the text itself when the bundle has none. */
    public String get(String text) {
        if (text == null || bundle == null) {
            return text;
        }
        try {
            return bundle.getString(text);
        } catch (MissingResourceException | ClassCastException e) {
            return text;
        }
    }

    /** The translated text with {@code {n}} replaced by the n-th argument; the comment only guides translators. */
    public String get(String text, String comment, Object... args) {
        return format(get(text), args);
    }

    /** The text with each {@code {n}} replaced by the n-th argument, kept where there is none (the host's HTL format uses it too). */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher placeholder = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (placeholder.find()) {
            int index = Integer.parseInt(placeholder.group(1));
            placeholder.appendReplacement(result, Matcher.quoteReplacement(index < args.length ? String.valueOf(args[index]) : placeholder.group()));
        }
        return placeholder.appendTail(result).toString();
    }

    /** The translation of a key computed at run time. */
    public String getVar(String key) {
        return get(key);
    }
}
