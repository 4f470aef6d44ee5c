/*
 * A sideways-scrolling list: touch gestures go through a GestureDetector, which either moves
 * targetOffset directly or starts a Scroller fling, and then asks for a layout. onLayout turns the
 * offset change into a shift of firstLeft, recycles children that left either edge into
 * per-view-type queues, and fills gaps from the adapter. It also learns maxOffset once the last
 * item is in sight and places the children left to right. While a fling runs, each layout posts
 * the next one on an animation frame. Any adapter change or swap calls reset, which clears all
 * scroll and recycling state and starts again at position 0.
 */
package ata.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * A list that lays out its adapter's views in one row and scrolls them sideways by drag and
 * fling. Only the views in sight are children (in adapter order); views that leave the row are
 * reused for the items that come in.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollStateChangedListener {
		public enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
		}

		public void onScrollStateChanged(ScrollState scrollState);
	}

	private ListAdapter adapter;
	/** Adapter position of child 0. */
	private int firstPosition;
	/** Left edge of child 0, relative to this view. */
	private int firstLeft;
	/** Scrolled distance from the start of the row, and the one the next layout moves to. */
	private int offset, targetOffset;
	/** The largest offset, once the end of the row has been seen. */
	private int maxOffset = Integer.MAX_VALUE;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	/**
	 * Keyed by adapter view type; recycle fills these queues and obtainView drains them. reset
	 * clears them so views from an earlier data set are not handed back to the adapter.
	 */
	private final Map<Integer, ArrayDeque<View>> recycled = new HashMap<Integer, ArrayDeque<View>>();
	private OnScrollStateChangedListener scrollStateListener;
	private OnScrollStateChangedListener.ScrollState scrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling so a touch catches the row; returning true keeps the
				// detector reporting the rest of the gesture.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Stops the parent from taking over the drag. distanceX is the previous x minus
				// the current x, so moving the finger from 300 to 280 gives 20, raising the offset
				// by 20 and shifting the content 20 px left.
				getParent().requestDisallowInterceptTouchEvent(true);
				setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
				targetOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a finger moving right means smaller offsets; the
				// fling is bounded to 0..maxOffset, which stays Integer.MAX_VALUE until the row's
				// end has been laid out.
				scroller.fling(targetOffset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
				setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect hit = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(hit);
					if (hit.contains((int) e.getX(), (int) e.getY())) {
						// Children are kept in adapter order, so child i shows position
						// firstPosition + i.
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
		this.scrollStateListener = listener;
	}

	private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
		// Listeners hear only real changes, so repeated onScroll calls report TOUCH_SCROLL once.
		if (state != scrollState) {
			scrollState = state;
			if (scrollStateListener != null) {
				scrollStateListener.onScrollStateChanged(state);
			}
		}
	}

	/**
	 * The first view in sight, or null when there is none.
	 */
	public View getLeftmostChild() {
		return getChildCount() == 0 ? null : getChildAt(0);
	}

	/**
	 * The last view in sight, or null when there is none.
	 */
	public View getRightmostChild() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private synchronized void reset() {
		removeAllViewsInLayout();
		recycled.clear();
		firstPosition = 0;
		firstLeft = 0;
		offset = targetOffset = 0;
		maxOffset = Integer.MAX_VALUE;
		scroller.forceFinished(true);
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = gestureDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		// If a fling is still running, the state stays FLING here; onLayout switches it to idle
		// when the fling ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
		// Returning the detector's result as well keeps the gesture events coming even when no
		// child consumes them.
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the row takes the first item's height plus padding, e.g. an 80
		// px item with 8 px top and bottom padding gives 96, then limited by resolveSize.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View first = adapter.getView(0, null, this);
			measureChild(first, heightMeasureSpec);
			int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
		}
	}

	private void measureChild(View child, int parentHeightSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(lp);
		}
		// A positive width is used exactly; otherwise the item picks its own width. For the
		// height, with a 100 px parent and 10 px padding on each side, available is 80:
		// MATCH_PARENT gets exactly 80 and WRAP_CONTENT at most 80.
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int available = Math.max(0, MeasureSpec.getSize(parentHeightSpec) - getPaddingTop() - getPaddingBottom());
		int heightSpec;
		if (lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.UNSPECIFIED) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(available,
					lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (adapter == null) {
			return;
		}
		// Advances the fling; its current x becomes the target for this frame.
		if (scroller.computeScrollOffset()) {
			targetOffset = scroller.getCurrX();
		}
		targetOffset = Math.max(0, Math.min(targetOffset, maxOffset));
		// The content moves opposite to the offset: going from offset 100 to a target of 130 moves
		// firstLeft 30 px left.
		firstLeft -= targetOffset - offset;
		offset = targetOffset;

		int width = getWidth();
		int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);

		// Drop the views that left the row.
		while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			View child = getChildAt(0);
			firstLeft += child.getMeasuredWidth();
			firstPosition++;
			// The position is passed before removal because recycle asks the adapter for that
			// position's view type.
			recycle(firstPosition - 1, child);
			removeViewInLayout(child);
		}
		int right = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		// Drops children whose left edge is at or past the right edge of the view.
		while (getChildCount() > 0 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			View child = getChildAt(getChildCount() - 1);
			right -= child.getMeasuredWidth();
			recycle(firstPosition + getChildCount() - 1, child);
			removeViewInLayout(child);
		}

		// Fill the row to the right, then to the left.
		int count = adapter.getCount();
		while (right < width && firstPosition + getChildCount() < count) {
			// Index -1 appends, keeping children in adapter order.
			View child = obtainView(firstPosition + getChildCount(), -1, heightSpec);
			right += child.getMeasuredWidth();
		}
		if (firstPosition + getChildCount() >= count && right < width && offset > 0) {
			// The end of the row is in sight: it may not move further left than the right edge.
			int shift = Math.min(width - right, offset);
			offset -= shift;
			targetOffset = offset;
			firstLeft += shift;
			maxOffset = offset;
			scroller.forceFinished(true);
		} else if (firstPosition + getChildCount() >= count && right <= width) {
			// The last item fits exactly, or the offset is already 0, so the current offset is the
			// furthest the row can go.
			maxOffset = offset;
		}
		// Items are added on the left at index 0 until the left edge is covered or position 0 is
		// reached.
		while (firstLeft > 0 && firstPosition > 0) {
			firstPosition--;
			View child = obtainView(firstPosition, 0, heightSpec);
			firstLeft -= child.getMeasuredWidth();
		}

		int x = firstLeft;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}

		// While the fling runs, each layout schedules the next one, which is what animates the
		// fling.
		if (!scroller.isFinished()) {
			postOnAnimation(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		} else if (scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
	}

	private View obtainView(int position, int index, int heightSpec) {
		ArrayDeque<View> queue = recycled.get(adapter.getItemViewType(position));
		// With no queue or an empty one, poll yields null and the adapter builds a new view.
		View child = adapter.getView(position, queue == null ? null : queue.poll(), this);
		measureChild(child, heightSpec);
		addViewInLayout(child, index, child.getLayoutParams(), true);
		return child;
	}

	private void recycle(int position, View child) {
		int type = adapter.getItemViewType(position);
		// Views of a negative type are not kept, so they are never handed back to the adapter.
		if (type < 0) {
			return;
		}
		ArrayDeque<View> queue = recycled.get(type);
		if (queue == null) {
			queue = new ArrayDeque<View>();
			recycled.put(type, queue);
		}
		queue.offer(child);
	}
}
