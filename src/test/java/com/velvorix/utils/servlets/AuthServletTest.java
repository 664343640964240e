package com.velvorix.utils.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.servlets.CSCMServlet;
import com.velvorix.cscm.service.CSCMProperties;
import com.velvorix.utils.session.SessionState;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSCMServlet through AuthServlet: a request before sign-in gets the login page; login goes on
 * to the user's command, here the viewer with the layout LayoutCache read from the home.
 */
public class AuthServletTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		File layouts = home.newFolder("properties", "layouts");
		FileOutputStream out = new FileOutputStream(new File(layouts, "auth.xml"));
		out.write(("<layout name=\"authtest\" display=\"layout.authtest\"><view>browse</view>"
			+ "<filters><filter dbName=\"startedat\" type=\"DATE\" display=\"filter.startedat\"/></filters>"
			+ "<columns><column dbName=\"startedat\" formatType=\"DATE\" columnWidth=\"\" display=\"column.startedat\"/></columns>"
			+ "</layout>").getBytes("UTF-8"));
		out.close();
		CSCMProperties.getInstance().setProperty("witness.home", home.getRoot().getPath());
		FakeWeb.setUpDatabase();
	}

	@Test
	public void signInThenTheCommand() throws Exception
	{
		FakeWeb web = new FakeWeb();
		CSCMServlet servlet = new CSCMServlet();

		servlet.service(web.request("cmd", "viewer"), web.response());
		assertEquals("../jsp/login.jsp", web.forwardedTo);

		servlet.service(web.request("cmd", "login", "username", FakeWeb.USER, "epassword", FakeWeb.PASSWORD), web.response());
		assertEquals("../jsp/vx.jsp", web.forwardedTo);
		SessionState ss = SessionState.getFromSession(web.session);
		assertTrue(ss.isAuthenticated());
		assertEquals("authtest", ss.getLayout().getName());
	}
}
