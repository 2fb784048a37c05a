package cn.ralvolix.kyl.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * Horizontal strip of tabs with an arrow at each end: the left arrow shows while tabs lie
 * off-screen to the left, the right arrow while tabs lie off-screen to the right, and neither
 * when all the tabs fit. The arrows follow every scroll and every layout of the tabs.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
	private View view;
	private ImageView leftImage;
	private ImageView rightImage;
	private int windowWidth = 0;
	private Activity mContext;

	public SyncHorizontalScrollView(Context context) {
		super(context);
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置导航、左右箭头
	 * 
	 * @param view
	 *            the tabs' layout, inside this view
	 * @param leftImage
	 * @param rightImage
	 * @param context
	 *            its window width stands in for this view's width before the first layout
	 */
	public void setSomeParam(View view, ImageView leftImage,
			ImageView rightImage, Activity context) {
		this.mContext = context;
		this.view = view;
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		windowWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Tabs are added later (when the categories arrive), so the arrows are set again after
		// each layout of the tabs.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						showAndHideArrow(getScrollX());
					}
				});
		showAndHideArrow(getScrollX());
	}

	/**
	 * 根据滚动位置显示、隐藏左右箭头
	 * 
	 * @param l
	 *            scroll position
	 */
	private void showAndHideArrow(int l) {
		if (mContext == null || mContext.isFinishing() || view == null
				|| leftImage == null || rightImage == null)
			return;
		int visibleWidth = getWidth() > 0 ? getWidth() : windowWidth;
		// The scrolled child is the tabs' layout (or holds it).
		int contentWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : view
				.getWidth();
		if (contentWidth <= visibleWidth) {
			setVisible(leftImage, false);
			setVisible(rightImage, false);
		} else {
			setVisible(leftImage, l > 0);
			setVisible(rightImage, l + visibleWidth < contentWidth);
		}
	}

	private void setVisible(View v, boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		// Only a change is set, so a layout does not trigger another one.
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		showAndHideArrow(l);
	}
}
