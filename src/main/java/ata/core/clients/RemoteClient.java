package ata.core.clients;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the game server over HTTP.
 * <p>
 * Wire format:
 * <ul>
 * <li>URL: {@code <scheme>://<host>:<port>/<path>}. The host may carry the scheme
 * ("http://localhost"); without one the scheme is https.</li>
 * <li>POST (the default): the Bundle args are sent form-encoded
 * ({@code application/x-www-form-urlencoded; charset=UTF-8}) in the body. GET: the args go in the
 * query string. Each value is {@code String.valueOf(value)}, so booleans are "true"/"false"; null
 * values are left out.</li>
 * <li>The given headers are sent as request headers; subclasses may add more (see
 * {@link RemoteOAuthClient} for the signature).</li>
 * <li>A JSON call expects a JSON object body. A 2xx reply goes to onSuccess after the
 * {@link ResponseHooks} ran for each of its top-level keys. A non-2xx reply whose body is a JSON
 * object is a {@link ServerFailure} carrying that object (its "exception" text, when present, is
 * the message); any other error reply, an unreadable body or a network error is a plain
 * {@link Failure}.</li>
 * </ul>
 * The request runs on a background executor; callbacks run on the main thread, except
 * {@link ProcessingCallback#process}, which runs on the worker before onSuccess.
 */
public class RemoteClient implements Client {

	public static final String TAG = "RemoteClient";

	public enum Method {
		GET, POST
	}

	public static interface Callback<T> {
		/**
		 * Throwing FriendlyException here turns the result into onFailure on this callback.
		 */
		public void onSuccess(T result) throws FriendlyException;

		public void onFailure(Failure failure);
	}

	public static interface ProcessingCallback<T> extends Callback<T> {
		/**
		 * Runs on a worker thread before onSuccess; an IOException becomes onFailure.
		 */
		public void process(T in) throws IOException;
	}

	public static class Failure {
		public CharSequence friendlyMessage;
		public Throwable reason;

		public Failure(CharSequence message) {
			this(message, null);
		}

		public Failure(CharSequence message, Throwable reason) {
			this.friendlyMessage = message;
			this.reason = reason;
		}

		public Exception makeException() {
			return new FriendlyException(friendlyMessage, reason);
		}

		@Override
		public String toString() {
			return String.valueOf(friendlyMessage);
		}
	}

	public static class ServerFailure extends Failure {
		public JSONObject response;

		public ServerFailure(int statusCode, JSONObject response) {
			super(response.optString("exception", "Server error " + statusCode));
			this.response = response;
		}
	}

	public static class FriendlyException extends Exception {
		private static final long serialVersionUID = 1L;

		public CharSequence friendlyMessage;

		public FriendlyException(CharSequence message) {
			this(message, null);
		}

		public FriendlyException(CharSequence message, Throwable cause) {
			super(message == null ? null : message.toString(), cause);
			this.friendlyMessage = message;
		}

		public Failure makeFailure() {
			return new Failure(friendlyMessage, this);
		}
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	protected final String scheme;
	protected final String host;
	protected final int port;
	protected final Method method;

	/**
	 * The API server; host may be "http://name" or a bare name (https). Requests are POSTs.
	 */
	public RemoteClient(String host, int port) {
		this(schemeOf(host), hostOf(host), port, Method.POST);
	}

	public RemoteClient(String scheme, String host, int port, Method method) {
		this.scheme = scheme;
		this.host = hostOf(host);
		this.port = port;
		this.method = method;
	}

	private static String schemeOf(String host) {
		int i = host.indexOf("://");
		return i < 0 ? "https" : host.substring(0, i);
	}

	private static String hostOf(String host) {
		int i = host.indexOf("://");
		String h = i < 0 ? host : host.substring(i + 3);
		return h.endsWith("/") ? h.substring(0, h.length() - 1) : h;
	}

	@Override
	public void performRemoteCall(String path, Callback<JSONObject> callback) {
		performRemoteCall(path, null, null, callback);
	}

	@Override
	public void performRemoteCall(String path, Bundle args, Callback<JSONObject> callback) {
		performRemoteCall(path, args, null, callback);
	}

	@Override
	public void performRemoteCall(final String path, final Bundle args, final Map<String, String> headers,
			final Callback<JSONObject> callback) {
		final String query = encode(args);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(path, query, headers);
					if (method == Method.POST) {
						writeBody(conn, "application/x-www-form-urlencoded; charset=UTF-8", query.getBytes("UTF-8"));
					}
					deliverJSON(conn, callback);
				} catch (IOException e) {
					postFailure(callback, new Failure(ErrorMessage.ABORT_RETRY.getMessage(), e));
				}
			}
		});
	}

	@Override
	public void performBinaryRemoteCall(String path, Callback<InputStream> callback) {
		performBinaryRemoteCall(path, null, null, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle args, Callback<InputStream> callback) {
		performBinaryRemoteCall(path, args, null, callback);
	}

	@Override
	public void performBinaryRemoteCall(final String path, final Bundle args, final Map<String, String> headers,
			final Callback<InputStream> callback) {
		final String query = encode(args);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					HttpURLConnection conn = open(path, query, headers);
					if (method == Method.POST) {
						writeBody(conn, "application/x-www-form-urlencoded; charset=UTF-8", query.getBytes("UTF-8"));
					}
					int status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						postFailure(callback, errorFailure(conn, status));
						return;
					}
					in = conn.getInputStream();
					final InputStream result;
					if (callback instanceof ProcessingCallback) {
						// The stream is handed on consumed (and closed) after process.
						try {
							((ProcessingCallback<InputStream>) callback).process(in);
						} catch (RuntimeException e) {
							throw new IOException(e);
						}
						result = in;
					} else {
						result = new ByteArrayInputStream(readAll(in));
					}
					postSuccess(callback, result);
				} catch (IOException e) {
					postFailure(callback, new Failure(ErrorMessage.ABORT_RETRY.getMessage(), e));
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		});
	}

	/**
	 * A POST of multipart/form-data. getargs go in the query string. Each files entry is a part
	 * named by its key; its Object[] is {fileName, contentType, data}, with data a byte[], a File or
	 * an InputStream.
	 */
	@Override
	public void performJSONRemoteCall(final String path, final Map<String, String> getargs,
			final HashMap<String, Object[]> files, final Callback<JSONObject> callback) {
		final StringBuilder query = new StringBuilder();
		if (getargs != null) {
			for (Map.Entry<String, String> e : getargs.entrySet()) {
				appendParam(query, e.getKey(), e.getValue());
			}
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String boundary = "----ata" + UUID.randomUUID().toString().replace("-", "");
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (files != null) {
						for (Map.Entry<String, Object[]> e : files.entrySet()) {
							Object[] f = e.getValue();
							body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
									+ "\"; filename=\"" + f[0] + "\"\r\nContent-Type: " + f[1] + "\r\n\r\n").getBytes("UTF-8"));
							body.write(partData(f[2]));
							body.write("\r\n".getBytes("UTF-8"));
						}
					}
					body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
					String uri = query.length() > 0 ? path + (path.indexOf('?') < 0 ? "?" : "&") + query : path;
					HttpURLConnection conn = open(uri, "", null, Method.POST);
					writeBody(conn, "multipart/form-data; boundary=" + boundary, body.toByteArray());
					deliverJSON(conn, callback);
				} catch (IOException e) {
					postFailure(callback, new Failure(ErrorMessage.ABORT_RETRY.getMessage(), e));
				}
			}
		});
	}

	private static byte[] partData(Object data) throws IOException {
		if (data instanceof byte[]) {
			return (byte[]) data;
		}
		InputStream in = data instanceof File ? new FileInputStream((File) data) : (InputStream) data;
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Adds request headers to a connection before it is sent. method is "GET" or "POST" and
	 * requestUri the path with its query string as it appears in the request line.
	 */
	protected void prepareRequest(HttpURLConnection conn, String method, String requestUri) throws IOException {
	}

	private HttpURLConnection open(String path, String query, Map<String, String> headers) throws IOException {
		return open(path, query, headers, this.method);
	}

	private HttpURLConnection open(String path, String query, Map<String, String> headers, Method method) throws IOException {
		String requestUri = path.startsWith("/") ? path : "/" + path;
		if (method == Method.GET && query.length() > 0) {
			requestUri += (requestUri.indexOf('?') < 0 ? "?" : "&") + query;
		}
		URL url = new URL(scheme + "://" + host + ":" + port + requestUri);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod(method.name());
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		prepareRequest(conn, method.name(), requestUri);
		return conn;
	}

	private static void writeBody(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		// Not in streaming mode: there the JDK connection throws HttpRetryException on a 401 reply
		// instead of handing on its body, and "Session expired" would become a plain Failure.
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private void deliverJSON(HttpURLConnection conn, final Callback<JSONObject> callback) throws IOException {
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			postFailure(callback, errorFailure(conn, status));
			return;
		}
		final JSONObject json;
		InputStream in = conn.getInputStream();
		try {
			json = new JSONObject(new String(readAll(in), "UTF-8"));
		} catch (JSONException e) {
			postFailure(callback, new Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
			return;
		} finally {
			in.close();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ResponseHooks.run(json);
				deliverSuccess(callback, json);
			}
		});
	}

	private static Failure errorFailure(HttpURLConnection conn, int status) {
		String body = null;
		InputStream err = conn.getErrorStream();
		if (err != null) {
			try {
				body = new String(readAll(err), "UTF-8");
			} catch (IOException e) {
			} finally {
				try {
					err.close();
				} catch (IOException e) {
				}
			}
		}
		if (body != null) {
			try {
				return new ServerFailure(status, new JSONObject(body));
			} catch (JSONException e) {
			}
		}
		return new Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), new IOException("HTTP " + status));
	}

	private static <T> void postSuccess(final Callback<T> callback, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverSuccess(callback, result);
			}
		});
	}

	private static <T> void deliverSuccess(Callback<T> callback, T result) {
		try {
			callback.onSuccess(result);
		} catch (FriendlyException e) {
			DebugLog.d(TAG, "Response rejected: " + e.friendlyMessage);
			callback.onFailure(e.makeFailure());
		}
	}

	private static void postFailure(final Callback<?> callback, final Failure failure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(failure);
			}
		});
	}

	private static String encode(Bundle args) {
		StringBuilder sb = new StringBuilder();
		if (args != null) {
			for (String key : args.keySet()) {
				Object value = args.get(key);
				if (value != null) {
					appendParam(sb, key, String.valueOf(value));
				}
			}
		}
		return sb.toString();
	}

	private static void appendParam(StringBuilder sb, String key, String value) {
		try {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
