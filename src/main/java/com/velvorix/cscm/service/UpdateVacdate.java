/*
 * Command-line tool that writes the current day number into the flags.lastvacuum row of the
 * settings table. It loads cscm.properties from witness.home first, since the query helper
 * connects through those settings. Every failure is reported on standard error and ends the
 * program without an exception.
 */
package com.velvorix.cscm.service;

import com.velvorix.cscm.database.CSCMQueryHelper;
import com.velvorix.util.database.QueryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

public class UpdateVacdate
{
	public static final String SERVICE_NAME = "cscm";


	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		
		Properties prop = CSCMProperties.getInstance();

		String home = System.getProperty("witness.home");
		if (home == null)
		{
			System.err.println("Witness Home not set");
			return;
		}

		File homedir = new File(home);
		if (!homedir.isDirectory())
		{
			System.err.println("Witness home does not point to a directory: " + homedir.getAbsolutePath());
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
			return;
		}

		try
		{
			qh = new CSCMQueryHelper();
			qh.prepareStatement("update settings set value=? where settingkey='flags.lastvacuum'");
			
			// Whole days since the epoch in UTC, because integer division drops the remainder;
			// 1,000,000,000,000 ms gives 11574.
			qh.setInt(1, (int)(System.currentTimeMillis() / 86400000));
			
			// If no row has that key, the update changes nothing and reports no error.
			qh.executeUpdate();
		}
		catch(SQLException e)
		{
			System.err.println("Unable to connect to database: " + e.getMessage());
			return;
		}
		finally
		{
			if(qh != null)
				qh.close();
		}

	}
}
