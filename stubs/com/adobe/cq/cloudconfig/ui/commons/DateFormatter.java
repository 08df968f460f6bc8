// Stands in for the cloud-configuration console's date formatter use-class.
package com.adobe.cq.cloudconfig.ui.commons;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.script.Bindings;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.scripting.sightly.pojo.Use;

import com.day.cq.commons.date.RelativeTimeFormat;

/**
 * Formats the {@code date} argument. With {@code relativeFormat} "r" a date of the last week reads as the
 * time since it ("3 hours ago", through {@link RelativeTimeFormat} and the request's bundle); any other date,
 * or any other format, as a medium date in the request's locale. No date gives null.
 */
public class DateFormatter implements Use {

    private static final long WEEK = 7 * 24 * 3600 * 1000L;

    private String date;

    @Override
    public void init(Bindings bindings) {
        Object value = bindings.get("date");
        if (!(value instanceof Calendar)) {
            return;
        }
        Calendar calendar = (Calendar) value;
        SlingHttpServletRequest request = (SlingHttpServletRequest) bindings.get("request");
        Locale locale = request == null ? Locale.ENGLISH : request.getLocale();
        long now = System.currentTimeMillis();
        long age = now - calendar.getTimeInMillis();
        if ("r".equals(bindings.get("relativeFormat")) && age >= 0 && age < WEEK) {
            ResourceBundle bundle = request == null ? null : request.getResourceBundle(locale);
            date = new RelativeTimeFormat("r", bundle).format(calendar.getTimeInMillis(), now, true);
            return;
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        format.setTimeZone(calendar.getTimeZone());
        date = format.format(calendar.getTime());
    }

    public String getDate() {
        return date;
    }
}
