/*
 * Lists the user's friends and opens a conversation with the one tapped. The list view and its
 * adapter come from a custom friend-list widget, the fragment attaches a click listener that looks
 * up the tapped friend by position, and reset is called at the end of onCreateView.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.NewPrivateMessageFriendListView;
import ata.crayfish.models.Friend;
import ata.crayfish.models.SimpleUser;

import itembox.crayfish.x.R;

public class NewPrivateMessageFragment extends BaseFragment {
	private static final String TAG = NewPrivateMessageFragment.class.getCanonicalName();
	
	private NewPrivateMessageFriendListView newPrivateMessageFriendListView;
	private ImageView background;
	
	private ListAdapter adapter;
	private ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_new_private_message, container, false);
		
		background = (ImageView) rootView.findViewById(R.id.iv_background);
		
		//gets the listView
		newPrivateMessageFriendListView = (NewPrivateMessageFriendListView) rootView.findViewById(R.id.friends_view);
		// The ListView and adapter are taken from the widget, so clicks and item lookups go to the
		// widget's own list.
		list = newPrivateMessageFriendListView.getRelationshipList();
		
		//get the adapter
		adapter = newPrivateMessageFriendListView.getAdapter();
		
		try {
			// If loading the background image runs out of memory, the background resource is
			// cleared so the screen still opens.
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
		} catch (OutOfMemoryError e) {
			background.setBackgroundResource(0);
		}
	
		//set the listener to open a conversation with the selected friend
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every adapter item must be a Friend, or this cast throws when the row is tapped.
				SimpleUser friend = (Friend) adapter.getItem(position);
				
				core.mediaManager.playClick();

				((MainActivity)getActivity()).showConversation(friend.userId);
			}
		});
		
		// Called after the click listener is attached, so the list is filled once the handler is
		// ready.
		newPrivateMessageFriendListView.reset();
		
		return rootView;
	}
	
}
