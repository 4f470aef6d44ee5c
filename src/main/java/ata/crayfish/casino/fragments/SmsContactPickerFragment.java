/*
 * Lets the user pick phone contacts and opens a text-message app addressed to them, with
 * smsContent filled in as the body. onCreateView binds the views. onLoadView runs only for a
 * logged-in user: it wires the send button, creates an empty ContactsAdapter and starts initTask.
 * initTask reads every phone row from the contacts provider in the background and adds the usable
 * ones to the adapter. On completion it attaches the adapter to the list and hides the spinner.
 * smsContent is kept across recreation through the saved instance state.
 */
package ata.crayfish.casino.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.task.AsyncTask;
import ata.crayfish.casino.adapters.ContactsAdapter;
import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.AddressBookContact;
import ata.crayfish.casino.models.PlayerInvite;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class SmsContactPickerFragment extends BaseFragment {
	private static final String TAG = SmsContactPickerFragment.class.getCanonicalName();

	private ImageView background;
	private CustomFontButton sendButton;
	private ProgressBar loadingIndicator;
	private ListView list;
	private String smsContent;
	
	private ContactsAdapter adapter;

    /**
     * initTask uses the adapter field, so it must only be executed after onLoadView has created
     * the adapter.
     */
    private AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {
        protected Void doInBackground(Void... params) {
            // If the fragment is already detached, nothing is loaded. getView is then also null,
            // so onPostExecute leaves the views alone.
            if (getActivity() == null) {
                return null;
            }

            // The phone content URI returns one row per phone number, so a contact with two
            // numbers becomes two entries.
            Cursor phones = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);

            List<PlayerInvite> contacts = new ArrayList<PlayerInvite>();

            if (phones != null) {
                int contactId = 10000; // Address book contacts get made-up ids counting up from here
                while (phones.moveToNext()) {
                    int nameColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int phoneColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int imageColIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                    // Skip rows that lack any of the needed columns.
                    if (nameColIndex == -1 || phoneColIndex == -1 || imageColIndex == -1) {
                        continue;
                    }

                    String name = phones.getString(nameColIndex);
                    String phone = phones.getString(phoneColIndex);
                    String img = phones.getString(imageColIndex);
                    // Rows with a null or empty name or number are dropped. A null thumbnail URI
                    // is passed on as is.
                    if (name != null && !name.isEmpty() && phone != null && !phone.isEmpty()) {
                        AddressBookContact contact = new AddressBookContact(contactId, name, phone, img);
                        contacts.add(contact);
                        // The id increases only for kept rows, so ids stay consecutive (10000,
                        // 10001, ...) even when rows are skipped.
                        contactId++;
                    }
                }
                phones.close();

                // If the query returns no cursor, nothing is added. The list then gets an empty
                // adapter and shows its empty view.
                adapter.addObjects(contacts);
            }

            return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only a fragment whose views still exist touches them. Otherwise the adapter is not
            // attached and the progress bar is left as it is.
            if (getView() != null) {
                list.setAdapter(adapter);
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The no-argument constructor leaves an empty body, which onCreate then replaces from saved
     * state when the fragment is recreated.
     */
    public SmsContactPickerFragment(String smsContent) {
        this.smsContent = smsContent;
    }

    public SmsContactPickerFragment() {
        smsContent = "";
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The "smsContent" key must match the one written in onSaveInstanceState. onCreateView
			// repeats the same restore.
			smsContent = savedInstanceState.getString("smsContent");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_picker, container, false);
		if (savedInstanceState != null) {
			smsContent = savedInstanceState.getString("smsContent");
		}
		background = (ImageView)v.findViewById(R.id.iv_background);
		sendButton = (CustomFontButton)v.findViewById(R.id.btn_sms_send);
		list = (ListView)v.findViewById(R.id.lv_contacts);
		loadingIndicator = (ProgressBar)v.findViewById(R.id.pb_loading_indicator);
		// rl_no_contact is shown instead of the list whenever the adapter has no items.
		list.setEmptyView(v.findViewById(R.id.rl_no_contact));

		try {
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
		} catch (OutOfMemoryError e) {
			background.setBackgroundResource(0);
		}
		
		return v;
	}

    @Override
    public void onLoadView() {
        // When not logged in, no listener, adapter or load is set up, and the spinner stays
        // visible.
        if (!core.isLoggedIn()) {
            return;
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI lists the selected numbers joined by ";". For example, selected numbers
                // 111 and 222 give "smsto:111;222", and no selection gives just "smsto:".
                List selected = adapter.getSelected();
                String uri = "smsto:";
                for (int i = 0; i < selected.size(); i++) {
                    // The cast assumes every selected item from the adapter is an
                    // AddressBookContact.
                    AddressBookContact contact = (AddressBookContact)selected.get(i);
                    uri += contact.getPhone();
                    if (i != selected.size() - 1) {
                        uri += ";";
                    }
                }
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
                smsIntent.putExtra("sms_body", smsContent);
                // If an app can handle the intent, it is opened, the invite metric is sent once
                // and the picker is popped off the back stack. Otherwise only a toast is shown and
                // the picker stays open.
                if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(smsIntent);
                    core.metricsManager.pingEventOnce(R.string.metrics_progress_sms_invite);
                    fm.popBackStack();
                } else {
                    Toast.makeText(getActivity(), "No text message app detected on this device.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The selection-count callback is left empty, so selecting contacts changes nothing else
        // on this screen.
        adapter = new ContactsAdapter(getActivity(), new ArrayList<>(), new InviteAdapterListener() {
            @Override
            public void updateSelectedCount(int selectedCount) {
            }
        });

        initTask.execute();
    }

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null bundle is replaced with a new one so the put below cannot fail.
		if (outState == null) {
			outState = new Bundle();
		}
		outState.putString("smsContent", smsContent);
		
		super.onSaveInstanceState(outState);
	}
}
