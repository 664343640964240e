package com.velvorix.vx2.resources;

import com.velvorix.utils.i18n.I18NBundle;

import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Utility class for translating server messages.
 */
public class ServerResources {

    /**
     * Base name of the resource bundle holding the properties files.
     */
    public static final String RESOURCE_LOCATION =
                                             "com.velvorix.vx2.resources.VX2Resources";

    /** Resource bundle we know about */
    private static final I18NBundle serverBundle =
                        new I18NBundle(RESOURCE_LOCATION, Locale.UK);


    /**
     * Get the required translation from the local resource bundle.
     */
    public static String getMessage(String name) {
        // This uses the single bundle built at class load for the JVM default locale, falling back
        // to UK English, and ignores any request. If no bundle matches then, the constructor's
        // MissingResourceException stops this class initialising.
        return serverBundle.translate(name);
    }


    /**
     * Get the required translation from the local resource bundle.
     */
    public static String getMessage(String name, PageContext pc) {
        return getMessage(name, pc.getRequest());
    }


    /**
     * Get the required translation from the local resource bundle.
     */
    public static String getMessage(String name, ServletRequest req) {
        // A new bundle is built on every call so each request gets its own language choice. A
        // request with no usable locale still ends at UK English.
        return (new I18NBundle(RESOURCE_LOCATION,
                               req, Locale.UK)).translate(name);
    }


    /**
     * Get the language to use for this request.
     */
    public static String getLanguage(PageContext pc) {
        // This uses the same selection as getMessage, so the reported language matches the
        // translations served for this request.
        return (new I18NBundle(RESOURCE_LOCATION,
                               pc.getRequest(), Locale.UK)).getLanguage();
    }
}
