/*
 * Base for screens that keep a "showing" state apart from the fragment lifecycle: onShow runs on
 * resume unless the screen was hidden by setHidden, and onHide runs on pause. onLoadView runs at
 * most once per instance, when the screen is first shown or its enter animation ends, deferred
 * through core.runAfterLogin and skipped if the fragment is detached by then. The static core and
 * fm are shared by every subclass.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.crayfish.casino.CasinoApplication;

public abstract class BaseFragment extends Fragment implements FragmentShowingInterface {
    /**
     * Static, so each construction and attach overwrites the value for all fragments.
     */
    protected static CasinoApplication core;
    protected static FragmentManager fm;
    boolean showOnResume;
    boolean showing = false;
    boolean loaded = false;

    public BaseFragment() {
        super();
        core = CasinoApplication.sharedApplication;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fm = getActivity().getSupportFragmentManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("BASE_FRAGMENT_showOnResume", showOnResume);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A bundle missing the key also defaults to showing.
            showOnResume = savedInstanceState.getBoolean("BASE_FRAGMENT_showOnResume", true);
        } else {
            showOnResume = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling resumes whether or not the screen is shown.
        if (!showing && showOnResume) {
            onShow();
        }
        resumePoll();
    }

    @Override
    public void onPause() {
        // Hides first so the keyboard is dismissed while the view still exists; polling stops
        // after super.onPause.
        if (showing) {
            onHide();
        }
        super.onPause();
        pausePoll();
    }

    @Override
    public final void setShown() {
        if (!showing) {
            showOnResume = true;
            // When not resumed, onShow waits for onResume, which checks showOnResume.
            if (isResumed()) {
                onShow();
            }
        }
    }

    @Override
    public final void setHidden() {
        if (showing) {
            // Cleared so the next onResume does not show the screen again.
            showOnResume = false;
            onHide();
        }
    }

    @Override
    public final boolean isShowing() {
        return showing;
    }


    protected void onShow() {
        showing = true;
        loadView();
    }

    protected void onHide() {
        hideKeyboard();
        showing = false;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Zero means no animation resource, so the view loads at once.
        if (nextAnim == 0) {
            loadView();
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Ignore.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Ignore.
            }
        });
        return animation;
    }

    private void loadView() {
        // Only load the view the first time.
        if (!loaded) {
            // Set before the deferred run, so calls from both onShow and the animation end queue
            // just one load.
            loaded = true;
            core.runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    // The runnable may run after the fragment has left its activity.
                    if (getActivity() != null) {
                        onLoadView();
                    }
                }
            });
        }
    }

    public void onLoadView() {
        // Override this method when your screen is presented and ready to be
        // used.
    }

    public void resumePoll() {
        // Override this method when the fragment resumes. Note: If you do
        // anything asynchronous in here you should make sure getActivity() is
        // not null!
    }

    public void pausePoll() {
        // Override this method when the fragment pauses.
    }

    protected void hideKeyboard() {
        // A null activity or view raises the NullPointerException caught below, making this a
        // no-op.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // Ignore, there is no activity or view to act on.
        }
    }

    protected void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getView().findFocus(), 0);
        } catch (NullPointerException e) {
            // Ignore, there is no activity or view to act on.
        }
    }
}
