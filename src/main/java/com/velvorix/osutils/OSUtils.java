package com.velvorix.osutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Operating-system services, in pure Java: free disk space, the machine's MAC addresses and
 * Windows registry values.
 */
public class OSUtils {
	private static Logger log = Logger.getLogger(OSUtils.class);

	/** Registry roots by the low bits of their Windows handle; 2 is HKEY_LOCAL_MACHINE. */
	private static final String[] HIVES = { "HKCR", "HKCU", "HKLM", "HKU" };

	/** Nothing to load: kept for the service's start-up, which calls it with its lib folder. */
	public static void loadLibrary(File dir) {
	}

	public static long kbFree(String path) {
		return kbFree(new File(path));
	}

	public static long kbFree(File dir) {
		// Space usable by this process, in whole KiB, rounded down.
		return dir.getUsableSpace() / 1024;
	}

	/**
	 * The MAC addresses of the machine, comma separated, as aa:bb:cc:dd:ee:ff. The named
	 * interface ("eth0" or "eth0:") comes alone when it has one; otherwise every interface with
	 * one, by name, leaving out the loopback and, on Linux, addresses made up at random on each
	 * boot. Never empty, so that the licence has something to hash.
	 */
	public static String macAddress(String ifname) {
		// A trailing colon is dropped so that "eth0:" finds "eth0".
		String name = ifname.endsWith(":") ? ifname.substring(0, ifname.length() - 1) : ifname;
		// Sorted by interface name, so the joined list has a fixed order from run to run.
		TreeMap<String, String> macs = new TreeMap<String, String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hw = ni.getHardwareAddress();
				if (ni.isLoopback() || hw == null || hw.length == 0 || isRandom(ni.getName()))
					continue;
				StringBuilder sb = new StringBuilder();
				boolean zero = true;
				for (byte b : hw) {
					if (sb.length() > 0)
						sb.append(':');
					sb.append(String.format("%02x", b & 0xff));
					// An all-zero address is left out.
					zero &= b == 0;
				}
				if (!zero)
					macs.put(ni.getName(), sb.toString());
			}
		} catch (SocketException e) {
			// A failed listing keeps what was gathered so far; the fallbacks below still apply.
			log.error("Exception listing network interfaces: " + e.getMessage());
		}
		if (macs.containsKey(name))
			return macs.get(name);
		// A placeholder, so the result is never empty.
		if (macs.isEmpty())
			return "00:00:00:00:00:00";
		StringBuilder list = new StringBuilder();
		for (String mac : macs.values()) {
			if (list.length() > 0)
				list.append(',');
			list.append(mac);
		}
		return list.toString();
	}

	// Linux marks an address made up at random (new on every boot) with addr_assign_type 1.
	private static boolean isRandom(String ifname) {
		// The file does not exist outside Linux; any read failure counts as not random.
		File f = new File("/sys/class/net/" + ifname + "/addr_assign_type");
		try {
			BufferedReader r = new BufferedReader(new FileReader(f));
			try {
				return "1".equals(r.readLine());
			} finally {
				r.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A string value of the Windows registry, read with "reg query"; null when it is absent or
	 * not on Windows.
	 */
	public static String getStringRegKey(int hive, String keyPath, String valueName) {
		// Other systems have no registry.
		if (!System.getProperty("os.name", "").toLowerCase().contains("windows"))
			return null;
		try {
			// Only the low two bits of hive are used, so any handle maps to one of the four roots.
			Process p = new ProcessBuilder("reg", "query", HIVES[hive & 3] + "\\" + keyPath, "/v", valueName)
					.redirectErrorStream(true).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String value = null;
			String line;
			while ((line = r.readLine()) != null) {
				// e.g. "    VRLDir    REG_SZ    C:\Voicemail"
				String[] parts = line.trim().split("\\s+", 3);
				// The last matching string-type line wins; a value with no data gives an empty
				// string.
				if (parts.length >= 2 && parts[0].equalsIgnoreCase(valueName) && parts[1].endsWith("_SZ"))
					value = parts.length == 3 ? parts[2] : "";
			}
			// The output is read to its end before waitFor, so the process cannot stall on a full
			// pipe.
			r.close();
			p.waitFor();
			return value;
		} catch (Exception e) {
			log.error("Exception reading registry " + keyPath + "\\" + valueName + ": " + e.getMessage());
			return null;
		}
	}
}
