package ata.crayfish.casino.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Handles the ata.squid.CLEAR_UNREAD intent that a dismissed notification sends: the unread
 * count of the notification's type (extra "type") goes back to zero.
 */
public class ClearUnreadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && NotificationUtils.CLEAR_UNREAD.equals(intent.getAction())) {
            NotificationUtils.clearUnreadCountForType(this, intent.getIntExtra("type", 0));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
