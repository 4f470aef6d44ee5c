/*
 * Runs support-ticket work in the background. Static helpers pack an action and its extras into an
 * Intent and start the service, and onStartCommand sends each action to an RxJava chain. Each
 * chain runs local database steps on one HandlerThread, network calls on a second one, and the
 * final steps on the main thread. A counter tracks requests in flight: every chain calls onDone
 * when it terminates, and the service stops itself once the count returns to zero. Before an API
 * call, chains upload device details through sendUserInfoIfNeeded, which a static flag limits to
 * once per process after a successful send.
 */
package ata.helpfish;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.util.Pair;

import ata.helpfish.data.HelpfishData;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;
import ata.helpfish.remote.HelpfishApi;
import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.UserDetails;

import com.annimon.stream.Stream;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;

public class HelpfishService extends Service {
    private static final String ACTION_CREATE_TICKET = "ata.helpfish.ACTION_CREATE_TICKET";
    private static final String ACTION_SEND_MESSAGE = "ata.helpfish.ACTION_SEND_MESSAGE";
    private static final String ACTION_DELETE_MESSAGE = "ata.helpfish.ACTION_DELETE_MESSAGE";
    private static final String ACTION_SYNC = "ata.helpfish.ACTION_SYNC";
    private static final String ACTION_UPDATE_LAST_READ_TIMESTAMP = "ata.helpfish.ACTION_UPDATE_LAST_READ_TIMESTAMP";

    private static final String EXTRA_MESSAGE = "ata.helpfish.EXTRA_MESSAGE";
    private static final String EXTRA_TICKET_ID = "ata.helpfish.EXTRA_TICKET_ID";
    private static final String EXTRA_MESSAGE_ID = "ata.helpfish.EXTRA_MESSAGE_ID";
    private static final String EXTRA_IS_FULL = "ata.helpfish.EXTRA_IS_FULL";
    private static final String EXTRA_RECEIVER = "ata.helpfish.EXTRA_RECEIVER";
    private static final String EXTRA_TIMESTAMP = "ata.helpfish.EXTRA_TIMESTAMP";

    private static final String TAG = HelpfishService.class.getSimpleName();

    private HelpfishApi mApi;
    /**
     * The thread is paired with a Scheduler built on its Looper, so local database steps run one
     * at a time on a single background thread; created in onCreate and quit in onDestroy.
     */
    private HandlerThread mLocalDbThread;
    private Scheduler mLocalDbScheduler;
    /**
     * Uses the same pattern for network calls, so remote requests are serialized on their own
     * thread, away from both the main thread and the database thread.
     */
    private HandlerThread mRemoteApiThread;
    private Scheduler mRemoteApiScheduler;
    /**
     * Counts started requests whose chains have not terminated yet; it is changed only while
     * holding this object's lock, in onStartCommand and onDone.
     */
    private int mRequestsProcessing = 0;
    /**
     * Static and volatile so the value survives the service being stopped and recreated in the
     * same process and is visible to both worker threads; it becomes true only after sendDetails
     * completes.
     */
    private static volatile boolean sUserInfoSent = false;

    /**
     * A ResultReceiver is Parcelable, so this one can travel inside the Intent extras; the service
     * sends back a result code plus Bundle, and this class turns them into typed callbacks
     * delivered on the Handler given to the constructor.
     */
    public abstract static class Receiver<T extends Parcelable> extends ResultReceiver {
        private static String EXTRA_RESULT = "ata.helpfish.EXTRA_RESULT";
        private static String EXTRA_ERROR_MESSAGE = "ata.helpfish.EXTRA_ERROR_MESSAGE";
        private static int RESULT_OK = 0;
        private static int RESULT_FAILED = 1;

        /**
         * The service calls this through the plain ResultReceiver it unpacked from the Intent, so
         * the type of the result is not checked here.
         */
        private static <T extends Parcelable> void sendResult(ResultReceiver receiver, T result) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_RESULT, result);
            receiver.send(RESULT_OK, data);
        }

        private static void sendFailed(ResultReceiver receiver, String errorMessage) {
            Bundle data = new Bundle();
            data.putString(EXTRA_ERROR_MESSAGE, errorMessage);
            receiver.send(RESULT_FAILED, data);
        }

        public Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected final void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes other than the two known ones are ignored. The cast to T is unchecked, so the
            // service must send the type the subclass declared, e.g. Ticket for createTicket.
            if (resultCode == RESULT_OK) {
                onResult((T) resultData.getParcelable(EXTRA_RESULT));
            } else if (resultCode == RESULT_FAILED) {
                // The message may be null when extractErrorMessage found no server detail.
                onFailed(resultData.getString(EXTRA_ERROR_MESSAGE));
            }
        }

        protected abstract void onResult(T result);
        protected abstract void onFailed(String errorMessage);
    }

    /**
     * Creates new helpfish ticket.
     *
     * @param context Context used to start the service.
     * @param message The text of the first message.
     * @param receiver Callback that gets the ticket object or an error message.
     */
    public static void createTicket(Context context, String message, Receiver<Ticket> receiver) {
        // Only this helper carries a receiver; the other actions report back through HelpfishData
        // and Helpfish instead.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putParcelable(EXTRA_RECEIVER, receiver);
        startService(context, ACTION_CREATE_TICKET, bundle);
    }

    /**
     * Sends message to existing ticket.
     *
     * @param context Context used to start the service.
     * @param ticketId ID of the ticket where the user is responding to.
     * @param message The text of the output message.
     */
    public static void sendMessage(Context context, long ticketId, String message) {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_TICKET_ID, ticketId);
        bundle.putString(EXTRA_MESSAGE, message);
        startService(context, ACTION_SEND_MESSAGE, bundle);
    }

    /**
     * Deletes message.
     *
     * @param context Context used to start the service.
     * @param ticketId Ticket ID of the message to delete.
     * @param messageId The message id.
     */
    public static void deleteMessage(Context context, long ticketId, long messageId) {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_TICKET_ID, ticketId);
        bundle.putLong(EXTRA_MESSAGE_ID, messageId);
        startService(context, ACTION_DELETE_MESSAGE, bundle);
    }

    /**
     *  Synchronises data with the remote server.
     *
     * @param context Context used to start the service.
     * @param fullSync Whether to clean data before sync or not.
     */
    public static void sync(Context context, boolean fullSync) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_IS_FULL, fullSync);
        startService(context, ACTION_SYNC, bundle);
    }

    /**
     * Updates time when last message on given ticket was read.
     *
     * @param context Context used to start the service.
     * @param ticketId Ticket ID in which last message the user has read.
     * @param timestamp The timestamp of last read message.
     */
    public static void updateLastReadTimestamp(Context context, long ticketId, long timestamp) {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_TICKET_ID, ticketId);
        bundle.putLong(EXTRA_TIMESTAMP, timestamp);
        startService(context, ACTION_UPDATE_LAST_READ_TIMESTAMP, bundle);
    }

    private static void startService(Context context, String action) {
        startService(context, action, null);
    }

    private static void startService(Context context, String action, Bundle params) {
        // Returning here starts no request, so the counter is untouched and a receiver passed in
        // is never called.
        if (!Helpfish.isInitialized()) {
            Log.w(TAG, "Won't start the service, is not initialized yet");
            return;
        }
        // The action string is what onStartCommand switches on; the explicit class keeps the
        // Intent aimed at this service.
        Intent service = new Intent(action, null, context, HelpfishService.class);
        if (params != null) {
            service.putExtras(params);
        }
        context.startService(service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Each HandlerThread is started before getLooper is called, because a thread's Looper
        // exists only once the thread is running.
        mLocalDbThread = new HandlerThread("helpfish-local-db");
        mLocalDbThread.start();
        mLocalDbScheduler = AndroidSchedulers.from(mLocalDbThread.getLooper());
        mRemoteApiThread = new HandlerThread("helpfish-remote-api");
        mRemoteApiThread.start();
        mRemoteApiScheduler = AndroidSchedulers.from(mRemoteApiThread.getLooper());

        mApi = Helpfish.getApi();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No counter increment has happened yet, so returning here keeps mRequestsProcessing
        // balanced. START_NOT_STICKY means the system does not redeliver the Intent if the process
        // is killed.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand, action=" + action);

        // The increment happens before dispatch because the chain can finish and call onDone on
        // the main thread; doing it later could let the count reach zero too early.
        synchronized (this) {
            mRequestsProcessing++;
        }

        switch (action) {
            case ACTION_CREATE_TICKET:
                createTicket(intent.getStringExtra(EXTRA_MESSAGE),
                        (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER));
                break;
            case ACTION_SEND_MESSAGE:
                // Missing numeric extras default to 0, and a missing boolean defaults to false, so
                // sync then becomes incremental.
                sendMessage(intent.getLongExtra(EXTRA_TICKET_ID, 0),
                        intent.getStringExtra(EXTRA_MESSAGE));
                break;
            case ACTION_DELETE_MESSAGE:
                deleteMessage(intent.getLongExtra(EXTRA_TICKET_ID, 0),
                        intent.getLongExtra(EXTRA_MESSAGE_ID, 0));
                break;
            case ACTION_SYNC:
                sync(intent.getBooleanExtra(EXTRA_IS_FULL, false));
                break;
            case ACTION_UPDATE_LAST_READ_TIMESTAMP:
                updateLastReadTimestamp(intent.getLongExtra(EXTRA_TICKET_ID, 0),
                        intent.getLongExtra(EXTRA_TIMESTAMP, 0));
                break;
            default:
                Log.w(TAG, "Unknown action: " + action);
                // No chain was started, so the increment above is undone here directly.
                onDone();
                break;
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Quitting ends both worker loopers; work still queued on them is not run.
        mLocalDbThread.quit();
        mRemoteApiThread.quit();
    }

    private void createTicket(final String message, final ResultReceiver receiver) {
        Log.d(TAG, "createTicket");
        // Device details are sent first and then the ticket is created, both on the remote thread.
        // The response is stored with update=false on the database thread, and the stored Ticket
        // is handed to the receiver on the main thread. On any error the receiver gets the
        // server's detail text or null. The subscribe error handler only logs, so the error goes
        // no further, and onDone runs on both success and error.
        sendUserInfoIfNeeded()
                .flatMap(aVoid -> mApi.createTicket(message))
                .subscribeOn(mRemoteApiScheduler)
                .observeOn(mLocalDbScheduler)
                .map((remoteTicket) -> store(remoteTicket, false))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((ticket) -> Receiver.sendResult(receiver, ticket))
                .doOnError((e) -> Receiver.sendFailed(receiver, extractErrorMessage(e)))
                .doOnTerminate(this::onDone)
                .subscribe(Actions.empty(), (e) -> Log.d(TAG, "Creating ticket error", e));
    }

    private void sendMessage(long ticketId, final String content) {
        Log.d(TAG, "sendMessage");
        // Builds the local copy with local id 0 and the current time in milliseconds, so it can be
        // saved before the server answers.
        final Message message = new Message(0, 0, ticketId,
                System.currentTimeMillis(), 0,
                1, content);

        // defer makes the insert run when the chain is subscribed, on the database thread, instead
        // of while the chain is built. The returned local id is paired with the API result.
        // onErrorReturn turns a failed send into null, so the pair still arrives and the row can
        // be rewritten. Only successful pairs pass the filter; they are converted with the local
        // id kept and written over the local row.
        Observable.defer(() -> Observable.just(HelpfishData.insert(this, message)))
                .subscribeOn(mLocalDbScheduler)
                .observeOn(mRemoteApiScheduler)
                .map((m) -> m.id)
                .flatMap((aLong) -> sendUserInfoIfNeeded()
                                .flatMap((aVoid) -> mApi.sendMessage(ticketId, content))
                                .onErrorReturn((e) -> null),
                        Pair::new)
                .observeOn(mLocalDbScheduler)
                .doOnNext((p) -> {
                    // the message could not be sent, mark it locally
                    if (p.second == null) {
                        // The row is rewritten with the same local id, ticket, time and content;
                        // only the fifth constructor argument changes, from 0 to 2.
                        long id = p.first;
                        HelpfishData.update(this, new Message(id, 0, message.ticketId,
                                message.timestamp, 2,
                                1, message.content));
                    }
                })
                .filter((p) -> p.second != null)
                .map((p) -> castToMessage(p.first, p.second))
                .doOnNext((m) -> HelpfishData.update(HelpfishService.this, m))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((e) -> showDebugToast("Sending message failed"))
                .doOnTerminate(this::onDone)
                .subscribe(Actions.empty(), (e) -> Log.d(TAG, "Sending message error", e));
    }

    private void deleteMessage(long ticketId, long messageId) {
        // empty() completes without emitting items, so doOnCompleted runs the delete exactly once
        // on the database thread. An exception there reaches doOnError and the logging handler,
        // and onDone runs either way. No server call is made.
        Observable.empty()
                .doOnCompleted(() -> HelpfishData.delete(HelpfishService.this, ticketId, messageId))
                .subscribeOn(mLocalDbScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((e) -> showDebugToast("Deleting message failed"))
                .doOnTerminate(this::onDone)
                .subscribe(Actions.empty(), (e) -> Log.d(TAG, "Deleting message error", e));
    }

    private void sync(final boolean fullSync) {
        Log.d(TAG, "sync");
        // Full sync uses 0 to fetch everything; otherwise it uses the stored last-sync time. The
        // value is read here before the chain starts and is divided by 1000 for the API, so 5500
        // becomes 5.
        final long timestamp = fullSync ? 0 : HelpfishSharedPreferences.getLastSynced(this);

        // The erase runs on the database thread before any network call. The server's timestamp is
        // saved before the tickets are stored, and each ticket is then stored with update=true.
        // ignoreElements followed by defaultIfEmpty(null) collapses the stream into one null item
        // after storing finishes, even when no tickets came back, so the unread count is computed
        // once and published on the main thread.
        Observable.just(null)
                .doOnNext((o) -> {
                    if (fullSync) HelpfishData.erase(HelpfishService.this);
                })
                .subscribeOn(mLocalDbScheduler)
                .observeOn(mRemoteApiScheduler)
                .flatMap((o) -> sendUserInfoIfNeeded())
                .flatMap((o) -> mApi.getTickets(timestamp / 1000))
                .observeOn(mLocalDbScheduler)
                .doOnNext((remoteTickets) ->
                        HelpfishSharedPreferences.updateLastSynced(HelpfishService.this,
                                remoteTickets.getTimestamp()))
                .flatMap((remoteTickets) -> Observable.from(remoteTickets.results))
                .doOnNext((remoteTicket) -> store(remoteTicket, true))
                .ignoreElements()
                .defaultIfEmpty(null)
                .map((v) -> HelpfishData.getUnreadMessagesCount(this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Helpfish::notifyUnreadMessagesNumberChanged)
                .doOnNext((unread) -> HelpfishSharedPreferences
                        .updateNumberOfUnreadMessages(this, unread))
                .doOnTerminate(this::onDone)
                .subscribe(Actions.empty(), (e) -> Log.d(TAG, "Sync error", e));
    }

    private Observable<Void> sendUserInfoIfNeeded() {
        Log.d(TAG, "sendUserInfoIfNeeded");
        // The flag is read without a lock, so the check and the send that follows do not form one
        // atomic step.
        if (sUserInfoSent) {
            Log.d(TAG, "   has been sent already");
            return Observable.just(null);
        } else {
            // The device name joins brand and model with a space, and the OS string has the form
            // "Android " plus the release.
            String deviceName = Build.BRAND + " " + Build.MODEL;
            String osVersion = "Android " + Build.VERSION.RELEASE;
            // Stays "0" if the package lookup fails; otherwise, for example, versionName 1.2 with
            // versionCode 12 gives "1.2(12)".
            String versionName = "0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = String.format("%s(%d)", pInfo.versionName, pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
            UserDetails details = new UserDetails(deviceName, osVersion, versionName);
            Log.d(TAG, "   sending, details=" + details);
            // Callers chain their request after this with flatMap. The flag is set only in
            // doOnCompleted, so a failed upload leaves it false and the next request tries again.
            return mApi.sendDetails(Helpfish.getUserId(), details)
                    .doOnCompleted(() -> sUserInfoSent = true);
        }
    }

    private void updateLastReadTimestamp(final long ticketId, final long timestamp) {
        Log.d(TAG, "updateLastReadTimestamp");

        // The local timestamp is updated and unread messages are recounted on the database thread,
        // listeners are notified on the main thread, and only then is the server told. The two
        // combining flatMaps keep the original (ticketId, timestamp) pair as the item, so the API
        // call still has it after the details step. The server gets seconds (timestamp / 1000),
        // while the local store gets the value unchanged.
        Observable.just(new Pair<Long, Long>(ticketId, timestamp))
                .doOnNext((p) ->
                        HelpfishData.updateLastReadTimestamp(HelpfishService.this, p.first, p.second))
                .map((p) -> new Pair<Pair<Long, Long>, Integer>(p, HelpfishData.getUnreadMessagesCount(this)))
                .subscribeOn(mLocalDbScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((p) -> Helpfish.notifyUnreadMessagesNumberChanged(p.second))
                .map((p) -> p.first)
                .observeOn(mRemoteApiScheduler)
                .flatMap((p) -> sendUserInfoIfNeeded(), (p, aVoid) -> p)
                .flatMap((p) -> mApi.updateLastReadTime(p.first, p.second / 1000), (p, aVoid) -> p)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(this::onDone)
                .subscribe(Actions.empty(), (e) -> Log.d(TAG, "Update last read timestamp error", e));
    }

    /**
     * Runs from doOnTerminate for each chain, on completion or error, and from the unknown-action
     * branch. With two requests in flight the count goes 2 to 1 with no stop, then 1 to 0 and the
     * service calls stopSelf.
     */
    private synchronized void onDone() {
        mRequestsProcessing--;
        Log.d(TAG, "onDone, processing=" + mRequestsProcessing);
        if (mRequestsProcessing == 0) stopSelf();
    }

    /**
     * Each message is written through insertOrIgnore, and then the ticket is built from the server
     * id, status and last-read time, with 0 and null for the remaining fields. Sync upserts the
     * ticket (update=true), while creation uses a plain insert. The returned Ticket is what
     * createTicket sends to its receiver.
     */
    private Ticket store(RemoteTicket remoteTicket, boolean update) {
        Stream.of(remoteTicket.messages)
                .map(this::castToMessage)
                .forEach((m) -> HelpfishData.insertOrIgnore(HelpfishService.this, m));

        Ticket ticket = new Ticket(remoteTicket.id, remoteTicket.status,
                remoteTicket.getLastReadTimestamp(), 0, null);

        return update
                ? HelpfishData.insertOrUpdate(HelpfishService.this, ticket)
                : HelpfishData.insert(HelpfishService.this, ticket);
    }

    private Message castToMessage(RemoteMessage remoteMessage) {
        // Local id 0 is used for messages arriving with a ticket, which have no local row yet.
        return castToMessage(0, remoteMessage);
    }

    /**
     * Copies server id, ticket id, timestamp, type and content, and always sets the fifth argument
     * to 1; the id argument sets the local row id to overwrite.
     */
    private Message castToMessage(long id, RemoteMessage remoteMessage) {
        return new Message(id, remoteMessage.id, remoteMessage.ticketId,
                remoteMessage.getTimestamp(), 1,
                remoteMessage.type, remoteMessage.content);
    }

    private String extractErrorMessage(Throwable e) {
        // Only Retrofit HTTP errors carry a body. For other errors, a missing body, an unreadable
        // body or a missing key, the method falls through to null.
        if (e != null && e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            Response response = httpException.response();
            if (response != null) {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        String body = errorBody.string();
                        JSONObject jsonObject = new JSONObject(body);
                        // A body such as {"detail":"Limit reached"} yields "Limit reached".
                        return jsonObject.getString("detail");
                    } catch (IOException | JSONException e1) {
                        //ignore
                    }
                }
            }
        }
        return null;
    }

    private void showDebugToast(String text) {
    }
}
