/*
 * Exercises RemoteClient and RemoteOAuthClient against a JDK HttpServer on a free loopback port.
 * Handlers made by reply send back a fixed status and body, and they store the request's URI, body
 * and Authorization header in volatile fields because they run on the server's thread. A Recorder
 * appends success or failure to the shared events list, which the hooks made by hook also append
 * to. Its await runs the Robolectric main looper until an outcome arrives. Hooks sit in the static
 * ResponseHooks registry, which is cleared after each test.
 */
package ata.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * RemoteClient against a local HTTP server: hooks and success, the failure paths, and the MAC
 * signature of RemoteOAuthClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteClientTest {

	private HttpServer server;
	private int port;
	private volatile String lastUri;
	private volatile String lastBody;
	private volatile String lastAuthorization;
	private final List<String> events = new ArrayList<String>();

	private static class Recorder implements RemoteClient.Callback<JSONObject> {
		final List<String> events;
		volatile JSONObject result;
		volatile RemoteClient.Failure failure;
		/**
		 * When set, onSuccess first stores the result and then throws this exception, which the
		 * client is expected to report through onFailure.
		 */
		RemoteClient.FriendlyException toThrow;

		Recorder(List<String> events) {
			this.events = events;
		}

		@Override
		public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
			events.add("success");
			this.result = result;
			if (toThrow != null) {
				throw toThrow;
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			events.add("failure");
			this.failure = failure;
		}

		void await() throws InterruptedException {
			// Waits at most 2000 rounds of 5 ms, about 10 s. A result alone ends the wait only
			// when toThrow is null, because otherwise the failure that follows the throw is still
			// due.
			for (int i = 0; i < 2000 && failure == null && (result == null || toThrow != null); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void reply(String path, final int status, final String body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				lastUri = ex.getRequestURI().toString();
				lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					buf.write(b);
				}
				lastBody = buf.toString("UTF-8");
				byte[] out = body.getBytes("UTF-8");
				ex.sendResponseHeaders(status, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 makes the system choose a free port, which is then read back into port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		port = server.getAddress().getPort();
		reply("/ok", 200, "{\"bank_account\": {\"balance\": 5}, \"version\": 3}");
		reply("/expired", 401, "{\"exception\": \"Session expired\", \"code\": 7}");
		reply("/broken", 500, "<html>oops</html>");
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Without this reset, hooks registered by one test would stay registered and fire during
		// later tests.
		ResponseHooks.reset();
	}

	private RemoteClient client() {
		return new RemoteClient("http://127.0.0.1", port);
	}

	private void hook(String key, final String name) {
		ResponseHooks.register(key, new ResponseHooks.Hook() {
			@Override
			public void responseHookTriggered(JSONObject root) throws JSONException {
				events.add(name + ":" + root.toString());
			}

			@Override
			public String friendlyName() {
				return name;
			}
		});
	}

	/**
	 * The user hook has no key in the reply and never fires. The two hook entries come before
	 * success, so hooks run before the callback, although their order among themselves is not
	 * asserted.
	 */
	@Test
	public void successRunsHooksPerTopLevelKeyThenCallback() throws Exception {
		hook("bank_account", "bank");
		hook("version", "version");
		hook("user", "user");
		Bundle args = new Bundle();
		args.putInt("limit", 5);
		args.putString("name", "a b");
		Recorder r = new Recorder(events);

		client().performRemoteCall("ok", args, r);
		r.await();

		assertNull(r.failure);
		assertEquals(3, r.result.getInt("version"));
		assertEquals("/ok", lastUri);
		assertTrue(lastBody, lastBody.contains("limit=5"));
		// The space in "a b" arrives form-encoded as a plus sign.
		assertTrue(lastBody, lastBody.contains("name=a+b"));
		assertEquals(3, events.size());
		assertTrue(events.contains("bank:{\"balance\":5}"));
		// The object value of bank_account reaches its hook, but for the plain number under
		// version the hook is handed the whole root object.
		assertTrue(events.contains("version:" + r.result.toString()));
		assertEquals("success", events.get(2));
	}

	/**
	 * A 401 with a JSON body gives a ServerFailure that holds the parsed body, with the exception
	 * text as its friendly message, and no hook runs. A 500 with an HTML body gives a plain
	 * Failure.
	 */
	@Test
	public void errorReplyWithJsonBodyIsServerFailureOtherwisePlainFailure() throws Exception {
		hook("exception", "exception");
		Recorder r = new Recorder(events);
		client().performRemoteCall("expired", r);
		r.await();

		assertTrue(r.failure instanceof RemoteClient.ServerFailure);
		assertEquals(7, ((RemoteClient.ServerFailure) r.failure).response.getInt("code"));
		assertEquals("Session expired", r.failure.friendlyMessage.toString());
		assertEquals("no hook runs on a failure", 1, events.size());

		Recorder r2 = new Recorder(events);
		client().performRemoteCall("broken", r2);
		r2.await();
		assertNotNull(r2.failure);
		assertFalse(r2.failure instanceof RemoteClient.ServerFailure);
	}

	@Test
	public void networkErrorIsPlainFailure() throws Exception {
		// A port that is bound and then closed at once has no listener, so connecting to it fails
		// with an IOException.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = socket.getLocalPort();
		socket.close();
		Recorder r = new Recorder(events);

		new RemoteClient("http://127.0.0.1", closedPort).performRemoteCall("ok", r);
		r.await();

		assertNotNull(r.failure);
		assertFalse(r.failure instanceof RemoteClient.ServerFailure);
		assertTrue(r.failure.reason instanceof IOException);
		assertNull(r.result);
	}

	/**
	 * Afterwards events reads success, then failure, and the failure's reason is the thrown
	 * exception itself.
	 */
	@Test
	public void friendlyExceptionFromOnSuccessGoesToOnFailure() throws Exception {
		Recorder r = new Recorder(events);
		r.toThrow = new RemoteClient.FriendlyException("Bad packet");

		client().performRemoteCall("ok", r);
		r.await();

		assertEquals(2, events.size());
		assertEquals("failure", events.get(1));
		assertEquals("Bad packet", r.failure.friendlyMessage.toString());
		assertSame(r.toThrow, r.failure.reason);
	}

	@Test
	public void oauthClientSignsEachRequestWithHmacSha256() throws Exception {
		RemoteOAuthClient client = new RemoteOAuthClient("http://127.0.0.1", port, "tok123", "s3cret");
		Recorder r = new Recorder(events);

		client.performRemoteCall("ok", new Bundle(), r);
		r.await();
		assertNotNull(r.result);

		Matcher m = Pattern.compile("MAC id=\"(.*)\", ts=\"(\\d+)\", nonce=\"(\\w+)\", mac=\"(.*)\"").matcher(lastAuthorization);
		assertTrue(lastAuthorization, m.matches());
		assertEquals("tok123", m.group(1));
		assertTrue(Math.abs(Long.parseLong(m.group(2)) - System.currentTimeMillis() / 1000) < 60);
		String normalized = m.group(2) + "\n" + m.group(3) + "\nPOST\n" + lastUri + "\n127.0.0.1\n" + port + "\n\n";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("s3cret".getBytes("UTF-8"), "HmacSHA256"));
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes("UTF-8"))), m.group(4));

		// A second signed call must carry a different nonce.
		String firstNonce = m.group(3);
		Recorder r2 = new Recorder(events);
		client.performRemoteCall("ok", r2);
		r2.await();
		Matcher m2 = Pattern.compile(".*nonce=\"(\\w+)\".*").matcher(lastAuthorization);
		assertTrue(m2.matches());
		if (firstNonce.equals(m2.group(1))) {
			fail("nonce reused");
		}
	}
}
