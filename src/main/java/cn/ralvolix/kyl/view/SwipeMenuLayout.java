/*
 * Holds one row's content and menu in a FrameLayout and moves them together by mOffset, which is
 * kept between minus the menu's width and zero. A drag calls startSwipe, then swipe(dx) for each
 * move, then endSwipe, which snaps the row open or closed; openMenu and closeMenu jump straight
 * there. setOffset moves the children at once, and onLayout applies mOffset again, so a later
 * layout keeps the row where it was.
 */
package cn.ralvolix.kyl.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * One row of XListView: the adapter's own view (the content) with the row's SwipeMenuView laid
 * out just past its right edge. Opening the menu shifts both left by the menu's width, so the
 * content slides out and the buttons come in; closed, the buttons lie outside the row and are
 * clipped.
 */
public class SwipeMenuLayout extends FrameLayout {

	private View mContentView;
	private SwipeMenuView mMenuView;
	/**
	 * The adapter position this row shows (headers not counted).
	 */
	private int mPosition;
	/**
	 * How far the row is shifted: 0 when closed, -menu width when open.
	 */
	private int mOffset = 0;
	/**
	 * mOffset as it was at startSwipe. swipe adds the finger's distance to it, so a drag on an
	 * open row starts from minus the menu width.
	 */
	private int mDownOffset = 0;

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
		super(menuView.getContext());
		mMenuView = menuView;
		mMenuView.setLayout(this);
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The menu is added before the content, so where the two overlap the content is drawn on
		// top.
		addView(mMenuView, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		setContentView(contentView);
	}

	/**
	 * 设置内容view；adapter换了一个view时替换旧的
	 * 
	 * @param contentView
	 */
	public void setContentView(View contentView) {
		// When the adapter hands back the same view, nothing is removed or added again.
		if (contentView == mContentView)
			return;
		if (mContentView != null)
			removeView(mContentView);
		// A fixed height the adapter gave its row is kept; anything else wraps the content.
		ViewGroup.LayoutParams p = contentView.getLayoutParams();
		// A fixed height such as 48 px is kept, while MATCH_PARENT (-1) and WRAP_CONTENT (-2) both
		// become WRAP_CONTENT.
		int height = (p != null && p.height >= 0) ? p.height
				: LayoutParams.WRAP_CONTENT;
		mContentView = contentView;
		addView(mContentView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height));
	}

	public View getContentView() {
		return mContentView;
	}

	public SwipeMenuView getMenuView() {
		return mMenuView;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public boolean isOpen() {
		return mOffset < 0;
	}

	/**
	 * 打开菜单
	 */
	public void openMenu() {
		setOffset(-mMenuView.getMenuWidth());
	}

	/**
	 * 关闭菜单
	 */
	public void closeMenu() {
		setOffset(0);
	}

	/**
	 * A drag starts: later swipe(dx) calls move the row from where it is now.
	 */
	void startSwipe() {
		mDownOffset = mOffset;
	}

	/**
	 * Follows the finger, dx px from where it went down (negative to the left), between closed
	 * and fully open.
	 */
	void swipe(float dx) {
		setOffset(mDownOffset + (int) dx);
	}

	/**
	 * The finger is lifted: a row shifted past half the menu's width opens, any other closes.
	 * 
	 * @return whether the menu is now open
	 */
	boolean endSwipe() {
		int menuWidth = mMenuView.getMenuWidth();
		// With menuWidth 200, a shift of 120 opens the row to -200, and a shift of exactly 100 is
		// not past half, so it closes. A zero-width menu always closes.
		if (menuWidth > 0 && -mOffset > menuWidth / 2) {
			openMenu();
		} else {
			closeMenu();
		}
		return isOpen();
	}

	private void setOffset(int offset) {
		int menuWidth = mMenuView.getMenuWidth();
		// With menuWidth 200, mDownOffset -200 and dx +50 give -150, while dx -30 gives -230,
		// which is clamped to -200.
		if (offset < -menuWidth)
			offset = -menuWidth;
		if (offset > 0)
			offset = 0;
		// Only the change since the last offset is applied, because offsetLeftAndRight moves the
		// views relative to where they already are.
		int delta = offset - mOffset;
		mOffset = offset;
		// Moving the children at once (not through a new layout pass) lets a tap reach the
		// buttons right after the swipe; onLayout places them at the same offset afterwards.
		mContentView.offsetLeftAndRight(delta);
		mMenuView.offsetLeftAndRight(delta);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int width = right - left;
		int height = bottom - top;
		// The content keeps its measured height, while the menu spans the row's full height.
		mContentView.layout(mOffset, 0, mOffset + width,
				mContentView.getMeasuredHeight());
		mMenuView.layout(width + mOffset, 0,
				width + mOffset + mMenuView.getMeasuredWidth(), height);
	}

}
