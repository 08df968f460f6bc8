// Stands in for the platform's relative time format: "5 minutes ago" style texts from a resource bundle.
package com.day.cq.commons.date;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RelativeTimeFormat {

    private static final long SECOND = 1000L;
    private static final long[] UNITS = {365 * 24 * 3600 * SECOND, 30 * 24 * 3600 * SECOND, 24 * 3600 * SECOND, 3600 * SECOND, 60 * SECOND, SECOND};
    private static final String[] NAMES = {"year", "month", "day", "hour", "minute", "second"};

    private final ResourceBundle bundle;

    /** The callers pass the pattern "r" (relative to now), the only one formatted here. */
    public RelativeTimeFormat(String pattern, ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The time relative to {@code now} in its largest whole unit ("3 days ago", "in 2 hours",
     * "just now" under a second), texts translated through the bundle. The flag is always true at
     * the call sites; its meaning is not shown, so it changes nothing here.
     */
    public String format(long time, long now, boolean flag) {
        long distance = Math.abs(now - time);
        for (int i = 0; i < UNITS.length; i++) {
            long count = distance / UNITS[i];
            if (count > 0) {
                String unit = count == 1 ? NAMES[i] : NAMES[i] + "s";
                String text = translate(time <= now ? "{0} " + unit + " ago" : "in {0} " + unit);
                return text.replace("{0}", String.valueOf(count));
            }
        }
        return translate("just now");
    }

    private String translate(String text) {
        try {
            return bundle == null ? text : bundle.getString(text);
        } catch (MissingResourceException e) {
            return text;
        }
    }
}
