/*
 * Lays out an icon followed by a text label, centered vertically, and lets callers swap either
 * later. It also stores a width, height and four margins that callers set and read back; this
 * class does not apply them to its own layout.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.R;

public class XmlSignView extends LinearLayout {

	ImageView iconView;

	TextView textView;

	/**
	 * Holds -1 until a setter stores a value.
	 */
	int left = -1;

	int right = -1;

	int top = -1;

	int bottom = -1;

	/**
	 * Stays WRAP_CONTENT unless setRange or setXmlWidth changes it.
	 */
	int width = LayoutParams.WRAP_CONTENT;

	int height = LayoutParams.WRAP_CONTENT;

	public XmlSignView(Context context) {
		super(context);
		initView();
	}

	public XmlSignView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Both constructors run this, so the two children exist before any setter can touch them; the
	 * icon is added first, which puts it before the text.
	 */
	private void initView() {
		setGravity(Gravity.CENTER_VERTICAL);
		iconView = new ImageView(getContext());
		textView = new TextView(getContext());
		iconView.setPadding(0, 0, 0, 0);
		iconView.setBackgroundColor(0);
		textView.setTextColor(getContext().getResources().getColor(R.color.white));
		textView.setTextSize(20f);
		LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts an 8 dp gap to pixels; at density 2.0 that is 16 px between icon and text.
		tParams.leftMargin = (int) (8 * getContext().getResources().getDisplayMetrics().density);
		addView(iconView, iParams);
		addView(textView, tParams);
	}

	public void setText(String text) {
		textView.setText(text);
		// Forces the label visible again even if a caller hid it, then requests layout because the
		// wrap-content size changes with the text.
		textView.setVisibility(View.VISIBLE);
		textView.requestLayout();
	}

	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		iconView.setVisibility(View.VISIBLE);
		iconView.requestLayout();
	}

	public void setRange(int w, int h) {
		width = w;
		height = h;
	}

	public void setMargin(int l, int t, int r, int b) {
		left = l;
		right = r;
		top = t;
		bottom = b;
	}

	public void setLeftMargin(int l) {
		left = l;
	}

	public void setTopMargin(int t) {
		top = t;
	}

	public void setRightMargin(int r) {
		right = r;
	}

	public void setBottomMargin(int b) {
		bottom = b;
	}

	public void setXmlWidth(int w) {
		width = w;
	}

	public void setXmlHeight(int h) {
		height = h;
	}

	public int getXmlWidth() {
		return width;
	}

	public int getXmlHeight() {
		return height;
	}

	public int getLeftMargin() {
		return left;
	}

	public int getTopMargin() {
		return top;
	}

	public int getRighMargint() {
		return right;
	}

	public int getBottomMargin() {
		return bottom;
	}

}
