/*
 * Base fragment for libGDX game screens. It keeps the application singleton, the activity, its
 * fragment manager and the application context for subclasses. Its AudioInterface routes the
 * game's sound calls to the media manager, and onLoadView runs once the enter transition ends and
 * login has completed. A shown flag is toggled from outside through the showing interface, and
 * helpers produce default avatar bytes and decode avatar images at a reduced size.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;

import ata.apekit.media.MediaManager;
import ata.crayfish.AudioInterface;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.utility.GameUpdater;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import itembox.crayfish.x.R;

import java.io.ByteArrayOutputStream;

public class GameFragment extends AndroidFragmentApplication implements FragmentShowingInterface {
    /**
     * Set only through setShown and setHidden; isShowing reports it.
     */
    boolean showing = false;
    protected CasinoApplication core;
    protected FragmentManager fm;
    protected Context context;
    protected Activity activity;
    protected GameUpdater updater;

    /**
     * Every instance call uses index 0, so each event name maps to a single running instance.
     */
    protected AudioInterface audio = new AudioInterface() {
        @Override
        public void startEventInstance(String event) {
            // Starts the instance with an empty parameter array and a null final argument.
            core.mediaManager.startEventInstance(event, 0, new float[0], null);
        }

        @Override
        public void startEventOneShot(String event) {
            core.mediaManager.startEventOneShot(event);
        }

        @Override
        public void setParameter(String event, String parameter, int value) {
            core.mediaManager.setEventInstanceParameter(event, 0, parameter, value);
        }

        @Override
        public void triggerCue(String event, int index) {
            core.mediaManager.triggerEventInstanceCue(event, 0, index);
        }

        @Override
        public void stopEventInstance(String event) {
            core.mediaManager.stopEventInstance(event, 0, MediaManager.StopMode.ALLOW_FADEOUT);
        }

        @Override
        public boolean isVibrationEnabled() {
            // The preference is inverted: vibration stays on unless "vibrate_mute" is true, and it
            // defaults to on.
            return !PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean("vibrate_mute", false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned here, before the view or any transition callback uses it.
        core = CasinoApplication.sharedApplication;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Captured for subclasses; this requires an activity that supports the support fragment
        // manager.
        fm = getActivity().getSupportFragmentManager();
        context = getActivity().getApplicationContext();
        activity = getActivity();
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means there is no animation resource, so onLoadView is queued right away
        // through runAfterLogin.
        if (nextAnim == 0) {
            core.runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    // Exit transitions and fragments detached by the time login completes skip
                    // onLoadView.
                    if (enter && getActivity() != null) {
                        onLoadView();
                    }
                }
            });

            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            // Loading the animation here lets the fragment hook its end, so onLoadView waits until
            // the enter animation finishes.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    core.runAfterLogin(new Runnable() {
                        @Override
                        public void run() {
                            if (enter && getActivity() != null) {
                                onLoadView();
                            }
                        }
                    });
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {}
            });
            return animation;
        }
    }

    /**
     * Empty hook that subclasses override to set up their screen.
     */
    public void onLoadView() {}

    @Override
    public final void setShown() {
        showing = true;
    }

    @Override
    public final void setHidden() {
        showing = false;
    }

    @Override
    public final boolean isShowing() {
        return showing;
    }

    public byte[] getDefaultPlaceholderData() {
        // Encodes the avatar_0 drawable as a JPEG at quality 100; the cast requires that drawable
        // to be a bitmap.
        Bitmap defImg = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.avatar_0)).getBitmap();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        defImg.compress(Bitmap.CompressFormat.JPEG, 100, os);
        return os.toByteArray();
    }

    public Bitmap createBitmap(byte[] imageData) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options); // Raw image file to be created into bitmap

        // Calculate inSampleSize
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // Images up to 80 pixels on each side decode at full size. For 320x240, the height ratio
        // is 3 and the width ratio is 4, so the smaller value, 3, is used; the decoder rounds it
        // down to the power of two 2, giving 160x120.
        if (height > 80 || width > 80) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / 80.0F);
            final int widthRatio = Math.round((float) width / 80.0F);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        // If the bytes cannot be decoded, the bounds pass reports -1 sizes, the factor stays 1,
        // and this call returns null.
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }
}
