/*
 * Holds the settings of one swipe-menu button. Each getter returns exactly what its setter stored,
 * and a field that was never set stays null or 0. setIcon and setBackground resolve their resource
 * ids right away, through the Context given at construction.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: its width in px, an optional icon and title, and a
 * background. SwipeMenuView turns it into a view.
 */
public class SwipeMenuItem {

	private Context mContext;
	private String title;
	private Drawable icon;
	private Drawable background;
	private int titleColor;
	private int titleSize;
	/**
	 * In px; 0 when never set.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleColor() {
		return titleColor;
	}

	/**
	 * A colour value (not a resource id), e.g. Color.parseColor("#cccccc").
	 */
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getTitleSize() {
		return titleSize;
	}

	/**
	 * 标题字号，单位sp
	 * 
	 * @param titleSize
	 */
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * 设置图标
	 * 
	 * @param resId
	 *            drawable资源id
	 */
	public void setIcon(int resId) {
		// Resolved when called, so the id must name an existing resource at that point; otherwise
		// Resources throws NotFoundException. No theme is passed.
		this.icon = mContext.getResources().getDrawable(resId);
	}

	public Drawable getBackground() {
		return background;
	}

	/**
	 * 设置背景
	 * 
	 * @param resId
	 *            drawable或color资源id
	 */
	public void setBackground(int resId) {
		// Same lookup as setIcon; a color resource comes back as a Drawable that paints that
		// colour.
		this.background = mContext.getResources().getDrawable(resId);
	}

	public int getWidth() {
		return width;
	}

	/**
	 * 按钮宽度，单位px
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

}
