/*
 * Part of the stand-in game server (see StandInServer): one HTTP request, with its form and query
 * arguments.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Request {
	final String method;
	/** The path without its leading "/" and without the query. */
	final String path;
	/** The path with its query string, as in the request line. */
	final String requestUri;
	final String host;
	final int port;
	final String authorization;
	final String contentType;
	final byte[] body;
	final Map<String, String> params = new LinkedHashMap<>();

	Request(HttpExchange exchange, byte[] body) {
		this.method = exchange.getRequestMethod();
		String rawPath = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		this.path = StandInServer.decode(rawPath.startsWith("/") ? rawPath.substring(1) : rawPath);
		this.requestUri = rawQuery == null ? rawPath : rawPath + "?" + rawQuery;
		String hostHeader = exchange.getRequestHeaders().getFirst("Host");
		if (hostHeader == null) {
			hostHeader = "localhost";
		}
		int colon = hostHeader.lastIndexOf(':');
		this.host = colon < 0 ? hostHeader : hostHeader.substring(0, colon);
		this.port = colon < 0 ? exchange.getLocalAddress().getPort() : Integer.parseInt(hostHeader.substring(colon + 1));
		this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		this.contentType = type == null ? "" : type;
		this.body = body;
		parseForm(rawQuery);
		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	private void parseForm(String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = StandInServer.decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : StandInServer.decode(pair.substring(eq + 1));
			params.put(key, value);
		}
	}

	boolean has(String key) {
		return params.containsKey(key) && !params.get(key).isEmpty();
	}

	String str(String key) throws ApiException {
		String value = params.get(key);
		if (value == null) {
			throw new ApiException(400, "Missing argument " + key);
		}
		return value;
	}

	String str(String key, String fallback) {
		String value = params.get(key);
		return value == null ? fallback : value;
	}

	int integer(String key) throws ApiException {
		return (int) number(key);
	}

	int integer(String key, int fallback) throws ApiException {
		return has(key) ? integer(key) : fallback;
	}

	long number(String key) throws ApiException {
		try {
			return Long.parseLong(str(key).trim());
		} catch (NumberFormatException e) {
			throw new ApiException(400, "Invalid argument " + key);
		}
	}

	long number(String key, long fallback) throws ApiException {
		return has(key) ? number(key) : fallback;
	}

	boolean bool(String key) throws ApiException {
		String value = str(key).trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	boolean bool(String key, boolean fallback) throws ApiException {
		return has(key) ? bool(key) : fallback;
	}

	/**
	 * A list argument: the client sends String.valueOf(list), such as "[1, 2, 3]".
	 */
	List<String> list(String key) {
		String value = params.get(key);
		if (value == null) {
			return new ArrayList<>();
		}
		value = value.trim();
		if (value.startsWith("[") && value.endsWith("]")) {
			value = value.substring(1, value.length() - 1);
		}
		if (value.trim().isEmpty()) {
			return new ArrayList<>();
		}
		List<String> result = new ArrayList<>();
		for (String item : Arrays.asList(value.split(", "))) {
			result.add(item.trim());
		}
		return result;
	}
}
