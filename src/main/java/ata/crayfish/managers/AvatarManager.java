/*
 * Fetches user avatars as raw bytes from a large or small endpoint through the caching base class,
 * decodes them close to 160 or 80 pixels for an ImageView, and can crop them to a circle. A
 * per-user set of listeners is notified whenever that user's cached avatar is invalidated or
 * overwritten, so views can reload. Cache keys combine the endpoint with a bundle holding the user
 * id, so the large and small images are stored separately and both must be updated on a change.
 */
package ata.crayfish.managers;

import android.app.AlarmManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AvatarManager extends CachingManager {

    private static final String TAG = AvatarManager.class.getName();

    /**
     * Target decode sizes; an image larger than these on either side is subsampled toward them.
     */
    public static final int LARGE_AVATAR_WIDTH = 160;
    public static final int LARGE_AVATAR_HEIGHT = 160;
    public static final int SMALL_AVATAR_WIDTH = 80;
    public static final int SMALL_AVATAR_HEIGHT = 80;

    public interface AvatarListener {
        public void onAvatarUpdated();
    }

    /**
     * Maps a user id to the listeners told by signalAvatarChanged; each set is created on first
     * add and never pruned, so it may be left empty after removals.
     */
    private Map<Integer, Set<AvatarListener>> listenersMap = new HashMap<>();

    /**
     * Multiplies every decode's inSampleSize; it starts at 1 and doubles after each
     * OutOfMemoryError, so later decodes in this manager produce smaller bitmaps.
     */
    private int sampleFactor = 1;

    public AvatarManager(Client client) {
        super(client);
    }

    @Override
    protected String cacheName() {
        return "avatar_cache";
    }

    @Override
    protected long cacheExpiry() {
        return 1 * AlarmManager.INTERVAL_DAY;
    }

    /**
     * Hands the undecoded bytes to the callback; useLarge picks the endpoint and cache key, and
     * bypassCache is passed on to the base class.
     */
    public void getAvatar(int user, boolean useLarge, boolean bypassCache, final RemoteClient.Callback<byte[]> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("avatar_user_id", user);
        performBinaryRemoteCall(useLarge ? "game/user/get_avatar_large/" : "game/user/get_avatar/", bundle,
                bypassCache, callback);
    }

    /**
     * Fetches the avatar image of a user asynchronously and sets it on the given image view.
     * Note that this sets the tag R.string.tag_avatar_key on the iv object.
     * @param res the resources used to build the drawable
     * @param user the user id
     * @param useLarge should use large avatar
     * @param circular should use a round avatar
     * @param bypassCache whether to skip the cache
     * @param iv the image view object
     */
    public void getAvatarImage(final Resources res, final int user, final boolean useLarge,
                               final boolean circular, boolean bypassCache,
                               final ImageView iv) {
        Bundle bundle = new Bundle();
        bundle.putInt("avatar_user_id", user);
        iv.setTag(R.string.tag_avatar_key, user); //tag the view so it carries along the requested information

        performBinaryRemoteCall(useLarge ? "game/user/get_avatar_large/" : "game/user/get_avatar/",
                bundle, bypassCache, new RemoteClient.Callback<byte[]>() {
          @Override
          public void onSuccess(byte[] avatarData) throws RemoteClient.FriendlyException {
              // The tag is rewritten on each request, so if the view is reused for another user
              // before this reply arrives, the stale result is dropped.
              if((int) iv.getTag(R.string.tag_avatar_key) == user) {
                  // Calculate out the required scaling
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  // A bounds-only decode reads the image size without allocating pixels.
                  options.inJustDecodeBounds = true;
                  BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length, options);
                  int height = options.outHeight;
                  int width = options.outWidth;
                  int heightScale = 1, widthScale = 1;
                  // Example: a large 640x480 image gives heightScale round(480/160)=3 and
                  // widthScale round(640/160)=4; the smaller, 3, times sampleFactor becomes
                  // inSampleSize. An image within both bounds keeps scale 1.
                  if(useLarge && (height > LARGE_AVATAR_HEIGHT || width > LARGE_AVATAR_WIDTH)) {
                      heightScale = Math.round((float) height / (float) LARGE_AVATAR_HEIGHT);
                      widthScale = Math.round((float) width / (float) LARGE_AVATAR_WIDTH);
                  } else if(!useLarge && (height > SMALL_AVATAR_HEIGHT || width > SMALL_AVATAR_WIDTH)){
                      heightScale = Math.round((float) height / (float) SMALL_AVATAR_HEIGHT);
                      widthScale = Math.round((float) width / (float) SMALL_AVATAR_WIDTH);
                  }
                  options.inSampleSize = Math.min(heightScale, widthScale) * sampleFactor;
                  options.inJustDecodeBounds = false;
                  // Attempt to create the BitmapDrawable out of the raw pixel data
                  try {
                      // If decoding runs out of memory, the view keeps what it already showed and
                      // only the shared sampleFactor changes.
                      BitmapDrawable avatarDrawable = new BitmapDrawable(res,
                              BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length, options));
                      if (circular) {
                          iv.setImageBitmap(circularCropDrawable(avatarDrawable));
                      } else {
                          iv.setImageDrawable(avatarDrawable);
                      }
                  } catch (OutOfMemoryError e) {
                      //double sample factor to see if we can get around this.
                      sampleFactor *= 2;
                  }
              }
          }

          @Override
          public void onFailure(RemoteClient.Failure error) {
              // Failure is only logged, so the view keeps whatever image it had.
              DebugLog.i(TAG, "Could not find avatar for user " + String.valueOf(user));
          }
        });
    }

    /**
     * Drops both the large and small cache entries for the user, then notifies that user's
     * listeners; returns true if either invalidation call reported true.
     */
    public boolean invalidateCache(int user) {
        Bundle bundle = new Bundle();
        bundle.putInt("avatar_user_id", user);
        boolean largeFlag = invalidateCacheContent("game/user/get_avatar_large/", bundle);
        boolean smallFlag = invalidateCacheContent("game/user/get_avatar/", bundle);
        signalAvatarChanged(user);
        return largeFlag || smallFlag;
    }

    /**
     * Compresses the bitmap once as JPEG at quality 100 and stores the same bytes under both the
     * large and small keys; returns true only when both writes succeed, and listeners are notified
     * either way.
     */
    public boolean writeAvatarToCache(final int user, final Bitmap avatar) {
        Bundle bundle = new Bundle();
        bundle.putInt("avatar_user_id", user);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] avatarData = baos.toByteArray();
        boolean largeFlag = writeToCache(key("game/user/get_avatar_large/", bundle), avatarData);
        boolean smallFlag = writeToCache(key("game/user/get_avatar/", bundle), avatarData);
        signalAvatarChanged(user);
        return largeFlag && smallFlag;
    }

    /**
     * Takes a Drawable and circularly crops it
     * @param drawable the input drawable to crop
     * @return A Bitmap cropped to a circular shape
     */
    Bitmap circularCropDrawable(Drawable drawable) {
        // The cast requires a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());

        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the circle stay clear.
        canvas.drawARGB(0,0,0,0);
        paint.setColor(0xff424242);

        // An opaque circle centred in the bitmap with radius half its width is drawn first, for
        // 80x80 centre (40,40) and radius 40; SRC_IN then keeps source pixels only where that
        // circle was painted.
        canvas.drawCircle(bitmap.getWidth()/2,bitmap.getHeight()/2,bitmap.getWidth()/2,paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap,rect,rect,paint);
        return output;
    }

    public void addOnAvatarChangeListener(int user, AvatarListener callback) {
        if (callback == null) {
            return;
        }
        if(!listenersMap.containsKey(user)) {
            listenersMap.put(user, new HashSet<AvatarListener>());
        }
        // The HashSet ignores a second add of the same listener for one user.
        listenersMap.get(user).add(callback);
    }

    public void removeOnAvatarChangeListener(int user, AvatarListener callback) {
        if (callback == null) {
            return;
        }
        // A user with no registered listeners is a no-op.
        if(listenersMap.containsKey(user)) {
            listenersMap.get(user).remove(callback);
        }
    }

    public void signalAvatarChanged(int user) {
        if(listenersMap == null) {
            return;
        }
        Set<AvatarListener> listeners = listenersMap.get(user);
        if(listeners != null) {
            // Listeners run synchronously on the calling thread, in no fixed order.
            for (AvatarListener listener : listeners) {
                listener.onAvatarUpdated();
            }
        }
    }
}
