/*
 * Adds address-book details to the invite row built by InviteViewAdapter: a thumbnail from the
 * contact's URI or a default avatar, and the phone number formatted by the platform.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.AddressBookContact;
import ata.crayfish.casino.models.PlayerInvite;

import com.loopj.android.image.SmartImageView;

import itembox.crayfish.x.R;

import java.util.List;

public class ContactsAdapter extends InviteViewAdapter {
    private static final String TAG = ContactsAdapter.class.getCanonicalName();

    public ContactsAdapter(Context context, List<PlayerInvite> objects, InviteAdapterListener listener) {
        super(context, objects, listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent builds and binds the row first; this method sets only the thumbnail and the
        // phone number.
        final View view = super.getView(position, convertView, parent);

        // Every item must be an AddressBookContact, or this cast throws.
        final AddressBookContact contact = (AddressBookContact)getItem(position);

        final SmartImageView thumbnail = (SmartImageView) view.findViewById(R.id.iv_thumbnail);

        // Without a URI the default avatar is set explicitly, so a recycled row does not keep
        // another contact's picture.
        if(contact.getUri() != null){
                thumbnail.setImageURI(Uri.parse(contact.getUri()));
        }else{
             thumbnail.setImageDrawable(getContext().getResources().getDrawable(R.drawable.avatar_0));
        }

        final TextView tvPhoneNumber = (TextView) view.findViewById(R.id.tv_phone_number);
        tvPhoneNumber.setText(PhoneNumberUtils.formatNumber(contact.getPhone()));

        return view;

    }
}
