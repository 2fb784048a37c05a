/*
 * Shows a thin popup the full width of the screen below an anchor view that asks for a one to five
 * star rating, then switches to a share prompt or a feedback prompt based on the score. The
 * constructor inflates the layout, gives one click listener to the button and the five star views,
 * and posts message 1 when a rating is already stored under "isdf", so the prompt for that rating
 * shows in place of the first panel. Star clicks set daf, and message 0 later saves it and moves
 * state to 2 or 3. In those states the button opens FeedbackActivity or SharePopupWindow. cancle
 * closes the window through a second handler and records "isscore".
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.Activity.FeedbackActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.utils.Utils;

/***
 * 显示评分窗口
 * 
 * 
 */
public class ScorePopupWindow {
	/**
	 * Created once by getSInstance and then reused, so the context from the first call is the one
	 * every later call works with.
	 */
	private static ScorePopupWindow mScorePopupWindow = null;

	/**
	 * 传入context实例化该单例
	 * 
	 * @param context
	 * @return
	 */
	public static ScorePopupWindow getSInstance(Context context) {
		if (mScorePopupWindow == null) {
			mScorePopupWindow = new ScorePopupWindow(context);
		}
		return mScorePopupWindow;
	}

	private Context mContext;
	private PopupWindow mPopupWindow;
	private View mView;

	/**
	 * 构造，设置相关的设置
	 * 
	 * @param context
	 */
	public ScorePopupWindow(Context context) {
		// The window takes the full screen width in pixels and a fixed height of 40 dp.
		int w = Utils.getMetrics(context).widthPixels;
		mContext = context;

		mView = View.inflate(context, R.layout.view_score, null);

		first = (RelativeLayout) mView.findViewById(R.id.first);
		second = (LinearLayout) mView.findViewById(R.id.second);

		f_img = (ImageView) mView.findViewById(R.id.f_img);
		f_txt = (TextView) mView.findViewById(R.id.f_txt);
		f_btn = (Button) mView.findViewById(R.id.f_btn);

		s_img1 = (TextView) mView.findViewById(R.id.s_img1);
		s_img2 = (TextView) mView.findViewById(R.id.s_img2);
		s_img3 = (TextView) mView.findViewById(R.id.s_img3);
		s_img4 = (TextView) mView.findViewById(R.id.s_img4);
		s_img5 = (TextView) mView.findViewById(R.id.s_img5);

		f_btn.setOnClickListener(click);
		s_img1.setOnClickListener(click);
		s_img2.setOnClickListener(click);
		s_img3.setOnClickListener(click);
		s_img4.setOnClickListener(click);
		s_img5.setOnClickListener(click);

		// At start only the first panel is visible; the star row appears when the button is
		// pressed in state 1.
		second.setVisibility(View.INVISIBLE);

		mPopupWindow = new PopupWindow(mView, w,
				Utils.dip2px(context, 40));
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		// Not focusable, so touches outside the popup reach the screen beneath it and do not close
		// it.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setBackgroundDrawable(null);

		// A stored nonzero rating skips the stars: message 1 rebuilds the matching prompt without
		// saving again.
		daf = MyApplication.getSharedPreferencesInt("isdf");
		if (daf != 0) {
			myHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Anchor from the latest Show call, reused as the anchor for the share window in state 3.
	 */
	private View showV;

	/**
	 * 显示评分窗口
	 * 
	 * @param v
	 */
	public void Show(View v) {
		showV = v;
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAsDropDown(v, 0, 0);
		}
	}

	public void cancle() {
		hander.sendEmptyMessage(1);
	}

	private RelativeLayout first;
	private LinearLayout second;

	private ImageView f_img;
	private TextView f_txt;
	private Button f_btn;

	private TextView s_img1;
	private TextView s_img2;
	private TextView s_img3;
	private TextView s_img4;
	private TextView s_img5;

	private int state = 1;// 1为默认。。2为发现问题。。3为正常
	/**
	 * Chosen rating, 0 when none is stored; 4 or more counts as a good rating.
	 */
	private int daf = 0;

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.f_btn:
				switch (state) {
				case 1:
					first.setVisibility(View.INVISIBLE);
					second.setVisibility(View.VISIBLE);
					break;

				case 2:
					Intent intent = new Intent();
					intent.setClass(mContext, FeedbackActivity.class);
					intent.putExtra("state", 1);
					mContext.startActivity(intent);
					break;

				case 3:
					// Screen height minus 50 dp is passed as the height that SharePopupWindow.Show
					// uses to work out its vertical offset.
					SharePopupWindow.getSInstance(mContext).Show(
							showV,
							Utils.getMetrics(mContext).heightPixels
									- Utils.dip2px(mContext, 50), "快渔乐",
							"哇！发现了一个好有趣的App！快来试试看！",
							"http://www.fishapp.example", null, null);
					break;
				default:
					break;
				}

				break;

			// The cases fall through on purpose, so a star click selects that star and every lower
			// one. With no star selected before, clicking s_img3 sets daf 3. At s_img2 and s_img1
			// the star above is now selected, so daf stays 3, and stars 3, 2 and 1 end selected.
			case R.id.s_img5:
				daf = 5;
				s_img5.setSelected(true);
			case R.id.s_img4:
				if (s_img5.isSelected()) {

				} else {
					daf = 4;
				}
				s_img4.setSelected(true);
			case R.id.s_img3:
				if (s_img4.isSelected()) {

				} else {
					daf = 3;
				}
				s_img3.setSelected(true);
			case R.id.s_img2:
				if (s_img3.isSelected()) {

				} else {
					daf = 2;
				}
				s_img2.setSelected(true);
			case R.id.s_img1:
				if (s_img2.isSelected()) {

				} else {
					daf = 1;
				}
				s_img1.setSelected(true);
				// Message 0 means a new rating, so it is saved to "isdf". It comes 1500 ms later, so
				// the chosen stars show meanwhile.
				myHandler.sendEmptyMessageDelayed(0, 1500);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Message 1 rebuilds the prompt from daf, and message 0 does the same and also saves daf.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Falls through into case 1.
			case 0:
				second.invalidate();
			case 1:
				first.setVisibility(View.VISIBLE);
				second.setVisibility(View.INVISIBLE);

				// For example, daf 4 or 5 gives state 3 and the share prompt, while daf 1 to 3
				// gives state 2 and the feedback prompt.
				if (daf >= 4) {
					state = 3;

					f_btn.setText("分享");
					f_txt.setText("嗨心！把我分享给你的朋友吧么么哒~");
					f_img.setImageResource(R.drawable.happy);
				} else {
					state = 2;

					f_btn.setText("反馈");
					f_txt.setText("亲，我哪里做的不好？告诉我吧！");
					f_img.setImageResource(R.drawable.sad);
				}
				// 只有新评分时才保存
				if (msg.what == 0) {
					MyApplication.setKey("isdf", daf);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles only message 1, which closes the window.
	 */
	Handler hander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mPopupWindow.isShowing()) {
					try {
						mPopupWindow.dismiss();
					} catch (Exception e) {
						Log.e("mPopupWindow.dismiss();", String.valueOf(e.getMessage()));
					}
					// Written only when the window was showing, even if dismiss threw and was
					// logged.
					MyApplication.setKey("isscore", "true");
				}
				break;

			default:
				break;
			}
		}
	};

}
