/*
 * Builds the settings screen. It binds five toggle buttons to boolean flags in the default
 * SharedPreferences. Changing the music or sound toggle also sets an audio fader level, and the
 * help and cross-promo buttons call into MainActivity. Only between onResume and onPause, it
 * listens to Helpfish for the unread-message count and shows or hides a badge with that number.
 */
package ata.crayfish.casino.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ata.crayfish.casino.MainActivity;
import ata.helpfish.Helpfish;
import ata.helpfish.OnNewMessagesNumberChangedListener;

import itembox.crayfish.x.R;

import rx.functions.Action1;

public class SettingsFragment extends BaseFragment implements OnNewMessagesNumberChangedListener {

	/**
	 * Fader group paths passed to mediaManager.setVcaFaderLevel to address music and sound effects
	 * separately.
	 */
	public static final String VCA_MUSIC = "vca:/Music";
	public static final String VCA_SFX = "vca:/SFX";

    /**
     * The first four keys hold a "muted" flag, so their toggle is checked when the flag is false.
     * LOBBY_SHOW holds the shown state directly. The difference comes from the default value
     * passed to setUpToggleButton.
     */
    public static final String MUSIC_MUTE = "music_mute";
    public static final String SFX_MUTE = "sfx_mute";
    public static final String VIBRATE_MUTE = "vibrate_mute";
    public static final String NOTICES_MUTE = "notices_mute";
    public static final String LOBBY_SHOW = "lobby_show";
	
    private TextView mNewMessagesNumberView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, parent, false);

        // Background image
        ImageView backgroundView = (ImageView)v.findViewById(R.id.iv_background);
        // Decoding the background can run out of memory. The error is caught and the background
        // resource is cleared, so the screen still opens without the image.
        try {
            backgroundView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            backgroundView.setBackgroundResource(0);
        }

		// Init toggle buttons
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Checked means music is on, so the fader goes to 1 when checked and to 0 when unchecked.
        // This runs only when the user changes the toggle, not when the screen is set up.
        setUpToggleButton(v, R.id.tb_music, prefs, MUSIC_MUTE, false, new Action1<Boolean>() {
			@Override
			public void call(Boolean state) {
				core.mediaManager.setVcaFaderLevel(VCA_MUSIC, state ? 1f : 0f);
			}
		});
        setUpToggleButton(v, R.id.tb_sound, prefs, SFX_MUTE, false, new Action1<Boolean>() {
			@Override
			public void call(Boolean state) {
				core.mediaManager.setVcaFaderLevel(VCA_SFX, state ? 1f : 0f);
			}
		});
        // These toggles have no action, so changing them only stores the flag and plays the click.
        setUpToggleButton(v, R.id.tb_vibrate, prefs, VIBRATE_MUTE, false, null);
        setUpToggleButton(v, R.id.tb_notices, prefs, NOTICES_MUTE, false, null);
        // Passing true as the default also flips the mapping, so lobby_show is stored as the
        // checked state itself and counts as shown when unset.
        setUpToggleButton(v, R.id.tb_lobby, prefs, LOBBY_SHOW, true, null);

        v.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The cast assumes the hosting activity is a MainActivity.
                MainActivity activity = (MainActivity)getActivity();
                activity.showFeedback();
			}
		});

        v.findViewById(R.id.btn_cross_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showCrossPromo();
            }
        });

        mNewMessagesNumberView = (TextView) v.findViewById(R.id.badge_number);

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The listener is removed in onPause before super.onPause, so badge updates arrive only
        // while the fragment is resumed.
        Helpfish.addOnNewMessagesNumberChangedListener(this);
    }

    @Override
    public void onPause() {
        Helpfish.removeOnNewMessagesNumberChangedListener(this);
        super.onPause();
    }

    @Override
    public void onNewMessagesNumberChanged(int newMessagesNumber) {
        // A count of zero or less hides the badge completely instead of showing 0.
        if (newMessagesNumber > 0) {
            mNewMessagesNumberView.setText(Integer.toString(newMessagesNumber));
            mNewMessagesNumberView.setVisibility(View.VISIBLE);
        } else {
            mNewMessagesNumberView.setVisibility(View.GONE);
        }
    }

	/**
	 * reverse equals defaultValue and decides the mapping between the stored flag and the checked
	 * state. With default false, checked = !stored, so music_mute false shows as checked. With
	 * default true, checked = stored. The listener writes the inverse of the same formula, so a
	 * round trip keeps the value. setChecked runs before the listener is attached, so the initial
	 * state causes no write, action or click sound.
	 */
	private void setUpToggleButton(View v, int resId, final SharedPreferences prefs, final String pref, boolean defaultValue, final Action1<Boolean> action) {
        final boolean reverse = defaultValue;
		ToggleButton tb = (ToggleButton)v.findViewById(resId);
		tb.setChecked(!prefs.getBoolean(pref, defaultValue) ^ reverse);
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(pref, !isChecked ^ reverse);
				// apply saves the edit without blocking the click handler on disk I/O.
				editor.apply();
				if (action != null) {
					action.call(isChecked);
				}
                core.mediaManager.playClick();
			}
		});
	}
}
