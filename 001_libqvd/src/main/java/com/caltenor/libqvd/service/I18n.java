/*
 * Keeps one lazily created instance that holds the qvdreader ResourceBundle for the default
 * locale, or for the locale named by the FORCE_LOCAL system property. It fills the bundle's keyed
 * patterns with String.format.
 */
package com.caltenor.libqvd.service;

import java.util.Locale;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Can be run with the com.caltenor.libqvd.service.I18n.FORCE_LOCAL property, 
 * e.g java -Dcom.caltenor.libqvd.service.I18n.FORCE_LOCAL=fr_fR 
 * Split with '-' and un-capitalized first word are automatically replaced, 
 * e.g. FR-Fr => fr_FR, es-ES => es_ES, de-de => de_DE
 *
 */
@Slf4j
public class I18n {

    public static final String FORCE_LOCAL_KEY = "com.caltenor.libqvd.service.I18n.FORCE_LOCAL";
    /**
     * Read once when the class initializes, so setting the property later has no effect.
     */
    private static final String FORCE_LOCAL = System.getProperty(FORCE_LOCAL_KEY);

    private static final String QVDREADER_RESOURCE_NAME = "qvdreader";

    private final String name;
    private ResourceBundle resourceBundle;

    private static I18n instance = null;

    protected I18n(String name) {
        this.name = name;
        reset();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance.
     */
    public static synchronized I18n getInstance() {
        if (instance == null) {
            instance = new I18n(QVDREADER_RESOURCE_NAME);
        }
        return instance;
    }

    public void reset() {
        this.resourceBundle = null;
        // The field must be nulled first, because getBundle only loads a bundle when the field is
        // null.
        this.resourceBundle = getBundle();
    }

    public static String message(String key, Object... params) {
        return I18n.getInstance().getMessage(key, params);
    }

    public String getMessage(String key, Object... params) {
        // Patterns use String.format placeholders such as %s, and an unknown key throws
        // MissingResourceException.
        return String.format(this.resourceBundle.getString(key), params);
    }

    private ResourceBundle getBundle() {
        if (resourceBundle == null) {
            Locale locale = getLocale();
            resourceBundle = ResourceBundle.getBundle(name, locale);
        }
        return resourceBundle;
    }

    private Locale getLocale() {
        Locale locale = Locale.getDefault();
        if (FORCE_LOCAL != null) {
            log.debug(String.format("Locale overridden by the '%s' property: %s.", FORCE_LOCAL_KEY, FORCE_LOCAL));
            // Underscores become hyphens to form a language tag, so fr_FR becomes fr-FR. The
            // builder normalizes case and throws IllformedLocaleException on a malformed tag.
            locale = new Locale.Builder().setLanguageTag(FORCE_LOCAL.replace('_', '-')).build();
        }
        log.debug(String.format("QVDlib loaded locale '%s'.", locale.toString()));
        return locale;
    }
}
