package ata.helpfish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.ui.HelpfishFragment;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point of the support tickets: set up after each login, then read by HelpfishService and
 * the help screens. Keeps the unread message count and tells its listeners when it changes.
 */
public final class Helpfish {
    private static final long POLLING_PERIOD_MS = 10 * 1000;

    private static Context sContext;
    private static HelpfishApi sApi;
    private static int sUserId;
    private static int sUnreadMessagesNumber;
    private static final Set<OnNewMessagesNumberChangedListener> sListeners = new LinkedHashSet<>();
    private static final Set<Object> sPollingHosts = new HashSet<>();
    private static Handler sHandler;
    private static final Runnable sPoll = new Runnable() {
        @Override
        public void run() {
            HelpfishService.sync(sContext, false);
            sHandler.postDelayed(this, POLLING_PERIOD_MS);
        }
    };

    private Helpfish() {
    }

    /**
     * @param endpoint Base URL of the ticket API, ending with "/".
     * @param productToken Identifies this game to the ticket API.
     * @param userId The logged in user.
     * @param accessToken The user's session token; the ticket API knows the user by it.
     */
    public static synchronized void init(Context context, String endpoint, String productToken,
                                         int userId, String accessToken) {
        sContext = context.getApplicationContext();
        sUserId = userId;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .header("Authorization", "Token " + accessToken)
                            .header("X-Product-Token", productToken)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        sApi = new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(HelpfishApi.class);
        sUnreadMessagesNumber = HelpfishSharedPreferences.getNumberOfUnreadMessages(sContext);
    }

    public static synchronized boolean isInitialized() {
        return sApi != null;
    }

    public static synchronized HelpfishApi getApi() {
        return sApi;
    }

    public static synchronized int getUserId() {
        return sUserId;
    }

    public static int getUnreadMessagesNumber() {
        return sUnreadMessagesNumber;
    }

    /**
     * Called on the main thread.
     */
    public static void notifyUnreadMessagesNumberChanged(int number) {
        sUnreadMessagesNumber = number;
        for (OnNewMessagesNumberChangedListener listener : new LinkedHashSet<>(sListeners)) {
            listener.onNewMessagesNumberChanged(number);
        }
    }

    public static void addOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener listener) {
        sListeners.add(listener);
    }

    public static void removeOnNewMessagesNumberChangedListener(OnNewMessagesNumberChangedListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Syncs now and then periodically while at least one host is polling.
     */
    public static void startPolling(Object host) {
        if (sPollingHosts.add(host) && sPollingHosts.size() == 1 && sContext != null) {
            sHandler = new Handler(Looper.getMainLooper());
            sHandler.post(sPoll);
        }
    }

    public static void endPolling(Object host) {
        if (sPollingHosts.remove(host) && sPollingHosts.isEmpty() && sHandler != null) {
            sHandler.removeCallbacks(sPoll);
        }
    }

    public static Fragment fragmentInstance() {
        return new HelpfishFragment();
    }
}
