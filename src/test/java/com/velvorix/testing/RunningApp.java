package com.velvorix.testing;

import com.velvorix.cscm.admin.Mailer;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.cscm.admin.SoftPhoneStnRange;
import com.velvorix.cscm.admin.Switch;
import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.cscm.recording.SoftPhone;
import com.velvorix.standin.BackupService;
import com.velvorix.standin.SwitchStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The program as bin/start runs it, once for all tests of a run: an emptied database, a home
 * folder made from sample-home, and the web app in Jetty on port 8080, whose listener starts the
 * service. Needs PostgreSQL as bin/postgres-setup makes it; the run empties that database.
 */
public class RunningApp
{
	public static final String URL = "http://localhost:8080";
	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "adminpw";

	public static File home;
	/** the switch stand-in, whose DMCC service the service's soft phones register with */
	public static SwitchStandIn pbx;
	private static boolean started = false;
	private static Browser admin = null;
	/** The pages the first sign-in went through: password change, licence, licence after the trial. */
	public static String[] firstSignIn;

	public static synchronized void start() throws Exception
	{
		// Once per JVM, and synchronized, so two tests cannot start two servers.
		if (started)
			return;
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/eware", "eware", "DB_PASSWORD_PLACEHOLDER");
		// Drops everything eware owns, so the service makes the schema afresh.
		c.createStatement().execute("drop owned by eware cascade");
		c.close();

		home = new File("target/test-home").getAbsoluteFile();
		if (home.exists())
			try (Stream<Path> s = Files.walk(home.toPath())) {
				// Deepest paths first, so each folder is empty when it is deleted.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		Path from = new File("sample-home").toPath();
		try (Stream<Path> s = Files.walk(from)) {
			// The walk lists a folder before its contents, so folders exist before their files are
			// copied; the first path is sample-home itself, which makes home.
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, home.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		for (String d : new String[] { "lib", "logs", "tmp", "calls", "bin" })
			new File(home, d).mkdirs();
		// Appends to the properties copied from sample-home.
		try (FileWriter w = new FileWriter(new File(home, "properties/cscm.properties"), true)) {
			w.write("cscm.calls=" + new File(home, "calls") + "\n");
			// the daily purge runs only when a test asks for it (HousekeepingTest)
			w.write("purge.hourofday=-1\n");
			// the retain port, delayed deletes in station executive mode, and a quick failover between
			// switch stand-ins
			w.write("execmode.retainnumber=3099\nexecmode.deletedelaymins=10\ncmapi.connecttimeout=5\n");
			// the switch stand-in's CTI link is tried at once, and a call's user-to-user information
			// goes into its details
			w.write("jtapi.connecttimeout=1\nuui.fieldname=spare3\n");
		}
		// the archive burns with the burner stand-in from the home's bin folder, and backs the
		// database up through the backup service stand-in
		Files.copy(new File("stubs/bin/csgrowisofs").toPath(), new File(home, "bin/csgrowisofs").toPath());
		Thread backup = new Thread(new BackupService(4424), "backup service");
		backup.setDaemon(true);
		backup.start();
		// Set before the server starts, because its listener starts the service.
		System.setProperty("witness.home", home.getPath());

		Server server = new Server(8080);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		// The web app loads classes from the test classpath first, so the tests and the app share
		// one SystemBean.
		ctx.setParentLoaderPriority(true);
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
			Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		server.setHandler(ctx);
		server.start();
		started = true;

		// the switch stand-in, and the switch settings pointing at it; the local address is not
		// among the setting's choices (this machine's other addresses), so it goes to the database
		pbx = SwitchStandIn.start("dmcc=127.0.0.1:4721", "user=cscm", "password=standin", "switch=standin");
		Settings sw = SystemBean.getInstance().getSysSwitch().getSettings();
		sw.get(Switch.CMAPI_SERVER).setRawValue("127.0.0.1", null);
		sw.get(Switch.CMAPI_USERNAME).setRawValue("cscm", null);
		sw.get(Switch.CMAPI_PASSWORD).setRawValue("standin", null);
		sw.get(Switch.CM_NAME).setRawValue("standin", null);
		// The local address is written straight to the settings table, then set in memory from the
		// same string.
		c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/eware", "eware", "DB_PASSWORD_PLACEHOLDER");
		c.createStatement().execute("update settings set value='127.0.0.1' where settingkey='switch.local_ip'");
		c.close();
		sw.get(Switch.LOCAL_IP).setFromDBString("127.0.0.1");
		SoftPhoneStnRange ports = new SoftPhoneStnRange();
		ports.init(null, 3000, 200, "switch stand-in", 4);
		SystemBean.getInstance().getSysSwitch().getUseStns().addStnRange(ports);
	}

	/** waits up to the given seconds for the condition; false if it never held */
	public static boolean waitFor(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// The condition is checked every 200 ms and once more at the end, so 0 seconds still
		// checks it once.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200))
			if (condition.call())
				return true;
		return condition.call();
	}

	/**
	 * Waits, as a user does on the Soft phones page, for the program's soft phone observing the
	 * station to be connected: up to 60 s, the program's setup timeout and one retry.
	 */
	public static boolean observed(String station) throws Exception
	{
		return waitFor(60, () -> {
			SoftPhone sp = SystemBean.getInstance().getRecorder().getSoftphones().getByTarget(station);
			return sp != null && sp.getState() == SoftPhone.CONNECTED;
		});
	}

	/**
	 * Sends one command to the switch stand-in's control port.
	 * @return the reply's lines; the last starts with "ok" or "error"
	 */
	public static String pbx(String command) throws IOException
	{
		try (Socket s = new Socket("127.0.0.1", 4729)) {
			new PrintWriter(s.getOutputStream(), true).println(command);
			s.shutdownOutput();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (String line; (line = in.readLine()) != null;)
				sb.append(line).append('\n');
			return sb.toString();
		}
	}

	/**
	 * A browser signed in as the full administrator, behind the program's trial licence: the
	 * first sign-in makes the administrator, changes its password and starts the trial.
	 */
	public static synchronized Browser admin() throws Exception
	{
		start();
		// The first call signs in and keeps the browser; later calls share its session.
		if (admin == null) {
			// the SNMP agent answers the read community and sends traps to this machine
			Settings mail = Mailer.getInstance().getSettings();
			// SNMPEngineTest relies on these values: read community vxread, traps to 127.0.0.1.
			mail.get(Mailer.SNMP_COMMUNITY).setRawValue("vxread", null);
			mail.get(Mailer.SNMP_TRAPDEST).setRawValue("127.0.0.1", null);
			Browser b = new Browser();
			// The order matters: the empty-password sign-in makes the administrator, the change
			// sets its password, and the trial makes the licence valid.
			firstSignIn = new String[] {
				b.post("/servlet/cscm", "cmd", "login", "username", ADMIN, "epassword", ""),
				b.post("/servlet/cscm", "cmd", "chgpass", "eold", "", "enew", ADMIN_PASSWORD),
				b.post("/servlet/cscm", "cmd", "license", "editmode", "trial") };
			admin = b;
		}
		return admin;
	}
}
