/*
 * Header of a pull-to-refresh list: a container whose height follows the pull distance, capped at
 * 60 dp, and a hint text that changes with the refresh state. Both constructors run initView,
 * which adds the inflated layout at zero height with bottom gravity. Callers drive it through
 * setVisiableHeight while pulling and setState as the refresh goes from normal to ready,
 * refreshing and finished.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.utils.Utils;

import com.lidroid.xutils.util.LogUtils;

public class XListViewHeader extends LinearLayout {
	private LinearLayout mContainer;
	private TextView mHintTextView;
	/**
	 * Holds one of the four STATE_ constants and starts at STATE_NORMAL.
	 */
	private int mState = STATE_NORMAL;

	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;

	/**
	 * Length of each rotation, in milliseconds.
	 */
	private final int ROTATE_ANIM_DURATION = 180;

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;
	public final static int STATE_FINISH = 3;
	private Context context;

	public XListViewHeader(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	/**
	 * 初始化界面
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		// 初始情况，设置下拉刷新view高度为0
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);

		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(mContainer, lp);
		// Bottom gravity keeps the content pinned to the bottom, so it is revealed from below as
		// the height grows.
		setGravity(Gravity.BOTTOM);

		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);

		mHintTextView.setText("下拉刷新");

		// Rotates from 0 to -180 degrees around the view's centre, and the reverse animation goes
		// back to 0; fillAfter keeps the final angle.
		mRotateUpAnim = new RotateAnimation(0.0f, -180f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
		mRotateDownAnim.setFillAfter(true);

	}

	/**
	 * 下拉刷新view的状态
	 * 
	 * @param state
	 */
	public void setState(int state) {
		// Setting the current state again does nothing, not even logging.
		if (state == mState)
			return;

		switch (state) {
		case STATE_NORMAL:
			mHintTextView.setText("下拉刷新");
			break;
		case STATE_READY:
			if (mState != STATE_READY) {
				mHintTextView.setText("松开刷新");
			}
			break;
		case STATE_REFRESHING:
			mHintTextView.setText("正在刷新...");
			break;
		case STATE_FINISH:
			mHintTextView.setText("更新完成");
			break;
			
		}

		LogUtils.d(state+",");
		
		mState = state;
	}

	/**
	 * 设置下拉刷新view上端的距离
	 * 
	 * @param height
	 */
	public void setVisiableHeight(int height) {
		// Clamps to the range 0 to 60 dp. For example, if 60 dp is 180 px, a height of 250 gives
		// 180 and -10 gives 0.
		if (height < 0) {
			height = 0;
		}
		int visibleHeight = height > Utils.dip2px(context, 60) ? Utils.dip2px(context, 60) : height;
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = visibleHeight;
		mContainer.setLayoutParams(lp);
	}

	/**
	 * 获取下拉刷新view的高度
	 * 
	 * @return
	 */
	public int getVisiableHeight() {
		// Returns the laid-out height, which catches up with setVisiableHeight only after the next
		// layout pass.
		return mContainer.getHeight();
	}
}
