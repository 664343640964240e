/*
 * Holds the configuration of one switch connection as a Settings group keyed "switch", plus the
 * station pool it is assigned. The constructor first collects the host's IPv4 addresses, then
 * offers them as the choices for the local IP setting, registers the remaining settings and loads
 * the pool "switch.assigned" from the database. The getters read trimmed values back out of that
 * Settings object, so they reflect whatever has since been stored there.
 */
package com.velvorix.cscm.admin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class Switch
{
	private static Logger log = Logger.getLogger(Switch.class);
	
	public static final String SWITCH = "switch";
	public static final String CM_NAME = "switch.switchname";
	public static final String LOCAL_IP = "switch.local_ip";
	public static final String FAC = "switch.fac";
	public static final String IP_STNCODE = "switch.ipstationcode";
	public static final String CMAPI_SERVER = "switch.server_ip";
	public static final String CMAPI_USERNAME = "switch.username";
	public static final String CMAPI_PASSWORD = "switch.password";
	public static final String CMAPI_ENCRYPT = "switch.encrypt";

	public static final String TSAPI_SERVERS = "switch.tsapiservers";
	public static final String TSAPI_SERVICENAME = "switch.tsapiservice";
	public static final String TSAPI_USERNAME = "switch.tsapiusername";
	public static final String TSAPI_PASSWORD = "switch.tsapipassword";

	private Settings settings;

	// List of station ranges that this switch uses. 
	private StnPool useStns;

	public Switch()
	{
		ArrayList<String> localips = new ArrayList<String>();
		try
		{
			// Get a list of all network interfaces on the local host and collect
			// the first IPv4 address of each, skipping 127.0.0.1
			Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
			// Each interface adds at most one address: the first IPv4 one found, unless that
			// address is 127.0.0.1.
			while (ifs.hasMoreElements())
			{
				NetworkInterface x = ifs.nextElement();
				String name = x.getName();
				log.debug("Found NIC: "+name);
				Enumeration<InetAddress> inetAddresses = x.getInetAddresses();
				while (inetAddresses.hasMoreElements())
				{
					InetAddress addr = inetAddresses.nextElement();
					if (addr instanceof Inet4Address) {
						String hostAddress = addr.getHostAddress();
						log.info("Found local IPv4 address: "+hostAddress);
						if (!hostAddress.equals("127.0.0.1")) {
							localips.add(hostAddress);
						}
						break; // get next NIC
					}
				}
			}
		} catch (SocketException e) {
			// On failure the list keeps whatever was gathered so far, possibly nothing, and
			// construction goes on with fewer local IP choices.
			log.error("Error enumerating IP addresses",e);
		}
		
		settings = new Settings(SWITCH);
		settings.add(new SettingString(CM_NAME,"",1,50));
		// The choices are fixed when the object is built, so addresses added to the host later are
		// not offered.
		settings.add(new SettingEnum(LOCAL_IP,"",localips.toArray(new String[localips.size()])));
		settings.add(new SettingSemicolonList(CMAPI_SERVER,"",1,200000));
		settings.add(new SettingString(CMAPI_USERNAME,"",1,200000));
		settings.add(new SettingPassword(CMAPI_PASSWORD,"",1,200000));
		settings.add(new SettingBoolean(CMAPI_ENCRYPT,false));
		settings.add(new SettingPassword(IP_STNCODE,"68223",3,8));
		
		// TSAPI Extras
		settings.add(new SettingSemicolonList(TSAPI_SERVERS,"",0,200000));
		settings.add(new SettingSemicolonList(TSAPI_SERVICENAME,"",0,200000));
		settings.add(new SettingString(TSAPI_USERNAME,"",0,100));
		settings.add(new SettingPassword(TSAPI_PASSWORD,"",0,100));
		
		settings.add(new SettingDiallable(FAC,"",1,10));
		
		// The StnPool constructor logs database errors instead of throwing them, so a failed load
		// leaves this pool empty.
		useStns = new StnPool("switch.assigned","SoftPhoneStnRange");
	}

	public String getName() { return settings.getTrimmedStringOrNull(CM_NAME); }
	
	public String getSOFAC() {
		return settings.getTrimmedStringOrNull(FAC);
	}
	public String getLocalIPAddress() { return settings.getTrimmedStringOrNull(LOCAL_IP); }
	

	public String getIPStnCode() {
		return settings.getTrimmedStringOrNull(IP_STNCODE);
	}
	
	public boolean isEncrypted() {
		// A missing setting counts as not encrypted.
		SettingBoolean s = (SettingBoolean)settings.get(CMAPI_ENCRYPT);
		return s!=null && s.isSet();
	}
	
	public String[] getAllCMAPIs() {
		return ((SettingSemicolonList)settings.get(CMAPI_SERVER)).getEntries();
	}

	public String getCMAPIUsername() { return settings.getTrimmedStringOrNull(CMAPI_USERNAME); }
	public String getCMAPIPassword() { return settings.getTrimmedStringOrNull(CMAPI_PASSWORD); }

	public StnPool getUseStns() { return useStns; }
	public Settings getSettings() { return settings; }
}
