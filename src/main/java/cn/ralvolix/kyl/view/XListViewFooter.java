/*
 * Draws the load-more footer that the list drives in two ways. State changes swap the hint text.
 * The bottom margin of the inner content view sets how far it is pulled up, and hide and show
 * switch that view's height between zero and wrap-content. Every method edits the content view's
 * LinearLayout params in place and then assigns them back, so each change takes effect in the next
 * layout.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.R;

/**
 * Load-more footer: a hint line whose text follows mState (one of the STATE_ values). The list
 * pulls it up by raising its bottom margin; hide() folds it to no height, show() brings it back.
 */
public class XListViewFooter extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	private View mContentView;
	private TextView mHintView;
	private int mState = STATE_NORMAL;

	public XListViewFooter(Context context) {
		super(context);
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The margin and height changes below all apply to this inner view, not to the outer
		// layout or moreView.
		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mHintView = (TextView) moreView
				.findViewById(R.id.xlistview_footer_hint_textview);
	}

	/**
	 * 加载更多view的状态
	 * 
	 * @param state
	 */
	public void setState(int state) {
		// Setting the current state again changes nothing.
		if (state == mState)
			return;
		switch (state) {
		case STATE_READY:
			mHintView.setText(R.string.xlistview_footer_hint_ready);
			break;
		case STATE_LOADING:
			mHintView.setText("正在加载...");
			break;
		// Any value other than READY or LOADING is stored as NORMAL, so mState only ever holds the
		// three constants. For example, setState(7) while READY shows the normal hint and stores
		// 0.
		default:
			state = STATE_NORMAL;
			mHintView.setText(R.string.xlistview_footer_hint_normal);
			break;
		}
		mState = state;
	}

	/**
	 * 设置上拉的距离（内容的下边距）
	 * 
	 * @param height
	 */
	public void setBottomMargin(int height) {
		// A negative pull, for instance from an overshoot, is clamped to no margin.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView
				.getLayoutParams();
		lp.bottomMargin = height;
		// The params are assigned back to request a new layout; editing the field alone would not
		// trigger one.
		mContentView.setLayoutParams(lp);
	}

	/**
	 * The margin last set, so unlike a laid-out height it does not wait for a layout pass.
	 * 
	 * @return
	 */
	public int getBottomMargin() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView
				.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * 隐藏：内容高度为0
	 */
	public void hide() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView
				.getLayoutParams();
		// A zero height collapses the footer but leaves it attached, so the list's footer count
		// does not change.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}

	/**
	 * 显示
	 */
	public void show() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView
				.getLayoutParams();
		// WRAP_CONTENT returns the height to the content's own size; the margin set by
		// setBottomMargin stays as it was.
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}

}
