/*
 * Part of the stand-in game server (see StandInServer): one HTTP reply.
 */
package standin.server;

import java.nio.charset.StandardCharsets;

final class Response {
	final int status;
	final String contentType;
	final byte[] body;

	Response(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	static Response json(int status, Object value) {
		return new Response(status, "application/json; charset=utf-8",
				StandInServer.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	static Response ok(Object value) {
		return json(200, value);
	}

	static Response bytes(String contentType, byte[] body) {
		return new Response(200, contentType, body);
	}
}
