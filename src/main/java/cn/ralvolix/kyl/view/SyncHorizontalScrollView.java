/*
 * Keeps two arrow images in step with the horizontal scroll offset. Both the scroll callback and a
 * layout listener on the given view call one visibility check. That check compares the offset plus
 * this view's width with the width of the first child. Until setSomeParam supplies the arrows,
 * nothing is shown or hidden.
 */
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
	private ImageView leftImage;
	private ImageView rightImage;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置导航（this 里的导航布局 view）、左右箭头
	 */
	public void setSomeParam(View view, ImageView leftImage,
			ImageView rightImage, Activity context) {
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		// Tabs are added later (when the categories arrive), so the arrows are set again after
		// each layout of the tabs.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						showAndHideArrow(getScrollX());
					}
				});
	}

	/**
	 * 根据滚动位置显示、隐藏左右箭头（导航全部放得下时不能滚动，两个都隐藏）
	 * 
	 * @param l
	 *            scroll position
	 */
	private void showAndHideArrow(int l) {
		// Before setSomeParam has run, scroll callbacks leave the arrows alone.
		if (leftImage == null)
			return;
		leftImage.setVisibility(l > 0 ? View.VISIBLE : View.GONE);
		// With a width of 300 and a child 800 wide, an offset of 200 shows the right arrow (500 <
		// 800). An offset of 500 hides it (800 < 800 is false). The check needs the scroll view to
		// already have its child.
		rightImage.setVisibility(l + getWidth() < getChildAt(0).getWidth() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// l is the new horizontal offset, passed on before any layout pass.
		showAndHideArrow(l);
	}
}
