// Stands in for the platform's language: a language (and country) code as a locale.
package com.day.cq.commons;

import java.util.Locale;

public class Language {

    private final Locale locale;

    public Language(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
