/*
 * Tests how DownloadHandler picks an update from an HTML folder listing that a local HttpServer
 * serves while acting as the JVM's HTTP proxy. setUp starts the server, points the proxy system
 * properties at it and fixes the running product and build. Each test fills the listing with
 * list() and creates a handler whose check requests that listing. The server reads the shared
 * fields listing and status when each request arrives, so a test can change the response between
 * two handlers. tearDown clears every global it set, so no other test inherits the proxy or the
 * fake build.
 */
package legacy.bd.framework.autoupdate;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.NexusAppInfo;

/**
 * Which update the updater picks for the running build, from the update folder's listing page.
 * A local server stands in as HTTP proxy, so the handler asks its own URL and gets this listing.
 */
public class DownloadHandlerTest {

	private HttpServer proxy;
	/**
	 * Body returned for every request under the context; list() must set it before any handler
	 * makes its request.
	 */
	private String listing;
	/**
	 * Response code for the next request, reset to 200 in setUp.
	 */
	private int status;

	@Before
	public void setUp() throws Exception {
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/downloads/updates/", ex -> {
			byte[] body = listing.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		proxy.start();
		// With these properties, plain HTTP connections go to this server whatever host the
		// handler names, and only paths under /downloads/updates/ reach the listing.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		AppInfo.setInstance(new NexusAppInfo()); // NX, version 6.1
		// Build 1200 is the running build, so NX6.1_1300 counts as newer while NX6.1_1100 does
		// not.
		AppInfo.setFakeBuild("1200");
		status = 200;
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		AppInfo.setFakeBuild(null);
		AppInfo.setInstance(null);
		proxy.stop(0);
	}

	/**
	 * Builds an index page like a web server's folder listing: a sort link and a parent link come
	 * first and are not update names, then one link per argument with the name as both href and
	 * text.
	 */
	private void list(String... zips) {
		StringBuilder b = new StringBuilder("<html><head>\n<title>Index of /downloads/updates</title>\n</head><body>\n"
				+ "<a href=\"?C=N;O=D\">Name</a>\n<a href=\"/downloads/\">Parent Directory</a>\n");
		for (String z : zips) {
			b.append("<a href=\"").append(z).append("\">").append(z).append("</a>\n");
		}
		listing = b.append("</body></html>\n").toString();
	}

	private DownloadHandler handler() {
		return new DownloadHandler(AppInfo.productCode(), AppInfo.version(), new AbsorbingProgressDone());
	}

	@Test
	public void newerBuildOfTheRunningVersionIsAPatchNotAnUpgrade() {
		// NX6.2 is another version, NE another product and the readme not a zip, so only
		// NX6.1_1300 is a newer build of 6.1; it wins over the 6.2 upgrade.
		list("NX6.2_1400.zip", "NE6.1_9999.zip", "NX6.1_1300.zip", "NX6.1_readme.txt");
		DownloadHandler h = handler();
		assertTrue(h.testUpdate());
		assertFalse(h.isUpgrade());
		assertEquals("NX6.1_1300", h.getUpdateName());
	}

	@Test
	public void withoutAPatchTheNextMinorVersionIsOfferedAsUpgrade() {
		// With no 6.1 build listed, the nearest higher minor version 6.2 is chosen over 6.3, while
		// 7.0 is reported only by testMajorUpgrade as a product name.
		list("NX6.3_1500.zip", "NX6.2_1400.zip", "NX7.0_2000.zip");
		DownloadHandler h = handler();
		assertTrue(h.testUpdate());
		assertTrue(h.isUpgrade());
		assertEquals("NX6.2_1400", h.getUpdateName());
		assertEquals("Nexus CN 7", h.testMajorUpgrade());
	}

	@Test
	public void olderMinorVersionsAreNoUpgrade() {
		list("NX6.0_1000.zip", "NX6.1_1100.zip");
		assertFalse(handler().testUpdate());
	}

	@Test
	public void nothingNewerAndServerErrors() {
		list("NE6.2_1400.zip");
		DownloadHandler h = handler();
		assertFalse(h.testUpdate());
		assertNull(h.testMajorUpgrade());
		assertEquals("", h.getMessage());

		// A fresh handler is needed because the status only affects requests made after it is
		// changed; the message then carries the response code.
		status = 404;
		h = handler();
		assertFalse(h.testUpdate());
		assertTrue(h.getMessage(), h.getMessage().startsWith("Response code: 404"));
	}
}
