/*
 * Shows a horizontally scrolling strip of the tech tree's popular items. The user can pick one to
 * gift to a target user, or use the see-more button to open the full item dialog. Nothing is wired
 * until setTargetUser runs, which stores the target, builds the adapter, attaches the click and
 * scroll listeners and sets the edge arrows. Each arrow is shown only while more items lie past
 * that edge. Both dialogs read the local activity user list when tapped, so setLocalActivityUsers
 * may be called before or after setTargetUser.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.common.widget.CustomFontButton;
import ata.common.widget.HorizontalListView;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.adapters.PopularItemAdapter;
import ata.crayfish.casino.dialogs.GiftDialog;
import ata.crayfish.casino.dialogs.ItemsDialog;
import ata.crayfish.models.Item;

import itembox.crayfish.x.R;

import java.util.List;

public class PopularItemList extends RelativeLayout {
	private final static String TAG = PopularItemList.class.getCanonicalName();
	/**
	 * Read when the view is created, in edit mode too.
	 */
	private CasinoApplication core = CasinoApplication.sharedApplication;

	private ImageView arrowLeft;
	private ImageView arrowRight;
	private CustomFontButton seeMoreButton;
	private HorizontalListView itemListView;
	private PopularItemAdapter itemAdapter;
	private List<Integer> localActivityUsers;
	private int userId;
	private String username;

	public PopularItemList(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_popular_item_list, this, true);
			
			seeMoreButton = (CustomFontButton) findViewById(R.id.btn_see_more);
			arrowLeft = (ImageView) findViewById(R.id.iv_arrow_left);
			arrowRight = (ImageView) findViewById(R.id.iv_arrow_right);
			itemListView = (HorizontalListView) findViewById(R.id.lv_items);
		}
	}
	
	public void setLocalActivityUsers(List<Integer> users) {
		localActivityUsers = users;
	}
	
	/**
	 * Calling this again replaces the adapter and every listener, pointing them at the new target.
	 * The given Dialog becomes the parent of each dialog opened from this strip.
	 */
	public void setTargetUser(final int userId, final String username, final Dialog parent) {
		this.userId = userId;
		this.username = username;
		
		seeMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemsDialog dialog = new ItemsDialog(getContext(), userId, username);
				dialog.setParent(parent);
				dialog.setLocalActivityUsers(localActivityUsers);
				dialog.show();
			}
		});
		
		// A fresh adapter is built from the tech tree's popular items on every call.
		itemAdapter = new PopularItemAdapter(getContext(), core.techTree.getPopularItems());
		itemListView.setAdapter(itemAdapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Item item = itemAdapter.getItem(position);
				GiftDialog dialog = new GiftDialog(getContext(), item, userId, username, localActivityUsers);
				dialog.setParent(parent);
				Utility.showDialog(dialog, getContext());
			}
		});
		// Arrows are updated only when scrolling comes to rest, not on every scroll step.
		itemListView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
			@Override
			public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
				if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE) {
					updateArrows();
				}
			}
		});
		// Right after the adapter is set there may be no child views yet. In that case both checks
		// return true, and both arrows stay hidden until scrolling first comes to rest.
		updateArrows();
	}
	
	private void updateArrows() {
		if (scrolledToFirst()) {
			arrowLeft.setVisibility(View.GONE);
		} else {
			arrowLeft.setVisibility(View.VISIBLE);
		}
		
		if (scrolledToLast()) {
			arrowRight.setVisibility(View.GONE);
		} else {
			arrowRight.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Relies on each child's tag holding its item id as text. The strip counts as at its start
	 * when there is no leftmost child, or its tag equals the first item's id, and the first
	 * child's left edge is at or right of 0. A first child at left = -40 is partly scrolled off,
	 * so the left arrow shows.
	 */
	private boolean scrolledToFirst() {
		if (itemListView.getChildCount() == 0) {
			return true;
		}
		
		View leftmostChild = itemListView.getLeftmostChild();
		Item firstItem = itemAdapter.getItem(0);
		boolean leftmostIsFirst = (leftmostChild == null || Integer.valueOf(leftmostChild.getTag().toString()) == firstItem.id);
		boolean firstChildIsCrossingLeft = (itemListView.getChildAt(0).getLeft() >= 0);
		
		return leftmostIsFirst && firstChildIsCrossingLeft;
	}
	
	/**
	 * Mirror of scrolledToFirst for the right edge. The last child's right edge must lie within
	 * the list width, so right = 480 in a 480-wide list counts as fully shown.
	 */
	private boolean scrolledToLast() {
		if (itemListView.getChildCount() == 0) {
			return true;
		}
		
		View rightmostChild = itemListView.getRightmostChild();
		Item lastItem = itemAdapter.getItem(itemAdapter.getCount() - 1);
		boolean rightmostIsLast = (rightmostChild == null || Integer.valueOf(rightmostChild.getTag().toString()) == lastItem.id);
		boolean lastChildIsBeforeRight = (itemListView.getChildAt(itemListView.getChildCount() - 1).getRight() <= itemListView.getWidth());
		
		return rightmostIsLast && lastChildIsBeforeRight;
	}
}
