/*
 * Process-wide singleton Properties holding the service configuration, filled elsewhere and read
 * through static typed getters. Each getter falls back to a caller default, and numeric parse
 * failures raise an alarm.
 */
package com.velvorix.cscm.service;

import com.velvorix.cscm.admin.Alarms;

import java.io.File;
import java.util.Properties;

/*******************************************************************************
 *
 * Extension of the Java Properties class for providing convenience methods for obtaining useful
 * values e.g. Integers, Longs and Booleans given a string representation.
 *
 */
public class CSCMProperties extends Properties
{
	private static CSCMProperties instance = null;

	private CSCMProperties()
	{
	}

	public static synchronized CSCMProperties getInstance()
	{
		if(instance == null)
			instance = new CSCMProperties();
		return instance;
	}
	
	public static File getWitnessHome()
	{
		// Throws NullPointerException if witness.home has not yet been copied in, because the File
		// constructor rejects null.
		return new File(getInstance().getProperty("witness.home"));
	}

	public static int getLocalPort()
	{
		return getInt("cscm.localport", 8080);
	}
	
	public static boolean isWindows()
	{
		return System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}

	public static boolean isCSIPO()
	{
		String type = getInstance().getProperty("system.type", null);
		// True only on Windows when system.type is unset or exactly "csipo"; any other value, such
		// as "CSIPO", gives false.
		return isWindows() && (type == null || type.equals("csipo"));
	}

	public static boolean isWitnessBranded()
	{
		String branding = getInstance().getProperty("system.branding", "");
		// Only "witness", ignoring case, gives true; every other value, including "avaya", gives
		// false.
		if(branding.equalsIgnoreCase("witness"))
		{
			return true;
		}
		if(branding.equalsIgnoreCase("avaya"))
		{
			return false;
		}
		return false;
	}
	
	
	
	
	public static boolean getBoolean(String prop, boolean def)
	{
		// Boolean.valueOf is true only for "true" ignoring case, so a typo such as "yes" reads as
		// false, not as the default.
		return Boolean.valueOf(getInstance().getProperty(prop, def ? "true" : "false"));
	}
	
	public static int getInt(String prop, int def)
	{
		String val = getInstance().getProperty(prop, null);
		try
		{
			if(val == null)
				return def;
			// Surrounding spaces are trimmed, so " 42 " gives 42.
			return Integer.parseInt(val.trim());
		}
		catch(NumberFormatException e)
		{
			Alarms.generateAlarm("alarms.properties.notanumber", 3, prop, val);
			return def;
		}
	}

	public static long getLong(String prop, int def)
	{
		String val = getInstance().getProperty(prop, null);
		try
		{
			if(val != null)
				return Long.parseLong(val);
		}
		catch(NumberFormatException e)
		{
			Alarms.generateAlarm("alarms.properties.notanumber", 3, prop, val);
			return def;
		}
		return def;
	}
}
