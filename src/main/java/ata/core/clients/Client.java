package ata.core.clients;

import android.os.Bundle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An asynchronous client of the game server. Every call reports its result through the callback
 * only: exactly one of onSuccess or onFailure is called, on the main thread.
 */
public interface Client {

	public void performRemoteCall(String path, RemoteClient.Callback<JSONObject> callback);

	public void performRemoteCall(String path, Bundle args, RemoteClient.Callback<JSONObject> callback);

	public void performRemoteCall(String path, Bundle args, Map<String, String> headers, RemoteClient.Callback<JSONObject> callback);

	public void performBinaryRemoteCall(String path, RemoteClient.Callback<InputStream> callback);

	public void performBinaryRemoteCall(String path, Bundle args, RemoteClient.Callback<InputStream> callback);

	public void performBinaryRemoteCall(String path, Bundle args, Map<String, String> headers, RemoteClient.Callback<InputStream> callback);

	/**
	 * A multipart upload: getargs go in the query string, each entry of files is one file part.
	 */
	public void performJSONRemoteCall(String path, Map<String, String> getargs, HashMap<String, Object[]> files,
			RemoteClient.Callback<JSONObject> callback);
}
