package ata.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ata.crayfish.CrayfishApplication;

import java.util.ArrayList;

/**
 * Dismiss listeners are notified as follows:
 * <ul>
 * <li>onCancel is called when the dialog is cancelled.</li>
 * <li>onDismiss is called when the dialog is dismissed.</li>
 * </ul>
 */
public class BaseDialogFragment extends DialogFragment {
	public static abstract class DismissListener{
		public abstract void onCancel();
		public abstract void onDismiss();
	}
	
	/**
	 * These are static, so all dialogs share them. fm holds the manager of whichever dialog
	 * attached last.
	 */
	protected static CrayfishApplication core;
	protected static FragmentManager fm;
	
	private ArrayList<DismissListener> dismissListeners = new ArrayList<DismissListener>();
	
	public BaseDialogFragment(){
		core = CrayfishApplication.sharedApplication;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * Call this only after the dialog exists, because getDialog() is used without a null check.
	 */
	protected void setCanceledOnTouchOutside(boolean cancelable){
		getDialog().setCanceledOnTouchOutside(cancelable);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fm = getActivity().getSupportFragmentManager();
	}
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		// Listeners run before the framework handles the cancel.
		for (final DismissListener listener : this.dismissListeners) {
			listener.onCancel();
		}
		super.onCancel(dialog);
	}
	
	@Override
	public void onDismiss(final DialogInterface dialog) {
		for (final DismissListener listener : this.dismissListeners) {
			listener.onDismiss();
		}
		super.onDismiss(dialog);
	}
	
	/**
	 * Duplicates are kept, so a listener added twice is notified twice. There is no way to remove
	 * a listener.
	 */
	public void addDismissListener(final DismissListener listener){
		this.dismissListeners.add(listener);
	}
	
	protected void hideKeyboard(){
		// getActivity() or getView() is null once the fragment is detached or has no view. The
		// resulting exception is swallowed.
		try{
		InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
    			Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
		catch(NullPointerException e){
			// It's not a huge deal if there's no views open and trying to close someone's keyboard.
		}
	}
	
	protected void showKeyboard(){
		try{
		InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
    			Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(getView().findFocus(), 0);
		}
		catch(NullPointerException e){
			// It's not a huge deal if there's no views open and trying to open someone's keyboard.
		}
	}
}
