/*
 * Command-line tool that prints one value from the settings table, looked up by the key in
 * args[0], to standard out. The optional args[1] is the fallback printed when the home, the config
 * file or the database is unavailable, or when no row matches. It reads only cscm.properties, with
 * no csipo fallback.
 */
package com.velvorix.cscm.service;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

public class GetSetting
{
	public static final String SERVICE_NAME = "cscm";


	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		
		if(args.length == 0)
		{
			// With no key, prints an empty line so a calling script still receives one line.
			System.out.println("");
			return;
		}
		
		String result = "";
		if(args.length == 2)
		{
			// The fallback is taken only with exactly two arguments; three or more leave it empty.
			result = args[1];
		}
		
		Properties prop = CSCMProperties.getInstance();

		String home = System.getProperty("witness.home");
		if (home == null)
		{
			System.err.println("Witness Home not set");
			System.out.println(result);
			return;
		}

		File homedir = new File(home);
		if (!homedir.isDirectory())
		{
			System.err.println("Witness home does not point to a directory: " + homedir.getAbsolutePath());
			System.out.println(result);
			return;
		}

		File propertiesdir = new File(homedir, "properties");
		File configfile = new File(propertiesdir, SERVICE_NAME + ".properties");

		QueryHelper qh;
		try
		{
			FileInputStream inStream = new FileInputStream(configfile);
			prop.load(inStream);
			inStream.close();
			
			// Leaves qh null so the finally below skips close if the CSCMQueryHelper constructor
			// throws.
			qh = null;
		}
		catch (IOException e)
		{
			System.err.println("Unable to load properties file: " + configfile.getAbsolutePath());
			System.out.println(result);
			return;
		}

		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement("select value from settings where settingkey=?");
			qh.setString(1, args[0]);
			ResultSet rs = qh.executeQuery();
			// Only the first row is used; no row leaves the fallback.
			if(rs.next())
			{
				// A SQL NULL value gives null, which println prints as "null".
				result = rs.getString(1);
			}
		}
		catch(SQLException e)
		{
			System.err.println("Unable to connect to database: " + e.getMessage());
			System.out.println(result);
			return;
		}
		finally
		{
			if(qh != null)
				qh.close();
		}

		System.out.println(result);
	}
}
