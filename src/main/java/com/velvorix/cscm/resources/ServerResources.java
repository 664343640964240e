package com.velvorix.cscm.resources;

import com.velvorix.utils.i18n.I18NBundle;

import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Provides static methods to access the CSCM server resources bundle.
 * Selects the language to use based on an HTTP request.
 */
public class ServerResources {
	public static final String RESOURCE_LOCATION = "com.velvorix.cscm.resources.AdminResources";
	
	private final static I18NBundle serverBundle;
	
	static {
		// Built once for the default language, used when no request is available to pick one.
		serverBundle = new I18NBundle(RESOURCE_LOCATION, Locale.UK);
	}
	
	/**
	 * Get a phrase from the server language resources 
	 * without a servlet request to select the preferred user language.
	 * 
	 * @param name the name of the phrase resource.
	 * @return the translated phrase.
	 */
	public static String getMessage(String name){
		return serverBundle.translate(name);
	}
	
	/**
	 * Get a phrase from the server language resources 
	 * using a JSP page context to select the preferred user language.
	 * 
	 * @param name the name of the phrase resource.
	 * @param pc The page context to use for selecting the language to use.
	 * @return the translated phrase.
	 */
	public static String getMessage(String name, PageContext pc){
		return getMessage(name, pc.getRequest());
	}
	
	/**
	 * Get a phrase from the server language resources 
	 * using a servlet request to select the preferred user language.
	 * 
	 * @param name the name of the phrase resource.
	 * @param req The HTTP servlet request to use for selecting the language to use.
	 * @return the translated phrase.
	 */
	public static String getMessage(String name, ServletRequest req){
		// A new bundle per call, because the language depends on each request; UK English is the
		// fallback.
		return new I18NBundle(RESOURCE_LOCATION, req, Locale.UK).translate(name);
	}
	
	/**
	 * Get the language being used by a particular request.
	 * 
	 * @param pc The page context to use for selecting the language to use.
	 * @return The Locale name - for example en or zh_TW.
	 */
	public static String getLanguage(PageContext pc){
		// Uses the same selection as getMessage, so it reports the language that translated the
		// page's phrases.
		return new I18NBundle(RESOURCE_LOCATION, pc.getRequest(), Locale.UK).getLanguage();
	}
}
