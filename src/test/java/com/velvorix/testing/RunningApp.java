package com.velvorix.testing;

import com.velvorix.cscm.admin.Mailer;
import com.velvorix.cscm.admin.Settings;
import com.velvorix.standin.BackupService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
	private static boolean started = false;
	private static Browser admin = null;
	/** The pages the first sign-in went through: password change, licence, licence after the trial. */
	public static String[] firstSignIn;

	public static synchronized void start() throws Exception
	{
		if (started)
			return;
		Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/eware", "eware", "DB_PASSWORD_PLACEHOLDER");
		c.createStatement().execute("drop owned by eware cascade");
		c.close();

		home = new File("target/test-home").getAbsoluteFile();
		if (home.exists())
			try (Stream<Path> s = Files.walk(home.toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		Path from = new File("sample-home").toPath();
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, home.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		for (String d : new String[] { "lib", "logs", "tmp", "calls", "bin" })
			new File(home, d).mkdirs();
		try (FileWriter w = new FileWriter(new File(home, "properties/cscm.properties"), true)) {
			w.write("cscm.calls=" + new File(home, "calls") + "\n");
			// the daily purge runs only when a test asks for it (HousekeepingTest)
			w.write("purge.hourofday=-1\n");
		}
		// the archive burns with the burner stand-in from the home's bin folder, and backs the
		// database up through the backup service stand-in
		Files.copy(new File("stubs/bin/csgrowisofs").toPath(), new File(home, "bin/csgrowisofs").toPath());
		Thread backup = new Thread(new BackupService(4424), "backup service");
		backup.setDaemon(true);
		backup.start();
		System.setProperty("witness.home", home.getPath());

		Server server = new Server(8080);
		WebAppContext ctx = new WebAppContext("001_velvorix/src/main/webapp", "/");
		ctx.setParentLoaderPriority(true);
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
			Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		server.setHandler(ctx);
		server.start();
		started = true;
	}

	/**
	 * A browser signed in as the full administrator, behind the program's trial licence: the
	 * first sign-in makes the administrator, changes its password and starts the trial.
	 */
	public static synchronized Browser admin() throws Exception
	{
		start();
		if (admin == null) {
			// the SNMP agent answers the read community and sends traps to this machine
			Settings mail = Mailer.getInstance().getSettings();
			mail.get(Mailer.SNMP_COMMUNITY).setRawValue("vxread", null);
			mail.get(Mailer.SNMP_TRAPDEST).setRawValue("127.0.0.1", null);
			Browser b = new Browser();
			firstSignIn = new String[] {
				b.post("/servlet/cscm", "cmd", "login", "username", ADMIN, "epassword", ""),
				b.post("/servlet/cscm", "cmd", "chgpass", "eold", "", "enew", ADMIN_PASSWORD),
				b.post("/servlet/cscm", "cmd", "license", "editmode", "trial") };
			admin = b;
		}
		return admin;
	}
}
