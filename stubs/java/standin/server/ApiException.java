/*
 * Part of the stand-in game server (see StandInServer): a failed call, answered with a non-2xx
 * status and a JSON body ({"exception": text} for the game API, {"detail": text} for tickets).
 */
package standin.server;

final class ApiException extends Exception {
	final int status;
	final Object body;

	ApiException(int status, String exception) {
		this(status, Json.obj("exception", exception));
	}

	ApiException(int status, Object body) {
		super(String.valueOf(body));
		this.status = status;
		this.body = body;
	}

	static ApiException sessionExpired() {
		return new ApiException(401, "Session expired");
	}
}
