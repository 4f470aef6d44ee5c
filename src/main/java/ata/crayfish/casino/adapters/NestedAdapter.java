/*
 * Joins several child adapters into one list. Each position is mapped by walking the children in
 * order and subtracting each child's count until the position falls inside one. View type ids are
 * shifted by the sum of the earlier children's type counts so they never clash.
 * notifyDataSetChanged also gives each child a parity, so alternating row backgrounds carry on
 * across child boundaries.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

public class NestedAdapter extends android.widget.BaseAdapter {
	/**
	 * setParity tells a child whether its first row falls on an even (0) or odd (1) row of the
	 * whole list.
	 */
	public static interface AlternatingBackgroundAdapter extends Adapter {
		public void setParity(int i);
	}

	@SuppressWarnings("unused")
	private static final String TAG = NestedAdapter.class.getCanonicalName();

	protected Context context = null;
	protected List<AlternatingBackgroundAdapter> adapters = null;

	public NestedAdapter(Context activity) {
		context = activity;
		adapters = new ArrayList<AlternatingBackgroundAdapter>();
	}

	public void addAdapter(AlternatingBackgroundAdapter a) {
		adapters.add(a);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (AlternatingBackgroundAdapter a : adapters) {
			count += a.getViewTypeCount();
		}

		return count;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (AlternatingBackgroundAdapter a : adapters) {
			count += a.getCount();
		}

		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (AlternatingBackgroundAdapter a : adapters) {
			if (position < 0) {
				break;
			}
			if (position < a.getCount()) {
				return a.getItemViewType(position) + offset;
			}
			position -= a.getCount();
			offset += a.getViewTypeCount();
		}

		return -1;
	}

	@Override
	public Object getItem(int position) {
		for (AlternatingBackgroundAdapter a : adapters) {
			if (position < 0) {
				break;
			}
			if (position < a.getCount()) {
				return a.getItem(position);
			}
			position -= a.getCount();
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		for (AlternatingBackgroundAdapter a : adapters) {
			if (position < 0) {
				break;
			}
			if (position < a.getCount()) {
				return a.getItemId(position);
			}
			position -= a.getCount();
		}

		return -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		for (AlternatingBackgroundAdapter a : adapters) {
			if (position < 0) {
				break;
			}
			if (position < a.getCount()) {
				return a.getView(position, view, parent);
			}
			position -= a.getCount();
		}

		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		// Example: counts 3 then 2. The first child gets parity 0, and because 3 is odd evenRow
		// flips, so the second gets 1; its row 0 is overall row 3. Each child is notified before
		// its parity is set.
		boolean evenRow = true;
		for (AlternatingBackgroundAdapter a : adapters) {
			if (a instanceof android.widget.BaseAdapter) {
				((android.widget.BaseAdapter) a).notifyDataSetChanged();
			}

			a.setParity(evenRow ? 0 : 1);
			evenRow = ((a.getCount() % 2) == 0) ? evenRow : !evenRow;
		}

		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		for (AlternatingBackgroundAdapter a : adapters) {
			if (a instanceof android.widget.BaseAdapter) {
				((android.widget.BaseAdapter) a).notifyDataSetInvalidated();
			}
		}

		super.notifyDataSetInvalidated();
	}

}
