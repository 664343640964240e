package com.velvorix.cscm.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.cscm.admin.SystemBean;
import com.velvorix.testing.Browser;
import com.velvorix.testing.RunningApp;
import com.velvorix.testing.TestCalls;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The HTTP APIs of web.xml, each as far as its blanked literal lets it go: the replay token's
 * DES key (details, remote delete, µ-law replay, replay, new details), the search API's digest
 * name, the report's end-date parameter name. The log level and the help redirect have none.
 */
public class APIServletsTest {

	@Test
	public void apisAnswerUpToTheirBlankedLiterals() throws Exception {
		RunningApp.admin();
		long inum = TestCalls.insert(5, System.currentTimeMillis(), "2913", 913005);
		File wav = SystemBean.getInstance().getRecorder().getNgafs().makeFile(inum, ".wav");
		Browser b = new Browser();

		// no token decrypts with a blank key: each names call -1
		for (String api : new String[] { "/details", "/servlet/remotedelete", "/servlet/ulawreplay", "/replay" }) {
			// A well-formed hex token that no key decrypts.
			answer(b, 400, api + "?uid=" + inum + "&token=0A1B2C3D4E5F6A7B", "Bad token");
			answer(b, 400, api + "?uid=" + inum, "Missing token");
		}
		answer(b, 400, "/details?uid=x&token=00", "Bad uid");
		answer(b, 200, "/details?uid=" + inum + "&stereocheck=true", "none");
		assertTrue(wav.exists());
		// a HEAD of /replay needs no token: the recording's size and type, or a refused format
		HttpURLConnection head = head("/replay?uid=" + inum + "&accept=eyretel/raw");
		assertEquals(200, head.getResponseCode());
		assertEquals("audio/wav", head.getContentType());
		assertEquals(wav.length(), head.getContentLengthLong());
		// Format tag 7 is refused with 404.
		assertEquals(404, head("/replay?uid=" + inum + "&audio:formatTag=7").getResponseCode());
		// the central server's fetch meets the same refusal
		answer(b, 500, "/newdetails?uid=" + inum, "");
		answer(b, 400, "/newdetails?uid=x", "Bad uid");

		answer(b, 401, "/servlet/searchapi?command=search", "");
		HttpURLConnection search = (HttpURLConnection) new URL(RunningApp.URL + "/servlet/searchapi?command=search").openConnection();
		// Even with Basic credentials, the answer is 401 along with the realm's challenge.
		search.setRequestProperty("Authorization", "Basic YXBpOnNlY3JldA==");
		assertEquals(401, search.getResponseCode());
		assertEquals("Basic realm=\"SearchAPI\"", search.getHeaderField("WWW-Authenticate"));
		answer(b, 400, "/servlet/report?from=1700000000&to=1800000000", "Bad from and/or to fields");

		Logger log = Logger.getLogger("com.velvorix");
		Level level = log.getLevel();
		// The logger's level is restored afterwards, so later tests keep their logging.
		try {
			answer(b, 200, "/servlet/log?level=DEBUG", "Log Level changed to DEBUG");
			assertEquals(Level.DEBUG, log.getLevel());
			answer(b, 200, "/servlet/log", "Log Level unchanged");
		} finally {
			log.setLevel(level);
		}

		HttpURLConnection help = head("/servlet/i18ndirector?root=/html/help&post=.html");
		assertEquals(302, help.getResponseCode());
		assertEquals(RunningApp.URL + "/html/help_en.html", help.getHeaderField("Location"));
		// A root holding "@" is refused with 400.
		assertEquals(400, head("/servlet/i18ndirector?root=@elsewhere.example/help&post=.html").getResponseCode());
	}

	private static void answer(Browser b, int status, String path, String text) throws Exception {
		b.get(path);
		assertEquals(path, status, b.status);
		assertTrue(path + ": " + b.page, b.page.contains(text));
	}

	private static HttpURLConnection head(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(RunningApp.URL + path).openConnection();
		c.setRequestMethod("HEAD");
		// Redirects are not followed, so a 302 and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		return c;
	}
}
