/*
 * Shows one category's items in a paged, pull-to-refresh MoreListView and fetches them page by
 * page from the content list endpoint. The color and category name come from a DeviceCategoryResp,
 * are stored in the arguments and are read back in onAttach. Each request sends the category name
 * with CurrentPage. The response callback parses a BaseResponse, appends the data array to
 * cartgroylists (the list handed to the adapter) and posts to hander, which updates the adapter
 * once after the first load or a refresh and ends a pending refresh. onRefresh restarts at page 1,
 * and onLoadMore raises the adapter's size by five and asks for the next page when fewer than ten
 * items remain beyond it.
 */
package cn.ralvolix.kyl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.adapter.CategroyDzContentAdapter;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceCategoryContentReq;
import cn.ralvolix.kyl.model.DeviceCategoryDZContentResp;
import cn.ralvolix.kyl.model.DeviceCategoryResp;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.MoreListView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CategoryDZFragment extends Fragment  implements MoreListView.IXListViewListener,AdapterView.OnItemClickListener {
	public static final String TAG = CategoryDZFragment.class.getName();

	private Context mContext;
	private View rootView;
	@ViewInject(R.id.cartgroy_List)
	private MoreListView cartgroyList;

	/**
	 * Filled only by the response callback and cleared only when a refreshed page arrives;
	 * onLoadMore compares the adapter's size with its length.
	 */
	private List<DeviceCategoryDZContentResp> cartgroylists = new ArrayList<DeviceCategoryDZContentResp>();
	private CategroyDzContentAdapter cartgroyContentAdapter;
	/**
	 * Page number sent with each request; onRefresh sets it to 1 and onLoadMore increases it
	 * before fetching.
	 */
	private int CurrentPage = 1;
	private int mColor;
	/**
	 * Lets hander notify the adapter only for the first page after creation or a refresh; later
	 * pages become visible when onLoadMore raises size and notifies.
	 */
	private boolean isfrist = true;

	/**
	 * Set by onRefresh so the next non-empty page replaces the list instead of being appended, and
	 * so hander stops the refresh header.
	 */
	private boolean isRefresh = false;
	public String categoryName;

	private RequestCallBack<String> callBack = new RequestCallBack<String>() {
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse dbresp = JSON.parseObject(result,
							BaseResponse.class);
					if (dbresp.getResult()) {
						List<DeviceCategoryDZContentResp> lists = JSON
								.parseArray(dbresp.getData(),
										DeviceCategoryDZContentResp.class);
						if (lists != null && lists.size() > 0) {
							// Example on refresh: with 30 items held and a page of 10 returned,
							// the list is cleared, the adapter's size goes back to 10 and the list
							// then holds only the 10 new items.
							if (isRefresh) {
								isfrist=true;
								cartgroylists.clear();
								cartgroyContentAdapter.size = 10;
							}
							cartgroylists.addAll(lists);
							// Message 1 is followed by message 4 below, and the handler takes them
							// in order, so a refresh gets its adapter update before stopRefresh
							// runs.
							hander.sendEmptyMessage(1);
						}
					}
				}
			}
			// A false result, an empty page or another status ends a pending refresh too.
			hander.sendEmptyMessage(4);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			hander.sendEmptyMessage(4);
		}
	};

	/**
	 * Made without a Looper argument, so it runs on the thread that creates the fragment; every
	 * message, whatever its what, also ends a pending refresh.
	 */
	Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				if (isfrist) {
					isfrist=false;
					cartgroyContentAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
			if (isRefresh) {
				isRefresh = false;
				cartgroyList.stopRefresh();
			}

		}
	};

	public CategoryDZFragment() {
	}

	public CategoryDZFragment(DeviceCategoryResp _content) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
		// category's color must be a form it accepts, such as #RRGGBB.
		mColor = Color.parseColor(_content.getColor());
		categoryName = _content.getName();
		// Kept as arguments too, which a fragment the system makes again gets back.
		Bundle args = new Bundle();
		args.putInt("color", mColor);
		args.putString("categoryName", categoryName);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		Bundle args = getArguments();
		mColor = args.getInt("color");
		categoryName = args.getString("categoryName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_cartgroy,
						container, false);
			}
			ViewUtils.inject(this, rootView);

			cartgroyContentAdapter = new CategroyDzContentAdapter(mContext,
					cartgroylists, mColor);

			cartgroyList.setAdapter(cartgroyContentAdapter);
			cartgroyList.setPullRefreshEnable(true);
			cartgroyList.setPullLoadEnable(true);
			cartgroyList.setXListViewListener(this);
			cartgroyList.setOnItemClickListener(this);
			cartgroyList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Checked on every scroll state change, so reaching the last row starts a load
					// even without pulling the footer.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						cartgroyList.startLoadMore();
					}
				}
			});
			// A view made again (the pager brings the page back) keeps the items already fetched.
			if (cartgroylists.isEmpty()) {
				try {
					getCartgroyContent();
				} catch (Exception e) {
				}
			}
	
	
		// A View can have only one parent; detaching the kept view from its old parent lets the
		// container add it again without an IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@SuppressLint("UseValueOf")
	private void getCartgroyContent() throws Exception {
		DeviceCategoryContentReq creq = new DeviceCategoryContentReq();
		creq.setCategoryName(categoryName);
		creq.setPageNumber(new Integer(CurrentPage));
		MyApplication
		.getHttpUtilsInstance()
		.send(HttpRequest.HttpMethod.POST,
				"http://api.funapp.example/api/content/info_list",
				Utils.getRequestParams(creq), callBack);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onRefresh() {
		CurrentPage = 1;
		isRefresh = true;
		try {
			getCartgroyContent();
		} catch (Exception e) {
		}
	}

	
	@Override
	public void onResume() {
		super.onResume(); 
		// Both lifecycle methods report the same page name to the analytics agent, pairing each
		// start with an end.
		MobclickAgent.onPageStart("MainScreen"); 
	}
	
	@Override
	public void onPause() {
		super.onPause(); 
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public void onLoadMore() {
		// Example with size 20 and 40 items: 20 < 40, so size becomes 25. Then 35 > 40 is false,
		// so nothing is fetched. With 30 items, 35 > 30, so the next page is requested.
		if (cartgroyContentAdapter.size < cartgroylists.size()) {
			cartgroyContentAdapter.size += 5;
			cartgroyContentAdapter.notifyDataSetChanged();
		}
		if (cartgroyContentAdapter.size + 10 > cartgroylists.size()) {
			CurrentPage++;
			try {
				getCartgroyContent();
			} catch (Exception e) { 
			} 
		}
		// The footer is stopped at once; any page requested above arrives later through callBack.
		cartgroyList.stopLoadMore();
	}
}
