/*
 * Wraps every adapter row in a SwipeMenuLayout and splits each touch gesture between row swipes
 * and list scrolling. dispatchTouchEvent resets per-gesture state on down, and it may swallow a
 * whole gesture that only closes an open menu. onInterceptTouchEvent and onTouchEvent both call
 * checkSwipe, which classifies the gesture once. After a horizontal decision the list gets a
 * single synthetic cancel, and the row then follows the finger. mOpenView tracks the one row whose
 * menu is open. It is cleared on a new adapter, on a menu tap and when that row is found closed.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * MoreListView with a swipe menu (from the SwipeMenuCreator) on every row; a tap on a menu button
 * goes to the OnMenuItemClickListener, if set, and then to onRemove(position). Positions are
 * adapter positions (header not counted). Refresh and load-more end as soon as onRefresh and
 * onLoadMore return: this list's users never call stopRefresh or stopLoadMore.
 */
public class XListView extends MoreListView implements
		SwipeMenuView.OnSwipeItemClickListener {

	/**
	 * 下拉刷新、加载更多和删除（菜单点击）的回调
	 */
	public interface IXListViewListener extends MoreListView.IXListViewListener {
		public void onRemove(int position);
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Not yet classified; checkSwipe tries again on each move.
	 */
	private static final int TOUCH_STATE_NONE = 0;
	/**
	 * Horizontal: the row under the finger is being swiped.
	 */
	private static final int TOUCH_STATE_X = 1;
	/**
	 * Vertical: the list keeps the gesture, and no swipe can start until the next down.
	 */
	private static final int TOUCH_STATE_Y = 2;

	/**
	 * The distance in pixels a finger must move before a gesture is classified either way.
	 */
	private int mTouchSlop;
	/**
	 * These are the down coordinates relative to the list; all drag distances and the swipe offset
	 * are measured from them.
	 */
	private float mDownX;
	private float mDownY;
	private int mTouchState = TOUCH_STATE_NONE;
	/**
	 * Whether the list itself has been told (by a cancel) that this gesture is a swipe.
	 */
	private boolean mListCancelled;
	/**
	 * The gesture only closed an open menu; its other events go nowhere.
	 */
	private boolean mSwallow;
	/**
	 * The row under the finger at down. It is null when the touch is off any row or on a view that
	 * is not a SwipeMenuLayout.
	 */
	private SwipeMenuLayout mTouchView;
	/**
	 * The row left open by the last swipe; at most one is tracked.
	 */
	private SwipeMenuLayout mOpenView;

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private IXListViewListener mXListViewListener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setXListViewListener(IXListViewListener l) {
		// The list keeps its own reference because onRemove belongs only to this subinterface.
		super.setXListViewListener(l);
		mXListViewListener = l;
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(
			OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Rows of the old adapter no longer count, so the open-row reference is dropped.
		mOpenView = null;
		super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
	}

	/**
	 * The listener gets the adapter position (header not counted) and the adapter's own row view.
	 */
	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter rows are SwipeMenuLayouts, and the caller gets the inner content view.
				// Headers and footers pass through unchanged.
				if (view instanceof SwipeMenuLayout) {
					view = ((SwipeMenuLayout) view).getContentView();
				}
				// With one header, a tap at list position 3 is reported as position 2.
				listener.onItemClick(parent, view,
						position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	protected void startRefresh() {
		super.startRefresh();
		stopRefresh();
	}

	@Override
	public void startLoadMore() {
		super.startLoadMore();
		stopLoadMore();
	}

	/**
	 * 关闭打开的菜单
	 */
	private void closeMenu() {
		if (mOpenView != null) {
			mOpenView.closeMenu();
			mOpenView = null;
		}
	}

	/**
	 * 菜单按钮被点击
	 */
	@Override
	public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
		SwipeMenuLayout layout = view.getLayout();
		// The position comes from the layout's last binding in getView.
		int position = layout.getPosition();
		layout.closeMenu();
		// The reference is cleared only if the tapped row is the tracked one, so a different open
		// row stays tracked.
		if (mOpenView == layout) {
			mOpenView = null;
		}
		if (mOnMenuItemClickListener != null) {
			mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
		}
		if (mXListViewListener != null) {
			// This runs after the menu listener for every button index, so any button counts as a
			// removal to this listener.
			mXListViewListener.onRemove(position);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Every per-gesture field is reset here, so nothing carries over from a gesture that
			// ended without an up event.
			mSwallow = false;
			mListCancelled = false;
			mTouchState = TOUCH_STATE_NONE;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchView = null;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			if (position != INVALID_POSITION) {
				// pointToPosition gives an absolute list position, and the child index subtracts
				// the first visible position. For example, first visible 5 and position 7 give
				// child 2.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row instanceof SwipeMenuLayout) {
					mTouchView = (SwipeMenuLayout) row;
				}
			}
			// A tracked row that is no longer open is forgotten, so the check below does not
			// swallow the touch.
			if (mOpenView != null && !mOpenView.isOpen()) {
				mOpenView = null;
			}
			// With a menu open, a touch anywhere but on its buttons only closes it.
			if (mOpenView != null) {
				// The touch counts as on the menu only if it lands on the open row at a
				// row-relative x at or past the menu view's left edge. With row left 0 and menu
				// left 240, x 250 stays and x 200 closes the menu.
				boolean onMenu = mTouchView == mOpenView
						&& mDownX - mOpenView.getLeft() >= mOpenView
								.getMenuView().getLeft();
				if (!onMenu) {
					closeMenu();
					mSwallow = true;
				}
			}
		}
		// A swallowed gesture reaches neither the list nor the row, so a tap that closes a menu
		// never also clicks a row. The flag clears on up or cancel.
		if (mSwallow) {
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mSwallow = false;
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Decides once per gesture whether it is a horizontal swipe on a row with a menu (moved past
	 * the touch slop more sideways than up or down) or a vertical one.
	 */
	private void checkSwipe(MotionEvent ev) {
		// Once a gesture is decided, or when no row is under the finger, later moves change
		// nothing.
		if (mTouchState != TOUCH_STATE_NONE || mTouchView == null)
			return;
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// Ties favour vertical: with a slop of 16, dx = dy = 20 counts as a scroll. A row whose
		// menu width is 0 can never go horizontal.
		if (dy > mTouchSlop && dy >= dx) {
			mTouchState = TOUCH_STATE_Y;
		} else if (dx > mTouchSlop && dx > dy
				&& mTouchView.getMenuView().getMenuWidth() > 0) {
			mTouchState = TOUCH_STATE_X;
			mTouchView.startSwipe();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Checking here lets the list take the gesture once it turns horizontal, even when a child
		// view consumed the down event.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			checkSwipe(ev);
			// Takes the swipe from a row view that took the down event.
			if (mTouchState == TOUCH_STATE_X)
				return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			checkSwipe(ev);
		}
		// Undecided and vertical gestures get the list's normal handling.
		if (mTouchState != TOUCH_STATE_X) {
			return super.onTouchEvent(ev);
		}
		if (!mListCancelled) {
			// The list drops its press, scroll and pull for this gesture.
			mListCancelled = true;
			// The cancel is a copy of the current event with its action changed, and it is
			// recycled right after use.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// This is the offset from the down x, negative while dragging left.
			mTouchView.swipe(ev.getX() - mDownX);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// When endSwipe reports the row as open, the previously open row is closed, so only
			// one menu stays open. A row that closes drops its tracking.
			if (mTouchView.endSwipe()) {
				if (mOpenView != null && mOpenView != mTouchView) {
					mOpenView.closeMenu();
				}
				mOpenView = mTouchView;
			} else if (mOpenView == mTouchView) {
				mOpenView = null;
			}
			// The state resets so the next gesture is classified afresh.
			mTouchState = TOUCH_STATE_NONE;
			break;
		}
		// A horizontal gesture consumes every event until it ends.
		return true;
	}

	/**
	 * Wraps each row of the caller's adapter in a SwipeMenuLayout with a menu from the creator;
	 * everything else is the caller's adapter.
	 */
	private class SwipeMenuAdapter implements WrapperListAdapter {

		private ListAdapter mAdapter;

		public SwipeMenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeMenuLayout layout;
			// A recycled row first closes its menu, so it never shows a menu left open for another
			// item. Its inner content view is then handed to the caller's adapter for reuse; the
			// existing menu is kept and the creator is not called again.
			if (convertView instanceof SwipeMenuLayout) {
				layout = (SwipeMenuLayout) convertView;
				layout.closeMenu();
				layout.setContentView(mAdapter.getView(position,
						layout.getContentView(), parent));
			} else {
				View contentView = mAdapter.getView(position, null, parent);
				// The menu is built only for new rows. Without a creator the menu stays empty and
				// cannot be swiped.
				SwipeMenu menu = new SwipeMenu(getContext());
				if (mMenuCreator != null) {
					mMenuCreator.create(menu);
				}
				SwipeMenuView menuView = new SwipeMenuView(menu);
				menuView.setOnSwipeItemClickListener(XListView.this);
				layout = new SwipeMenuLayout(contentView, menuView);
			}
			// The position is set on every bind because reused rows move between positions.
			layout.setPosition(position);
			return layout;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Passing the types through keeps a recycled row's content view of the matching type.
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
