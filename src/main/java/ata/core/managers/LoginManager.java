/*
 * Drives account sessions against the remote API. login builds the OAuth request on a new thread.
 * For a non-empty reply, it waits for the asynchronously loaded tech tree, merges the reply into
 * it, then passes the reply on. Resume, reset, consent and logout use the clients injected by
 * setSessionClients, which must be called after construction. Until then, resumeConnection reports
 * an abort-retry failure and logout does nothing. reportInstall runs on the shared worker pool and
 * only logs its outcome.
 */
package ata.core.managers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.util.AbstractTechTree;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.collect.Lists;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends BaseRemoteManager {
    private static final String TAG = "ata.core.managers.LoginManager";
    /**
     * Loaded elsewhere; login updates it only once this future completes.
     */
    private final Future<AbstractTechTree> techTree;
    /**
     * Both stay null until setSessionClients runs. The secure client serves only resetAccount.
     */
    private Client sessionClient;
    private Client secureSessionClient;

    /**
     * Holds the most recently started login thread; logout only clears the reference.
     */
    private Thread loginThread;
    /**
     * Firebase Performance trace around the login request, started just before the call and
     * stopped in either callback.
     */
    private Trace retrieveLoginPacketTrace;

    public LoginManager(Client client, Future<AbstractTechTree> techTree) {
        super(client);
        this.techTree = techTree;
    }

    public void setSessionClients(Client sessionClient, Client secureSessionClient) {
        this.sessionClient = sessionClient;
        this.secureSessionClient = secureSessionClient;
    }

    public void resetAccount(final Callback<Void> callback) {
        resetAccount(null, callback);
    }

    /**
     * A null password omits the field. The secure session client is used directly, so
     * setSessionClients must run first. On success the reply content is dropped and the callback
     * receives null.
     */
    public void resetAccount(String password, final Callback<Void> callback) {
        Bundle args = new Bundle();
        if (password != null) {
            args.putString("password", password);
        }
        args.putInt("channel_id", 16);
        secureSessionClient.performRemoteCall("game/registration/oauth/delete_game_user/",
                args,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) throws FriendlyException {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailure(Failure failure) {
                        callback.onFailure(failure);
                    }
                }
        );
    }

    public void resumeConnection(String techTreeVersion, final Callback<Void> callback) {
        Bundle args = new Bundle();
        args.putString("version", techTreeVersion);
        args.putString("client_version", Utility.getAppVersion());
        // Without a session client no request is sent, and the failure is reported synchronously
        // on the caller's thread.
        if (sessionClient == null) {
            callback.onFailure(new Failure(ErrorMessage.ABORT_RETRY.getMessage()));
        } else {
            sessionClient.performRemoteCall("game/login/android/resume_connection/",
                    args,
                    new VoidCallback(callback));
        }
    }

    public void reportInstall() {
        // Zero delay: the request is built and sent on a worker thread rather than the caller's.
        ATAApplication.WORKERS.schedule(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                String client_ids = Utility.getClientInformationMap();
                args.putString("client_information", client_ids);
                args.putInt("channel_id", 16);
                args.putString("client_id", ATAApplication.sharedApplication.getPackageName());

                client.performRemoteCall("game/login/report_install",
                        args,
                        new Callback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) throws FriendlyException {
                                DebugLog.d(result.toString());
                            }

                            @Override
                            public void onFailure(Failure failure) {
                                DebugLog.w(failure.makeException());
                            }
                        }
                );
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Returns immediately, since the request is assembled and sent from a new thread. While the
     * tech tree is still loading, the success path may finish on the main thread.
     */
    public void login(final String grantType, final Bundle grantTypeBundle, final String version, final Callback<JSONObject> callback) {
        loginThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Bundle args = new Bundle();
                String client_ids = Utility.getClientInformationMap();
                args.putString("client_information", client_ids);
                args.putInt("channel_id", 16);
                args.putString("client_version", Utility.getAppVersion());
                args.putString("version", version);
                // The scope is sent as the JSON array string ["all"].
                args.putString("scope", new JSONArray(Lists.newArrayList("all")).toString());
                args.putString("client_id", ATAApplication.sharedApplication.getPackageName());
                args.putString("client_secret", "YOUR_CLIENT_SECRET");
                args.putString("grant_type", grantType);
                // Added last, so grant-specific entries replace any shared key with the same name.
                args.putAll(grantTypeBundle);

                retrieveLoginPacketTrace = FirebasePerformance.getInstance()
                        .newTrace("Retrieve login packet");
                retrieveLoginPacketTrace.start();

                client.performRemoteCall("game/login/oauth/",
                        args,
                        new Callback<JSONObject>() {
                            @Override
                            public void onSuccess(final JSONObject result) throws FriendlyException {
                                retrieveLoginPacketTrace.stop();
                                // An empty reply skips the tech tree and goes straight to the
                                // callback.
                                if (result.length() > 0) {
                                    try {
                                        // Retry shortly on the main thread until the tech tree has loaded
                                        if (!techTree.isDone()) {
                                            // Re-runs this same onSuccess after 100 ms on the main
                                            // looper, so the check repeats every 100 ms until the
                                            // future completes. A FriendlyException raised on a
                                            // retry has no caller to catch it, so it is turned
                                            // into a Failure and sent through onFailure.
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        onSuccess(result);
                                                    } catch (FriendlyException e) {
                                                        Failure failure = e.makeFailure();
                                                        onFailure(failure);
                                                    }
                                                }
                                            }, 100);
                                            return;
                                        }

                                        // get does not block here because isDone was true. update
                                        // merges the login reply into the tech tree.
                                        techTree.get().update(result);
                                    } catch (JSONException e) {
                                        throw new FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
                                    } catch (InterruptedException e) {
                                        DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
                                        throw new FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
                                    } catch (ExecutionException e) {
                                        Throwable cause = e.getCause();
                                        DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
                                        // A FriendlyException from the tech tree loader is
                                        // rethrown as is, keeping its message. Other causes get
                                        // the generic tech-tree-load message.
                                        if (cause != null && cause instanceof FriendlyException) {
                                            throw (FriendlyException) cause;
                                        }
                                        throw new FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
                                    }
                                }

                                // Reached for an empty reply or after a successful tech tree
                                // update; the reply itself is passed on unchanged.
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onFailure(Failure failure) {
                                retrieveLoginPacketTrace.stop();
                                callback.onFailure(failure);
                            }
                        }
                );
            }
        });
        loginThread.start();
    }

    public void getAtaIdLoginMethods(String email, final Callback<JSONObject> callback) {
        Bundle args = new Bundle();
        args.putString("username", email);
        client.performRemoteCall("game/login/get_ataid_login_methods",
                args,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject result) throws FriendlyException {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Failure failure) {
                        callback.onFailure(failure);
                    }
                }
        );
    }

    public void updateMarketingConsent(String email, boolean consented, Callback<Void> callback) {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putBoolean("consented", consented);
        // Requires setSessionClients to have set a non-null session client.
        sessionClient.performRemoteCall("game/login/update_marketing_consent", args, new VoidCallback(callback));
    }

    public void logout() {
        loginThread = null;
        if (sessionClient != null) {
            // The outcome is discarded.
            sessionClient.performRemoteCall("game/logout/", new VoidCallback(null));
        }
    }
}
