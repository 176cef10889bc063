/*
 * Tests MoreGamesManager with the rich-more-games backend against a local HTTP server. The server
 * answers /mg.md5 and /mg.zip from the files map and records each request path. Each test creates
 * a module whose URL points at that server, runs init and joins the MoreGamesCacheUpdater thread,
 * then reads what was unpacked into the richmoregames cache directory. One test covers download,
 * unpacking and the dialog that shows the page. The other covers when an existing cache is kept or
 * replaced, including archives with nested or escaping entries.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.GameHarness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesManagerTest {

	/**
	 * Response bodies keyed by request path; a path with no entry gets a 404 with no body, sent as
	 * length -1.
	 */
	private final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * The server's handler thread fills this list while the tests read it, hence the synchronized
	 * wrapper; paths are kept in arrival order.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private GameHarness game;
	private File cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 binds a free port, which create() reads back to build the backend URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().getPath());
				byte[] body = files.get(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		game = new GameHarness();
		// The backend unpacks into this directory and read() reads from it; its md5 file holds the
		// checksum of the last zip accepted.
		cache = new File(game.app.getCacheDir(), "richmoregames");
		// The native object 3 set here comes back on the close message checked in
		// fetchesUnpacksAndShowsPage.
		MoreGamesManager.configure(3);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void fetchesUnpacksAndShowsPage() throws Exception {
		byte[] zip = zip("index.html", "<p>one</p>");
		serve(zip, md5(zip));
		create("mg");
		assertEquals(md5(zip), read("md5"));
		assertEquals("<p>one</p>", read("index.html"));
		// The checksum is fetched before the archive, and each is fetched once.
		assertEquals("[/mg.md5, /mg.zip]", requests.toString());

		MoreGamesManager.displayMoreGames("mg");
		GameHarness.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's content holds one page view: child 0 is the WebView showing the unpacked
		// index.html and child 1 is the control that closes it.
		ViewGroup page = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Uri.fromFile(new File(cache, "index.html")).toString(),
				shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
		// Clicking child 1 dismisses the dialog and posts a message carrying object 3 and the
		// module name.
		page.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(3, game.messages(0).get(0).nativeObject);
		assertEquals("mg", game.messages(0).get(0).module);
	}

	@Test
	public void keepsCacheUnlessANewZipChecksOut() throws Exception {
		byte[] zip = zip("index.html", "two");
		serve(zip, md5(zip));
		create("mg2");
		// A second run with an unchanged checksum does not fetch the zip again, so /mg.zip still
		// appears once.
		update("mg2");
		assertEquals(1, Collections.frequency(requests, "/mg.zip"));

		// The served checksum belongs to other content, so this zip is rejected and the old
		// index.html and md5 stay.
		serve(zip("index.html", "bad"), md5(zip("index.html", "other")));
		update("mg2");
		assertEquals("two", read("index.html"));
		assertEquals(md5(zip), read("md5"));

		// With a nested entry, files after it are still unpacked, yet no md5 file is left behind.
		byte[] folder = zip("c.html", "c", "sub/d.html", "d", "e.html", "e");
		serve(folder, md5(folder));
		update("mg2");
		assertEquals("e", read("e.html"));
		assertFalse(new File(cache, "md5").exists());

		// Unpacking stops at an entry that points outside the cache: a.html before it is written,
		// nothing lands in the parent directory, b.html after it is not, and no md5 is recorded.
		byte[] evil = zip("a.html", "a", "../evil.html", "x", "b.html", "b");
		serve(evil, md5(evil));
		update("mg2");
		assertTrue(new File(cache, "a.html").exists());
		assertFalse(new File(cache.getParentFile(), "evil.html").exists());
		assertFalse(new File(cache, "b.html").exists());
		assertFalse(new File(cache, "md5").exists());
	}

	private void create(String module) throws Exception {
		HashMap<String, String> properties = new HashMap<String, String>();
		// Only the zip URL is configured; the requests list shows /mg.md5 being fetched as well.
		properties.put("richmoregames.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/mg.zip");
		assertTrue(MoreGamesManager.create(module, "com.hg.framework.MoreGamesBackendRichMoreGames", properties));
		update(module);
	}

	// Runs the backend's init and waits for the updater thread it starts.
	private void update(String module) throws Exception {
		MoreGamesManager.init(module);
		GameHarness.idle();
		// getAllStackTraces lists only live threads, so an updater that has already ended is
		// skipped; join blocks on each running one, so later cache reads see its writes.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof MoreGamesCacheUpdater) {
				thread.join();
			}
		}
	}

	/**
	 * Replaces both responses; the hash is used as given, so a test can pair a zip with a checksum
	 * that does not match it.
	 */
	private void serve(byte[] zip, String hash) {
		files.put("/mg.zip", zip);
		files.put("/mg.md5", hash.getBytes());
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(cache, name).toPath()));
	}

	/**
	 * Arguments alternate entry name and text, e.g. zip("a.html", "a", "b.html", "b") gives two
	 * entries; an odd count throws ArrayIndexOutOfBoundsException at entries[i + 1].
	 */
	private static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		// Signum 1 keeps the digest positive and %032x restores leading zeros, giving 32 lowercase
		// hex digits, the form stored in and compared with the md5 file.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
