// Stands in for the cloud-configuration console's date formatter use-class.
package com.adobe.cq.cloudconfig.ui.commons;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.script.Bindings;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.scripting.sightly.pojo.Use;

/**
 * Formats the {@code date} argument. With {@code relativeFormat} "r" a date of the last week reads as the
 * time since it ("3 hours ago"); any other date, or any other format, as a medium date in the request's
 * locale. No date gives null.
 */
public class DateFormatter implements Use {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private String date;

    @Override
    public void init(Bindings bindings) {
        Object value = bindings.get("date");
        if (!(value instanceof Calendar)) {
            return;
        }
        Calendar calendar = (Calendar) value;
        long age = System.currentTimeMillis() - calendar.getTimeInMillis();
        if ("r".equals(bindings.get("relativeFormat")) && age >= 0 && age < 7 * DAY) {
            date = age < MINUTE ? "just now"
                    : age < HOUR ? ago(age / MINUTE, "minute")
                    : age < DAY ? ago(age / HOUR, "hour")
                    : ago(age / DAY, "day");
            return;
        }
        SlingHttpServletRequest request = (SlingHttpServletRequest) bindings.get("request");
        Locale locale = request == null ? Locale.ENGLISH : request.getLocale();
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        format.setTimeZone(calendar.getTimeZone());
        date = format.format(calendar.getTime());
    }

    private static String ago(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }

    public String getDate() {
        return date;
    }
}
