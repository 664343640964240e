package com.velvorix.utils.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;

/**
 * A resource bundle which deals with locales nicely.
 */
public class I18NBundle {

    /** the bundle of resource strings */
    private ResourceBundle bundle;

    /**
     * Create the locale-specific bundle for a given servlet request.
     *
     * @param root       The full package name of the properties files
     * @param request    Request coming in off the web
     */
    public I18NBundle(String root, ServletRequest request)
                                                throws MissingResourceException {
        this(root, request, null);
    }


    /**
     * Create the locale-specific bundle for a given locale.
     *
     * @param root       The full package name of the properties files
     * @param fallback   Fallback language to use if no match for request found
     */
    public I18NBundle(String root, Locale fallback)
                                                throws MissingResourceException {
        this(root, null, fallback);
    }


    /**
     * Create the locale-specific bundle for a given servlet request.
     *
     * @param root       The full package name of the properties files
     * @param request    Request coming in off the web
     * @param fallback   Fallback language to use if no match for request found
     */
    public I18NBundle(String root, ServletRequest request, Locale fallback)
                                                throws MissingResourceException {
        // check all the languages we're willing to accept...
        StringBuffer tries = new StringBuffer();
        if (request != null) {
            Enumeration e = request.getLocales();
            while (e.hasMoreElements()) {
                Locale loc = (Locale) e.nextElement();
                // Accepted locales are tried in the order the request lists them, so the first one
                // with a close-matching bundle wins.
                bundle = getBundle(root, loc);
                if (bundle != null) {
                    return;
                }
                // Each rejected locale is recorded so the exception message can list every
                // language that was tried.
                tries.append(loc.toString());
                tries.append(",");
            }
        }

        // if user explicitly allows languages we can't handle, see if we can
        // get away with our default instead...
        bundle = getBundle(root, Locale.getDefault());
        // The JVM default locale is tried before the fallback, so the fallback is used only when
        // neither the request nor the default matched.
        if (bundle != null) {
            return;
        }
        tries.append(Locale.getDefault().toString());

        // otherwise try the fallback locale, if one was given
        if (fallback != null) {
            // This result is not checked here; if it is null, it falls through to the exception
            // below.
            bundle = getBundle(root, fallback);
            tries.append(",");
            tries.append(fallback.toString());
        }

        // if we've still got no bundle, give up
        if (bundle == null) {
            // With a null request and no fallback, the message names only the default locale, e.g.
            // "languages=en_GB".
            throw new MissingResourceException("no bundle with root=" +
                                             root + " for languages=" +
                                             tries.toString(), null, null);
        }
    }


    /**
     * Get a translation through the resource bundle.
     */
    public String translate(String key) {
        try {
            return bundle.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key yields a marked string rather than an exception, e.g. key "title"
            // gives "???title???", so gaps show on the page.
            return "???" + key + "???";
        }
    }


    /**
     * Get a translation through the resource bundle.
     */
    public String translate(String key, String args[]) {
        // the arguments are not substituted into the translation
        return translate(key);
    }


    /**
     * Get the language supported by this I18NBundle.
     */
    public String getLanguage() {
        // This is only the language code of the bundle actually loaded, which may lack the
        // requested country.
        return bundle.getLocale().getLanguage();
    }


    /**
     * Get the resource bundle with the given root and locale. We have to check
     * it matches, because Java falls back to another locale if the bundle
     * can't be found, and only a close match on the language is "good enough".
     */
    private ResourceBundle getBundle(String root, Locale requested) {
        ResourceBundle bundle;
        try {
            // ResourceBundle may return a bundle for another locale, such as the default or base
            // bundle, instead of throwing, hence the check below.
            bundle = ResourceBundle.getBundle(root, requested);
        }
        catch (MissingResourceException e) {
            return null;
        }

        if (closeMatch(requested, bundle.getLocale())) {
            return bundle;
        }
        return null;
    }


    /**
     * Check whether the actual locale is "close enough" to the requested.
     * This means the language matches, and the actual locale either has no
     * country or the same country as the requested one.
     */
    private boolean closeMatch(Locale requested, Locale actual) {
        if (requested.equals(actual)) {
            return true;
        }
        // A language-only bundle such as "fr" satisfies a request for "fr_CA", but a "fr_FR"
        // bundle does not.
        if (requested.getLanguage().equals( actual.getLanguage() ) &&
                                                   (actual.getCountry().equals(
                                              "") ||
                                                    actual.getCountry().equals(
                                              requested.getCountry()))) {
            return true;
        }
        return false;
    }
}
