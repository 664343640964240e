// Stands in for the TSAPI JTAPI implementation's peer com.avaya.jtapi.tsapi.TsapiPeer, which no
// registry serves: a client of the switch stand-in's telephony link (com.velvorix.standin.CtiService),
// whose provider is com.velvorix.standin.cti.CtiProvider. The CTI servers are the "host=port" lines
// of tsapi.pro, found on the class path or in <witness.home>/tomcat5525/shared/classes, where the
// service writes them; loopback addresses only.
package com.avaya.jtapi.tsapi;

import com.velvorix.standin.cti.CtiProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.telephony.JtapiPeer;
import javax.telephony.Provider;
import javax.telephony.ProviderUnavailableException;

public class TsapiPeer implements JtapiPeer {
	private static final Pattern SERVER = Pattern.compile("([A-Za-z0-9.:\\[\\]-]+)=([0-9]{1,5})");

	/** the loopback servers of tsapi.pro, as host and port */
	static List<Object[]> servers() {
		List<Object[]> l = new ArrayList<Object[]>();
		try (InputStream in = open()) {
			if (in == null)
				return l;
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			for (String line; (line = r.readLine()) != null;) {
				Matcher m = SERVER.matcher(line.trim());
				if (m.matches())
					try {
						if (InetAddress.getByName(m.group(1)).isLoopbackAddress())
							l.add(new Object[] { m.group(1), Integer.valueOf(m.group(2)) });
					} catch (IOException e) {
						// not a host
					}
			}
		} catch (IOException e) {
		}
		return l;
	}

	private static InputStream open() throws IOException {
		InputStream in = TsapiPeer.class.getClassLoader().getResourceAsStream("tsapi.pro");
		File f = new File(System.getProperty("witness.home", "."), "tomcat5525/shared/classes/tsapi.pro");
		return in != null ? in : f.exists() ? new FileInputStream(f) : null;
	}

	public String[] getServices() {
		Set<String> services = new LinkedHashSet<String>();
		for (Object[] s : servers())
			try {
				services.addAll(CtiProvider.services((String) s[0], (Integer) s[1]));
			} catch (IOException e) {
				// not reachable
			}
		return services.toArray(new String[services.size()]);
	}

	/** providerString: "SERVICE;login=USER;passwd=PASSWORD"; the first server that opens the service */
	public Provider getProvider(String providerString) {
		String[] f = providerString.split(";");
		String login = null, passwd = null;
		for (String p : f) {
			if (p.startsWith("login="))
				login = p.substring(6);
			if (p.startsWith("passwd="))
				passwd = p.substring(7);
		}
		String why = "no CTI server in tsapi.pro";
		for (Object[] s : servers())
			try {
				return new CtiProvider((String) s[0], (Integer) s[1], f[0], login, passwd);
			} catch (IOException e) {
				why = s[0] + ":" + s[1] + ": " + e.getMessage();
			}
		throw new ProviderUnavailableException(why);
	}
}
