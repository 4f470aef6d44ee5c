/*
 * Loads the device's phone contacts as invite candidates and sends one SMS invite to every
 * selected contact. The constructor installs an empty ContactsAdapter. loadInvites then starts
 * contactTask, which reads phone rows off the UI thread, turns each usable row into an
 * AddressBookContact and adds the batch to the adapter. Back on the UI thread, the task attaches
 * the adapter to the list and hides the loading indicator. sendRequests joins the selected numbers
 * into one smsto URI and hands it, with the invite message, to whatever SMS app resolves. The
 * fields activity, fm, core, invitesList, loadingIndicator and invitesFilter are inherited from
 * InviteView.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import ata.crayfish.casino.adapters.ContactsAdapter;
import ata.crayfish.casino.models.AddressBookContact;
import ata.crayfish.casino.models.PlayerInvite;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class ContactInviteView extends InviteView
{
    private static final String TAG = ContactInviteView.class.getCanonicalName();

    public ContactInviteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In the layout editor preview the adapter and the search hint are never set up.
        if (isInEditMode())
        {
            return;
        }

        // The adapter starts with no entries and contactTask fills it later; the adapter stays the
        // same object, so the list can be bound to it once the task finishes.
        inviteViewAdapter = new ContactsAdapter(context, new ArrayList<PlayerInvite>(), null);

        invitesFilter.setHint("Search contacts...");
    }

    @Override
    public int layoutID()
    {
        return R.layout.widget_contact_invite;
    }

    @Override
    public void loadInvites(Activity activity, FragmentManager fragmentManager)
    {
        // contactTask is one AsyncTask instance, and Android lets an AsyncTask execute only once,
        // so loadInvites may run at most once per view. The task returns early when the activity
        // field is null.
        super.loadInvites(activity, fragmentManager);

        contactTask.execute();
    }

    @Override
    public void sendRequests()
    {
        // With nothing selected, no intent is built and no metric is sent.
        if (inviteViewAdapter.getSelected().size() == 0)
        {
            return;
        }

        List<PlayerInvite> selectedInvites = inviteViewAdapter.getSelected();
        // The numbers are joined with a semicolon between entries only, e.g. two contacts 555-1234
        // and 555-9876 give "smsto:555-1234;555-9876". The cast below holds because contactTask
        // adds only AddressBookContact objects.
        String smsToString = "smsto:";
        for (int i = 0; i < selectedInvites.size(); i++)
        {
            smsToString += ((AddressBookContact)selectedInvites.get(i)).getPhone();
            if (i != selectedInvites.size() - 1)
            {
                smsToString += ";";
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsToString));
        // The sms_body extra carries the message text that the SMS app pre-fills.
        intent.putExtra("sms_body", core.getInviteMessage());

        // resolveActivity returns null when no installed app handles an smsto SENDTO intent; in
        // that case only the toast is shown.
        if (intent.resolveActivity(activity.getPackageManager()) != null) 
        {
            activity.startActivity(intent);
            // The metric and the back-stack pop happen only after the SMS app has been launched.
            core.metricsManager.pingEventOnce(R.string.metrics_progress_sms_invite);
            fm.popBackStack();
        } 
        else 
        {
            Toast.makeText(activity, "No text message app detected on this device.", Toast.LENGTH_LONG).show();
        }
    }

    private AsyncTask<Void, Void, Void> contactTask = new AsyncTask<Void, Void, Void>()
    {
        protected Void doInBackground(Void... params)
        {
            // This field belongs to the enclosing view; the task does nothing without it.
            Activity activity = ContactInviteView.this.activity;
            if (activity == null)
            {
                return null;
            }

            ContentResolver cr = activity.getContentResolver();
            // A null projection returns all columns. The Phone table has one row per phone number,
            // so a contact with two numbers becomes two invite entries.
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            List<PlayerInvite> contacts = new ArrayList<PlayerInvite>();
            // Keys start at 10000 and rise by one for each row that is kept.
            int key = 10000;

            if (phones != null)
            {
                while (phones.moveToNext())
                {
                    int nameColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int phoneColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int imageColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                    // A row is skipped when any of the three columns is missing from the cursor.
                    if (nameColumn != -1 && phoneColumn != -1 && imageColumn != -1)
                    {
                        String name = phones.getString(nameColumn);
                        String phone = phones.getString(phoneColumn);
                        String image = phones.getString(imageColumn);

                        // A row without a name or number is dropped; the thumbnail URI may be null
                        // and is passed on as is.
                        if (name == null || name.isEmpty() || phone == null || phone.isEmpty())
                        {
                            continue;
                        }

                        AddressBookContact contact = new AddressBookContact(key++, name, phone, image);

                        contacts.add(contact);
                    }
                }
                phones.close();

                // The whole batch is added once, after the cursor is closed. A null cursor leaves
                // the adapter empty.
                inviteViewAdapter.addObjects(contacts);
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // This runs on the UI thread even when the task returned early, so the indicator is
            // hidden and an empty list is shown.
            invitesList.setAdapter(inviteViewAdapter);
            loadingIndicator.setVisibility(View.GONE);
        }
    };
}
