/*
 * STAND-IN for the game's server (not rebuilt): a plain HTTP server from the JDK, on this machine,
 * with in-memory state. It answers the game API the client calls (server-api.md) at
 * http://localhost:18080/game/..., the support-ticket API of ata.helpfish at
 * http://localhost:18080/helpfish/..., and the media host (images, avatar uploads) at
 * http://localhost:80/.
 *
 * Use: StandInServer.start() (or start(apiPort, mediaPort)) starts it in-process with a fresh
 * State, stop() stops it, get() returns the running one; state() is everything it holds, for
 * tests to read or change while synchronized on it. main() runs it alone. The system properties
 * standin.media.dir (default stubs/media: images/<dpi>/<name>.png, machines/slot_machine_<id>/,
 * master_banks/) and standin.techtree (default src/main/res/raw/techtree.json) say where its
 * files are, relative to the working directory.
 */
package standin.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

	public static final int API_PORT = 18080;
	public static final int MEDIA_PORT = 80;

	private static StandInServer running;

	static final Gson GSON = new Gson();

	private final State state;
	private final HttpServer api;
	private final HttpServer media;
	private final ExecutorService executor;

	private StandInServer(State state, int apiPort, int mediaPort) throws IOException {
		this.state = state;
		executor = Executors.newCachedThreadPool();
		api = HttpServer.create(new InetSocketAddress("localhost", apiPort), 0);
		GameApi game = new GameApi(state);
		TicketApi tickets = new TicketApi(state);
		api.createContext("/", exchange -> serve(exchange, request -> {
			if (request.path.startsWith("helpfish/")) {
				return tickets.handle(request);
			}
			return game.handle(request);
		}));
		api.setExecutor(executor);
		media = HttpServer.create(new InetSocketAddress("localhost", mediaPort), 0);
		MediaHost host = new MediaHost(state);
		media.createContext("/", exchange -> serve(exchange, host::handle));
		media.setExecutor(executor);
		api.start();
		media.start();
	}

	/**
	 * Starts the server on localhost:18080 (API) and localhost:80 (media) with a fresh state,
	 * or returns the one already running.
	 */
	public static synchronized StandInServer start() throws IOException {
		return start(API_PORT, MEDIA_PORT);
	}

	public static synchronized StandInServer start(int apiPort, int mediaPort) throws IOException {
		if (running == null) {
			running = new StandInServer(new State(), apiPort, mediaPort);
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.api.stop(0);
			running.media.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	/**
	 * The running server, or null.
	 */
	public static synchronized StandInServer get() {
		return running;
	}

	/**
	 * Everything the server holds; tests read and change it directly.
	 */
	public State state() {
		return state;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server: API on http://localhost:" + API_PORT
				+ ", media host on http://localhost:" + MEDIA_PORT);
		Thread.currentThread().join();
	}

	interface Handler {
		Response handle(Request request) throws ApiException, IOException;
	}

	private static void serve(HttpExchange exchange, Handler handler) throws IOException {
		Response response;
		try {
			Request request = new Request(exchange, readAll(exchange.getRequestBody()));
			response = handler.handle(request);
		} catch (ApiException e) {
			response = Response.json(e.status, e.body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			response = Response.json(500, Json.obj("exception", "Server error: " + e));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		if (response.body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(response.body);
			out.close();
		}
		exchange.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
