// Stands in for the platform's language utilities: language codes in paths and names.
package com.day.cq.commons;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LanguageUtil {

    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

    /** A language, then optionally a country or region, split by '_' or '-' ({@code de}, {@code de_CH}, {@code de-ch}). */
    private static final Pattern CODE = Pattern.compile("([a-zA-Z]{2})(?:[_-]([a-zA-Z]{2}|\\d{3}))?");

    private LanguageUtil() {
    }

    /** The path of the nearest ancestor (or the path itself) whose name is a language code, or null. */
    public static String getLanguageRoot(String path) {
        String current = path == null ? "" : path;
        while (current.length() > 1) {
            int slash = current.lastIndexOf('/');
            if (getLocale(current.substring(slash + 1)) != null) {
                return current;
            }
            current = slash < 0 ? "" : current.substring(0, slash);
        }
        return null;
    }

    /** The locale for a code such as {@code fr} or {@code de_CH}, or null when the code names no language. */
    public static Locale getLocale(String code) {
        Matcher matcher = code == null ? null : CODE.matcher(code);
        if (matcher == null || !matcher.matches() || !LANGUAGES.contains(matcher.group(1).toLowerCase(Locale.ROOT))) {
            return null;
        }
        String country = matcher.group(2);
        return new Locale(matcher.group(1).toLowerCase(Locale.ROOT), country == null ? "" : country.toUpperCase(Locale.ROOT));
    }

    /** The language for an ISO code, or null when it is not a valid one. */
    public static Language getLanguage(String isoCode) {
        Locale locale = getLocale(isoCode);
        return locale == null ? null : new Language(locale);
    }
}
