/*
 * Turns a vertical drag into either a growing header, when the list is at its top, or a rising
 * footer margin, when it is at its bottom, each moving at 1/OFFSET_RADIO of the finger. On lift,
 * the distance pulled decides between startRefresh, startLoadMore or folding back. mPullRefreshing
 * and mPullLoading block repeat callbacks until stopRefresh or stopLoadMore. stopRefresh posts
 * mFoldHeader so the finish state shows before the header folds, and a new touch or a new refresh
 * cancels that post.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.ralvolix.kyl.utils.Utils;

/**
 * ListView with a pull-to-refresh header (XListViewHeader) and a load-more footer
 * (XListViewFooter). Item positions count the header (adapter position = position - 1).
 * Pulling the header past 60dp calls onRefresh, until stopRefresh(); pulling the footer past 50dp,
 * a tap on it or startLoadMore() calls onLoadMore, until stopLoadMore().
 */
public class MoreListView extends ListView {

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * The finger moves this many px for each px the header or footer grows.
	 */
	private final static float OFFSET_RADIO = 1.8f;
	/**
	 * How long the header shows "更新完成" after stopRefresh before it folds away, in ms.
	 */
	private final static int FINISH_SHOW_TIME = 500;

	/**
	 * -1 means no Y has been recorded; it is set again on up or cancel. onTouchEvent then takes
	 * the first event's Y, so the first delta is zero.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	/**
	 * How far the header is pulled open, in px. It is kept here rather than read back from the
	 * header, whose getVisiableHeight lags until the next layout pass.
	 */
	private float mHeaderPull = 0;
	/**
	 * Pulled past this (the header's full height, 60dp) a release refreshes.
	 */
	private int mRefreshHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	public XListViewFooter mFooterView;
	/**
	 * Pulled up past this (50dp) a release loads more.
	 */
	private int mLoadMoreDelta;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	/**
	 * 头部和底部都加在列表上，但都不是可点击的条目
	 */
	public MoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshHeight = Utils.dip2px(context, 60);
		mLoadMoreDelta = Utils.dip2px(context, 50);

		mHeaderView = new XListViewHeader(context);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);
		addFooterView(mFooterView, null, false);
		// Load-more starts disabled, so the footer stays folded until setPullLoadEnable(true).
		mFooterView.hide();
	}

	/**
	 * 是否允许下拉刷新
	 * 
	 * @param enable
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	/**
	 * 是否允许加载更多
	 * 
	 * @param enable
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Turning load-more back on clears a leftover loading flag so the footer can load
			// again.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 开始刷新：头部显示正在刷新，并回调onRefresh
	 */
	protected void startRefresh() {
		// Cancels the fold posted by an earlier stopRefresh so it does not run while this refresh
		// is shown.
		removeCallbacks(mFoldHeader);
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		// The header stays open at its full height while refreshing.
		mHeaderPull = mRefreshHeight;
		mHeaderView.setVisiableHeight(mRefreshHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	/**
	 * 停止刷新：头部显示更新完成，稍后收起
	 */
	public void stopRefresh() {
		// Acts only while refreshing, so extra calls do nothing.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_FINISH);
			removeCallbacks(mFoldHeader);
			postDelayed(mFoldHeader, FINISH_SHOW_TIME);
		}
	}

	private Runnable mFoldHeader = new Runnable() {
		@Override
		public void run() {
			resetHeaderHeight();
		}
	};

	/**
	 * 加载更多：底部显示正在加载，并回调onLoadMore。不允许加载或正在加载时不做任何事
	 */
	public void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading)
			return;
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	/**
	 * 停止加载更多
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	private void updateHeaderHeight(float delta) {
		// Pulling the finger 90 px down adds 50 px (90 / 1.8). Pushing back up can shrink the
		// header no further than 0.
		mHeaderPull += delta;
		if (mHeaderPull < 0)
			mHeaderPull = 0;
		mHeaderView.setVisiableHeight((int) mHeaderPull);
		// While refreshing, the header keeps its refreshing state whatever the pull.
		if (!mPullRefreshing) {
			if (mHeaderPull > mRefreshHeight) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// Keeps the list at its top while the header grows.
		setSelection(0);
	}

	/**
	 * Folds the header away, or back to its full height while a refresh runs.
	 */
	private void resetHeaderHeight() {
		removeCallbacks(mFoldHeader);
		if (mPullRefreshing) {
			mHeaderPull = mRefreshHeight;
		} else {
			mHeaderPull = 0;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
		}
		mHeaderView.setVisiableHeight((int) mHeaderPull);
	}

	private void updateFooterHeight(float delta) {
		// A finger moving 90 px up gives delta 50, which is added to the current bottom margin.
		int height = mFooterView.getBottomMargin() + (int) delta;
		mFooterView.setBottomMargin(height);
		if (!mPullLoading) {
			if (height > mLoadMoreDelta) {
				mFooterView.setState(XListViewFooter.STATE_READY);
			} else {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
	}

	private void resetFooterHeight() {
		mFooterView.setBottomMargin(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Taken here, because a row that takes the down event keeps it from onTouchEvent.
			mLastY = ev.getRawY();
			// A header still showing "更新完成" folds at once when a new gesture starts.
			if (!mPullRefreshing && mHeaderPull > 0) {
				resetHeaderHeight();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header is checked first, so at the top a pull goes to the header. Position 0 is
			// the header row itself. While refreshing, the header does not follow the finger.
			if (mEnablePullRefresh && !mPullRefreshing
					&& getFirstVisiblePosition() == 0
					&& (mHeaderPull > 0 || deltaY > 0)) {
				// At the top and pulled down (or the header already open): the header follows.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && !mPullLoading
					&& getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// At the bottom and pulled up: the footer rises.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// ACTION_UP or ACTION_CANCEL
			mLastY = -1;
			// Releasing past mRefreshHeight refreshes; anything less folds. For example, at 2x
			// density the threshold is 120 px: a pull of 130 refreshes and a pull of 100 folds.
			if (mHeaderPull > 0 && !mPullRefreshing) {
				if (mEnablePullRefresh && mHeaderPull > mRefreshHeight) {
					startRefresh();
				} else {
					resetHeaderHeight();
				}
			}
			if (mFooterView.getBottomMargin() > 0) {
				if (mEnablePullLoad
						&& mFooterView.getBottomMargin() > mLoadMoreDelta) {
					// The margin is reset before loading starts, so the footer drops back while it
					// shows the loading state.
					resetFooterHeight();
					startLoadMore();
				} else {
					resetFooterHeight();
				}
			}
			break;
		}
		// Every event still reaches ListView, so scrolling and clicks keep working during a pull.
		return super.onTouchEvent(ev);
	}
}
