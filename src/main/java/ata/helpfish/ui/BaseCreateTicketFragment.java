/*
 * Lets the user type a first message, creates a ticket from it, and passes the new ticket id to a
 * CreateTicketHelper. That helper is the parent fragment if there is one, otherwise the activity.
 * sendMessage starts HelpfishService.createTicket with a Receiver that reaches this fragment
 * through a weak reference, and it also adds a retained, headless NestedFragment that holds the
 * message and the receiver. After a configuration change, the recreated fragment finds that
 * NestedFragment in onCreate, points the receiver at itself and restores the sending state.
 * mIsSending drives the send button through updateUI and blocks a second send; onFailed clears it
 * and removes the NestedFragment.
 */
package ata.helpfish.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.model.Ticket;

import java.lang.ref.WeakReference;

public abstract class BaseCreateTicketFragment extends Fragment {
    private static final String TAG = BaseCreateTicketFragment.class.getSimpleName();
    /**
     * Tag of the retained child fragment; while it is in the child FragmentManager, a creation
     * request has not yet failed.
     */
    private static final String TAG_NESTED_FRAGMENT = "nested_fragment";

    /**
     * True from sendMessage until onFailed. It is visible to subclasses, which may override
     * updateUI.
     */
    protected boolean mIsSending;
    /**
     * Message being sent, or null when idle; restored from the NestedFragment after recreation.
     */
    protected String mMessage;
    private CreateTicketHelper mHelper;
    private EditText mMessageView;
    private View mSendButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the chosen host does not implement
        // CreateTicketHelper.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mHelper = (CreateTicketHelper) parentFragment;
        } else {
            mHelper = (CreateTicketHelper) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Only a retained NestedFragment survives recreation, so finding it means an earlier
        // request is still pending. The receiver's weak reference moves from the destroyed
        // instance to this one, so results reach the live fragment.
        NestedFragment nestedFragment =
                (NestedFragment) getChildFragmentManager().findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (nestedFragment != null) {
            nestedFragment.receiver.fragment = new WeakReference<>(this);

            // A ticket is still being created by the retained nested fragment
            mIsSending = true;
            mMessage = nestedFragment.message;
        } else {
            mIsSending = false;
            mMessage = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.hf_fragment_create_ticket, container, false);

        mMessageView = (EditText) view.findViewById(R.id.text_message);
        // The keyboard send action and the button both go through sendMessage; other editor
        // actions return false so their default handling still runs.
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            }

            return false;
        });

        mSendButton = view.findViewById(R.id.button_send);
        mSendButton.setOnClickListener(v -> sendMessage());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views exist only from here on, so the state restored in onCreate is applied now.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showKeyboardTo(mMessageView);
    }

    /**
     * Ignores taps while a request is pending, and ignores blank input: the text is trimmed, so "
     * " counts as empty.
     */
    private void sendMessage() {
        if (mIsSending) {
            return;
        }
        String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        } else {
            Log.d(TAG, "Send message: " + message);
        }

        // new Handler() binds to the current thread's Looper, here the main thread's.
        Receiver receiver = new Receiver(new Handler());
        receiver.fragment = new WeakReference<>(this);
        HelpfishService.createTicket(getActivity(), message, receiver);

        // The retained NestedFragment keeps the receiver and message alive across configuration
        // changes. commitAllowingStateLoss lets the add go through even after state has been
        // saved.
        NestedFragment nestedFragment = new NestedFragment(message, receiver);
        FragmentManager childFragmentManager = getChildFragmentManager();
        childFragmentManager.beginTransaction()
                .add(nestedFragment, TAG_NESTED_FRAGMENT)
                .commitAllowingStateLoss();

        mIsSending = true;
        mMessage = message;

        updateUI();
    }

    /**
     * Reached only while the fragment is added (Receiver checks isAdded); the helper decides what
     * to show next.
     */
    private void onTicketCreated(Ticket ticket) {
        Log.d(TAG, "onTicketCreated, ticket=" + ticket);
        mHelper.onTicketCreated(ticket.id);
    }

    private void onFailed(String errorMessage) {
        Log.d(TAG, "onFailed");

        // Removing the NestedFragment ends the pending state, so a later recreation will not
        // restore "sending".
        FragmentManager childFragmentManager = getChildFragmentManager();
        NestedFragment nestedFragment =
                (NestedFragment) childFragmentManager.findFragmentByTag(TAG_NESTED_FRAGMENT);
        if (nestedFragment != null) {
            childFragmentManager.beginTransaction()
                    .remove(nestedFragment)
                    .commitAllowingStateLoss();
        }

        mIsSending = false;
        mMessage = null;
        updateUI();

        // Falls back to a generic resource string when no error text is given.
        String message = errorMessage == null ? getString(R.string.default_error_message) : errorMessage;
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The send control may be any View; its label changes only when it is a TextView.
     */
    protected void updateUI() {
        mSendButton.setEnabled(!mIsSending);
        if (mSendButton instanceof TextView) {
            ((TextView) mSendButton).setText(mIsSending ? R.string.sending : R.string.send);
        }
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep a destroyed fragment
     * reachable. Callbacks are dropped when the fragment is gone or not added.
     */
    private static class Receiver extends HelpfishService.Receiver<Ticket> {
        private WeakReference<BaseCreateTicketFragment> fragment;

        private Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onResult(Ticket ticket) {
            BaseCreateTicketFragment f = fragment.get();
            if (f != null && f.isAdded()) {
                f.onTicketCreated(ticket);
            }
        }

        @Override
        protected void onFailed(String errorMessage) {
            BaseCreateTicketFragment f = fragment.get();
            if (f != null && f.isAdded()) {
                f.onFailed(errorMessage);
            }
        }
    }

    public interface CreateTicketHelper {
        void onTicketCreated(long id);
    }

    /**
     * Headless child with setRetainInstance(true), kept with its fields across activity
     * recreation. This is how message and receiver outlive the parent fragment's instance.
     */
    @SuppressLint("ValidFragment")
    public static class NestedFragment extends Fragment {
        private final String message;
        private final Receiver receiver;

        public NestedFragment(String message, Receiver receiver) {
            setRetainInstance(true);
            this.message = message;
            this.receiver = receiver;
        }
    }
}
