package ata.core.clients;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@link RemoteClient} for session calls: it signs every request with the session's MAC key
 * (OAuth 2.0 MAC access authentication).
 * <p>
 * Each request carries the header
 * <pre>Authorization: MAC id="&lt;accessToken&gt;", ts="&lt;ts&gt;", nonce="&lt;nonce&gt;", mac="&lt;mac&gt;"</pre>
 * where ts is the local epoch time in seconds, nonce a random hex string, and mac the standard
 * Base64 (with padding) of HmacSHA256 keyed with the UTF-8 bytes of mac_key over the string
 * <pre>ts + "\n" + nonce + "\n" + METHOD + "\n" + requestUri + "\n" + host + "\n" + port + "\n" + "\n"</pre>
 * METHOD is "GET" or "POST", requestUri the path as sent in the request line (with the query
 * string for GET; a POST body is not signed), host the host name without scheme and port the
 * port number, both as configured in the client.
 */
public class RemoteOAuthClient extends RemoteClient {

	private static final SecureRandom RANDOM = new SecureRandom();

	protected String accessToken;
	protected SecretKey secretKey;

	public RemoteOAuthClient(String host, int port, String accessToken, String macKey) {
		super(host, port);
		this.accessToken = accessToken;
		try {
			this.secretKey = new SecretKeySpec(macKey.getBytes("utf-8"), "HmacSHA256");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void prepareRequest(java.net.HttpURLConnection conn, String method, String requestUri) throws IOException {
		String token;
		SecretKey key;
		synchronized (this) {
			token = this.accessToken;
			key = this.secretKey;
		}
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		byte[] nonceBytes = new byte[8];
		RANDOM.nextBytes(nonceBytes);
		StringBuilder nonce = new StringBuilder();
		for (byte b : nonceBytes) {
			nonce.append(String.format("%02x", b));
		}
		String mac = sign(key, ts + "\n" + nonce + "\n" + method + "\n" + requestUri + "\n" + host + "\n" + port + "\n" + "\n");
		conn.setRequestProperty("Authorization",
				"MAC id=\"" + token + "\", ts=\"" + ts + "\", nonce=\"" + nonce + "\", mac=\"" + mac + "\"");
	}

	/**
	 * Base64 of HmacSHA256(key, normalized).
	 */
	static String sign(SecretKey key, String normalized) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			return Base64.encodeToString(mac.doFinal(normalized.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to sign request", e);
		}
	}
}
