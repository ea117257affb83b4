/*
 * Tests WebService end to end against a JDK HttpServer on an ephemeral loopback port, which is
 * started before and stopped after every test. The server has fixed handlers for JSON, text,
 * status, cookie and Basic auth cases. Each call records its outcome in a Result, and the test
 * waits on that Result's latch. onPipe opens the pipe and repeats a call while the call fails with
 * the bare WebServiceException. The assertions check the listener's value, the exception subclass
 * and status, the delivering thread, and what ends up on disk or in the CookieManager.
 */
package fi.melvono.service.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.melvono.service.web.WebServiceException.WebComException;
import fi.melvono.service.web.WebServiceException.WebFileException;
import fi.melvono.service.web.WebServiceException.WebParseException;
import fi.melvono.service.web.WebServiceException.WebRequestException;
import fi.melvono.service.web.WebServiceException.WebStatusException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WebService against a JDK HTTP server on loopback. WebService and its pipes outlive each test, so
 * every test makes sure of them itself and uses pipe ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/** The Cookie header of each request that reached /cookie. */
	private final List<String> cookiesSent = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The URL is built from the port the server actually bound, because port 0 lets the system
		// choose one.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/object", exchange -> answer(exchange, 200, "{\"name\":\"pipe\",\"count\":3}"));
		server.createContext("/array", exchange -> answer(exchange, 200, "[1,2]"));
		server.createContext("/text", exchange -> answer(exchange, 200, "plain words"));
		server.createContext("/empty", exchange -> answer(exchange, 204, ""));
		server.createContext("/missing", exchange -> {
			exchange.getResponseHeaders().add("X-Reason", "gone");
			answer(exchange, 404, "not here");
		});
		server.createContext("/cookie", exchange -> {
			String sent = exchange.getRequestHeaders().getFirst("Cookie");
			cookiesSent.add(String.valueOf(sent));
			// The raw query becomes the cookie. For example, /cookie?session1=abc answers with
			// Set-Cookie: session1=abc; Path=/, so a later request to any path on this host may
			// carry it.
			String set = exchange.getRequestURI().getQuery();
			if (set != null) {
				exchange.getResponseHeaders().add("Set-Cookie", set + "; Path=/");
			}
			answer(exchange, 200, "ok");
		});
		server.createContext("/private", exchange -> answer(exchange, 200, "secret"))
				.setAuthenticator(new BasicAuthenticator("tests") {
					@Override
					public boolean checkCredentials(String user, String password) {
						return user.equals("user") && password.equals("pass");
					}
				});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** WebService as an app has it: initialized once in the process, by whichever test comes first. */
	private static WebService service() {
		// Whichever test comes first does the init, and an IllegalStateException from getInstance
		// is read as "not yet". A second init throws, so it must run only once per process.
		try {
			return WebService.getInstance();
		} catch (IllegalStateException notYet) {
			WebService.init(RuntimeEnvironment.getApplication());
			return WebService.getInstance();
		}
	}

	/** What one call hands its listener, and on which thread. */
	static class Result implements WebListener, WebJsonListener, WebFileListener {
		final CountDownLatch done = new CountDownLatch(1);
		Object value;
		WebServiceException error;
		Thread thread;

		private void finish(Object value, WebServiceException error) {
			this.value = value;
			this.error = error;
			// All three fields are set before countDown, so a test that returns from await sees
			// them.
			thread = Thread.currentThread();
			done.countDown();
		}

		@Override
		public void successResult(HttpResponse resp) {
			try {
				finish(EntityUtils.toString(resp.getEntity()), null);
			} catch (IOException e) {
				// A failure to read the body becomes the value, not the error, so an error(...)
				// check fails and names it.
				finish(e, null);
			}
		}

		@Override
		public void successResult(JSONObject obj) {
			finish(obj, null);
		}

		@Override
		public void fileReady(File output) {
			finish(output, null);
		}

		@Override
		public void error(WebServiceException e) {
			finish(null, e);
		}

		Result await() throws InterruptedException {
			// The 20-second limit turns a listener that never fires into a failure instead of a
			// hang.
			assertTrue("listener was not called", done.await(20, TimeUnit.SECONDS));
			return this;
		}

		<T extends WebServiceException> T error(Class<T> type) throws InterruptedException {
			await();
			assertNotNull("expected " + type.getSimpleName() + ", got " + value, error);
			// The exact class must match, so a subclass of the expected type also fails.
			assertSame(error.toString(), type, error.getClass());
			return type.cast(error);
		}
	}

	/**
	 * Opens the pipe, then makes the call; while the pipe's thread has not yet put it in place (the
	 * plain WebServiceException, on this thread), the call is made again.
	 */
	private static Result onPipe(int pipeId, Consumer<Result> call) throws InterruptedException {
		service().openPipe(pipeId);
		for (int tries = 0;; tries++) {
			Result result = new Result();
			call.accept(result);
			// The loop repeats only when the listener already fired with the bare base class. A
			// pending listener means the call went to the pipe's thread, so the loop stops and
			// waits. Any subclass error also stops the loop, as does reaching 200 tries, which is
			// about 2 seconds at 10 ms apart.
			if (result.done.getCount() > 0 || result.error.getClass() != WebServiceException.class || tries == 200) {
				return result.await();
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void initRunsOnceThenGetInstanceServes() {
		WebService first = service();
		assertSame(first, WebService.getInstance());
		// A second init throws and leaves the existing instance in place.
		assertThrows(IllegalStateException.class, () -> WebService.init(RuntimeEnvironment.getApplication()));
		assertSame(first, WebService.getInstance());
	}

	@Test
	public void requestJsonParsesObjectOnPipeThread() throws Exception {
		Result result = onPipe(11, r -> service().requestJSON(new HttpGet(base + "/object"), r, 11));
		JSONObject json = (JSONObject) result.value;
		assertEquals("pipe", json.getString("name"));
		assertEquals(3, json.getInt("count"));
		// The listener must run on a thread other than the test's own.
		assertNotEquals(Thread.currentThread(), result.thread);
	}

	@Test
	public void requestHandsOnReadableResponse() throws Exception {
		Result result = onPipe(12, r -> service().request(new HttpGet(base + "/text"), r, 12));
		assertEquals("plain words", result.value);
		assertNotEquals(Thread.currentThread(), result.thread);
	}

	@Test
	public void downloadFileWritesBodyAndHandsOnFile() throws Exception {
		File target = new File(folder.getRoot(), "copy.json");
		Result result = onPipe(13, r -> service().downloadFile(base + "/object", target, r, 13));
		assertEquals(target, result.value);
		assertEquals("{\"name\":\"pipe\",\"count\":3}",
				new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// Only the target is left in the folder, with no partial or extra files beside it.
		assertArrayEquals(new String[] {"copy.json"}, folder.getRoot().list());

		// This is a relative path, resolved against the working directory. nanoTime keeps the name
		// unique, and the finally block removes the file.
		File bare = new File("download-" + System.nanoTime() + ".json");
		try {
			assertEquals(bare, onPipe(13, r -> service().downloadFile(base + "/object", bare, r, 13)).value);
			assertTrue(bare.isFile());
		} finally {
			bare.delete();
		}
	}

	@Test
	public void cookieIsSentLaterOnAnotherPipeAndMirrored() throws Exception {
		// The name is unique because the cookie store outlives each test.
		String cookie = "session" + System.nanoTime() + "=abc";
		onPipe(14, r -> service().request(new HttpGet(base + "/cookie?" + cookie), r, 14));
		Result later = onPipe(15, r -> service().request(new HttpGet(base + "/cookie"), r, 15));
		assertEquals("ok", later.value);
		// Index 1 is the second request to /cookie, made on pipe 15 after pipe 14 received the
		// cookie.
		assertTrue(cookiesSent.toString(), cookiesSent.get(1).contains(cookie));

		// WebService keeps the CookieManager of its init, which may be an earlier test's.
		Field field = WebService.class.getDeclaredField("cookieManager");
		field.setAccessible(true);
		String mirrored = ((CookieManager) field.get(service())).getCookie(base + "/cookie");
		assertTrue(String.valueOf(mirrored), mirrored != null && mirrored.contains(cookie));
	}

	@Test
	public void basicAuthFromUrlUserInfo() throws Exception {
		String url = base.replace("//", "//user:pass@") + "/private";
		Result result = onPipe(16, r -> service().request(new HttpGet(url), r, 16));
		assertEquals("secret", result.value);

		String otherHost = base.replace("127.0.0.1", "localhost") + "/private";
		Result other = onPipe(16, r -> service().request(new HttpGet(otherHost), r, 16));
		assertEquals(401, other.error(WebStatusException.class).statusCode);
	}

	@Test
	public void pipeNeverOpenedFailsPlainlyOnCallersThread() throws Exception {
		// No test ever opens this id.
		int never = 999;
		Result json = new Result();
		service().requestJSON(new HttpGet(base + "/object"), json, never);
		Result raw = new Result();
		service().request(new HttpGet(base + "/text"), raw, never);
		Result file = new Result();
		service().downloadFile(base + "/object", new File(folder.getRoot(), "never"), file, never);
		for (Result result : new Result[] {json, raw, file}) {
			// Each call fails with the bare class, on the caller's thread, before the call
			// returns.
			result.error(WebServiceException.class);
			assertSame(Thread.currentThread(), result.thread);
		}
		// The failed download must not create the file.
		assertFalse(new File(folder.getRoot(), "never").exists());
	}

	@Test
	public void non200GivesStatusWithHeadersAndNoFile() throws Exception {
		Result raw = onPipe(21, r -> service().request(new HttpGet(base + "/missing"), r, 21));
		Result json = onPipe(21, r -> service().requestJSON(new HttpGet(base + "/missing"), r, 21));
		for (Result result : new Result[] {raw, json}) {
			WebStatusException e = result.error(WebStatusException.class);
			assertEquals(404, e.statusCode);
			boolean reason = false;
			for (Header header : e.headers) {
				// Header names are matched without regard to case.
				reason |= header.getName().equalsIgnoreCase("X-Reason") && header.getValue().equals("gone");
			}
			assertTrue(reason);
		}
		File target = new File(folder.getRoot(), "missing.txt");
		Result file = onPipe(21, r -> service().downloadFile(base + "/missing", target, r, 21));
		assertEquals(404, file.error(WebStatusException.class).statusCode);
		// The 404 download must leave no file behind.
		assertEquals(0, folder.getRoot().list().length);

		// A 204 with no body also arrives as a WebStatusException, so it is not handed on as a
		// success.
		assertEquals(204, onPipe(21, r -> service().request(new HttpGet(base + "/empty"), r, 21))
				.error(WebStatusException.class).statusCode);
	}

	@Test
	public void bodyThatIsNoJsonObjectIsParseError() throws Exception {
		// Both a JSON array and plain text fail to parse as a JSON object.
		onPipe(22, r -> service().requestJSON(new HttpGet(base + "/array"), r, 22)).error(WebParseException.class);
		onPipe(22, r -> service().requestJSON(new HttpGet(base + "/text"), r, 22)).error(WebParseException.class);
	}

	@Test
	public void downloadKeepsExistingFileAndRefusesMalformedUrl() throws Exception {
		File existing = folder.newFile("kept.txt");
		Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The download refuses an existing target, and the file keeps its old content.
		onPipe(23, r -> service().downloadFile(base + "/object", existing, r, 23)).error(WebFileException.class);
		assertEquals("old", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));

		File target = new File(folder.getRoot(), "bad.txt");
		// The space makes the URL malformed, so the request fails before any connection is tried
		// and no file appears.
		onPipe(23, r -> service().downloadFile("http://127.0.0.1:1/a b", target, r, 23))
				.error(WebRequestException.class);
		assertFalse(target.exists());

		// A URL with no scheme or host gives a request error, not a connection error.
		onPipe(23, r -> service().request(new HttpGet("/object"), r, 23)).error(WebRequestException.class);
	}

	@Test
	public void closedPortIsCommunicationError() throws Exception {
		int port;
		// A socket is bound and closed to get a port that nothing listens on, so connecting to it
		// fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/object";
		WebComException e = onPipe(24, r -> service().requestJSON(new HttpGet(url), r, 24)).error(WebComException.class);
		// The connection failure carries this exact message.
		assertEquals("Could not connect to host", e.getMessage());
	}
}
