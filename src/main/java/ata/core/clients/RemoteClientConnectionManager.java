package ata.core.clients;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * The connection manager of the Apache HTTP client: thread safe, so one client can serve
 * concurrent uploads.
 */
public class RemoteClientConnectionManager extends ThreadSafeClientConnManager {

	public RemoteClientConnectionManager(HttpParams params, SchemeRegistry registry) {
		super(params, registry);
	}
}
