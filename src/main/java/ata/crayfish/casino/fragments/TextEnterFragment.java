/*
 * Abstract base for screens with a single text field, where the subclass supplies the title, the
 * character limit and the send action. onCreateView shows the title and the full limit. onLoadView
 * sets a length filter and a counting watcher, then routes the keyboard send action, the Enter
 * key, a typed newline and the nav bar button all to onSend, and focuses the field with the
 * keyboard shown. onSend trims the text, checks its length and applies a one-second lock before
 * calling send. While resumed, MainActivity's notification swipe is turned off.
 */
package ata.crayfish.casino.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.NavBar;

import itembox.crayfish.x.R;

public abstract class TextEnterFragment extends BaseFragment {
	private static final String TAG = TextEnterFragment.class.getCanonicalName();
	
	protected ImageView background;
	protected TextView titleLabel;
	protected TextView charCount;
	protected NavBar navBar;
	protected EditText editText;
	protected ProgressBar loadingIndicator;
	
	/**
	 * onSend clears this and a handler sets it back after one second. Triggers that fire together,
	 * such as Enter plus the newline watcher or repeated taps, therefore call send at most once
	 * per second.
	 */
	private boolean sendEnabled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_text_enter, container, false);
		
		background = (ImageView)v.findViewById(R.id.iv_background);
		titleLabel = (TextView)v.findViewById(R.id.tv_title_label);
		charCount = (TextView)v.findViewById(R.id.tv_char_count);
		navBar = (NavBar)v.findViewById(R.id.nav_bar);
		editText = (EditText)v.findViewById(R.id.et_text_entered);
		loadingIndicator = (ProgressBar)v.findViewById(R.id.pb_loading_indicator);

		try {
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
		} catch (OutOfMemoryError e) {
			background.setBackgroundResource(0);
		}

		titleLabel.setText(getTitleText());
		// The counter starts at the full limit, since the field is empty.
		charCount.setText(String.valueOf(getCharLimit()));
		
		return v;
	}

    @Override
    public void onLoadView() {
        // Character limit for edit text
        InputFilter[] fArray = new InputFilter[1];
        // The filter allows one character over the limit. For example, with a limit of 200 the
        // field accepts 201, the counter shows -1 in red, and onSend refuses the text.
        fArray[0] = new InputFilter.LengthFilter(getCharLimit() + 1);
        editText.setFilters(fArray);

        // Change listener for edit text
        editText.addTextChangedListener(editTextWatcher);

        // Send on enter key for edit text
        editText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's send action or a hardware Enter key-down triggers sending.
                // Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onSend();
                    return true;
                }
                return false;
            }
        });

        // The nav bar may be absent from the layout, in which case only keyboard input can send.
        if (navBar != null) {
        navBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
        }
        // The field must be focusable and focused before the implicit keyboard request can attach
        // to it.
        editText.setFocusableInTouchMode(true);
        editText.requestFocusFromTouch();
        showSoftKeyboard();


    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).enableNotificationSwipe(false);
        }
    }

    @Override
    public void onPause() {
        // The swipe is turned back on and the keyboard hidden before super.onPause, reversing what
        // onResume and onLoadView did.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).enableNotificationSwipe(true);
        }
        hideSoftKeyboard();
        super.onPause();
    }

    protected void onSend() {
        // Because of the trim, text of only whitespace or newlines is never sent.
        String textEntered = editText.getText().toString().trim();
        if (sendEnabled && textEntered.length() > 0 && textEntered.length() <= getCharLimit()) {
            sendEnabled = false;
            // The handler posts to the calling thread's looper. The flag is reset after 1000 ms
            // even if the screen has closed in the meantime.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEnabled = true;
                }
            }, 1000);
            editText.clearFocus();
            send(textEntered);
        }
    }
	
	abstract public String getTitleText();
	abstract public void send(String text);
	abstract public int getCharLimit();
	
	private TextWatcher editTextWatcher = new TextWatcher() {
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// A newline typed as the last character sends the text. The newline itself is removed
	    	// by the trim in onSend.
	    	if (s.length() > 0 && s.charAt(s.length() - 1) == '\n') {
	    		onSend();
	    	}
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    	// For example, with a limit of 200, typing 195 characters shows 5 in white, and typing
	    	// 200 shows 0 in red, although 200 can still be sent.
	    	int remaining = getCharLimit() - s.length();
    		charCount.setText(String.valueOf(remaining));
	    	
	    	if (remaining > 0) {
	    		charCount.setTextColor(getResources().getColor(R.color.white));
	    	} else {
	    		charCount.setTextColor(getResources().getColor(R.color.red));
	    	}
	    }
	};
	
	private void showSoftKeyboard() {
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	private void hideSoftKeyboard() {
		// The keyboard is hidden through the field's window token, so this needs the field still
		// attached.
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
