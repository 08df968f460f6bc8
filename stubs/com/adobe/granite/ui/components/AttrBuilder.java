// Stands in for the platform's attribute builder: collects the attributes of one HTML element, encoded on output.
package com.adobe.granite.ui.components;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adobe.granite.xss.XSSAPI;

public class AttrBuilder {

    private final XSSAPI xss;

    /** Name to value in the order first added; a null value is a bare attribute. */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public AttrBuilder(HttpServletRequest request, XSSAPI xss) {
        this.xss = xss;
    }

    /** Sets the attribute; a later add of the same name replaces the value, a null value adds nothing. */
    public void add(String name, String value) {
        if (name != null && value != null) {
            attributes.put(name, value);
        }
    }

    public void add(String name, boolean value) {
        add(name, String.valueOf(value));
    }

    /** A bare attribute ({@code hidden}) when true. */
    public void addBoolean(String name, boolean value) {
        if (value) {
            attributes.put(name, null);
        }
    }

    /** Appends to {@code class}; empty and null are ignored. */
    public void addClass(String cls) {
        if (cls == null || cls.isEmpty()) {
            return;
        }
        String classes = attributes.get("class");
        attributes.put("class", classes == null ? cls : classes + " " + cls);
    }

    public void addOther(String name, String value) {
        add("data-" + name, value);
    }

    /** {@code addOther} for every property but the excluded names; multiple values are joined with commas, dates written in ISO 8601. */
    public void addOthers(Map<String, Object> props, String... excludedNames) {
        List<String> excluded = Arrays.asList(excludedNames);
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            Object value = entry.getValue();
            if (excluded.contains(entry.getKey()) || value == null) {
                continue;
            }
            addOther(entry.getKey(), value instanceof Object[] ? String.join(",", Arrays.stream((Object[]) value)
                    .map(String::valueOf).toArray(String[]::new))
                    : value instanceof Calendar ? ((Calendar) value).toInstant().toString() : String.valueOf(value));
        }
    }

    /** The attributes as {@code name="value"} pairs separated by spaces, values encoded for an attribute. */
    public String build() {
        StringBuilder html = new StringBuilder();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (html.length() > 0) {
                html.append(' ');
            }
            html.append(attribute.getKey());
            if (attribute.getValue() != null) {
                html.append("=\"").append(xss.encodeForHTMLAttr(attribute.getValue())).append('"');
            }
        }
        return html.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
