/*
 * Shows one category's items in a paged, pull-to-refresh MoreListView, fetches pages from the
 * content list endpoint, and opens ContentActivity for a tapped item. The color, name and content
 * type JSON string come from a DeviceCategoryResp, travel through the arguments and are read back
 * in onAttach. The response callback appends each parsed page to cartgroylists and posts to
 * hander, which updates the adapter once after the first load or a refresh and ends a pending
 * refresh. currentConrentIndex links onItemClick, GetNextContent and onResume: a tap sets it,
 * GetNextContent steps it forward and asks for more pages near the end, and onResume widens the
 * adapter's size to reach it.
 */
package cn.ralvolix.kyl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.adapter.CategroyContentAdapter;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.ContentType;
import cn.ralvolix.kyl.model.DeviceCategoryContentReq;
import cn.ralvolix.kyl.model.DeviceCategoryContentResp;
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

public class CategoryFragment extends Fragment implements MoreListView.IXListViewListener, AdapterView.OnItemClickListener {
	public static final String TAG = CategoryFragment.class.getName();

	private Context mContext;
	private View rootView;
	@ViewInject(R.id.cartgroy_List)
	private MoreListView cartgroyList;

	/**
	 * Filled only by the response callback and cleared only when a refreshed page arrives;
	 * onItemClick and GetNextContent index into it.
	 */
	private List<DeviceCategoryContentResp> cartgroylists = new ArrayList<DeviceCategoryContentResp>();
	private CategroyContentAdapter cartgroyContentAdapter;
	/**
	 * Page number sent with each request; onRefresh sets it to 1, while onLoadMore and
	 * GetNextContent increase it before fetching.
	 */
	private int CurrentPage = 1;
	private int mColor;
	/**
	 * Lets hander notify the adapter only for the first page after creation or a refresh; later
	 * pages show when onLoadMore or onResume raises size and notifies.
	 */
	private boolean isFirst = true;

	private boolean isRefresh = false;
	public String categoryName;
	/**
	 * Kept as a JSON string and parsed into a ContentType only when an item is opened.
	 */
	public String contentType;
	/**
	 * Index into cartgroylists of the item last opened or last returned by GetNextContent.
	 */
	private int currentConrentIndex;

	private RequestCallBack<String> callBack = new RequestCallBack<String>() {
		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					// Parsing is wrapped so that a body which is not the expected JSON still ends
					// a pending refresh instead of throwing out of the callback.
					try {
						BaseResponse dbresp = JSON.parseObject(result, BaseResponse.class);
						if (dbresp.getResult()) {
							List<DeviceCategoryContentResp> lists = JSON.parseArray(dbresp.getData(),
									DeviceCategoryContentResp.class);
							if (lists != null && lists.size() > 0) {
								// Example on refresh: with 30 items held and a page of 10
								// returned, the list is cleared, size goes back to 10 and only the
								// 10 new items remain.
								if (isRefresh) {
									isFirst=true;
									cartgroylists.clear();
									cartgroyContentAdapter.size = 10;
								}
								cartgroylists.addAll(lists);
								hander.sendEmptyMessage(1);
							}
						}
					} catch (Exception ex) {
						hander.sendEmptyMessage(4);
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
	 * message also ends a pending refresh, after the adapter update for message 1.
	 */
	Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				if (isFirst) {
					isFirst=false;
					cartgroyContentAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
			if(isRefresh){
				isRefresh = false;
				cartgroyList.stopRefresh();
			}
		}
	};

	public CategoryFragment() {
	}

	public CategoryFragment(DeviceCategoryResp _content) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot read, so
		// construction fails for such a category color.
		mColor = Color.parseColor(_content.getColor());
		categoryName = _content.getName();
		contentType=_content.getContentType();
		// Kept as arguments too, which a fragment the system makes again gets back.
		Bundle args = new Bundle();
		args.putInt("color", mColor);
		args.putString("categoryName", categoryName);
		args.putString("contentType", contentType);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		Bundle args = getArguments();
		mColor = args.getInt("color");
		categoryName = args.getString("categoryName");
		contentType = args.getString("contentType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_cartgroy, container, false);
		}
		ViewUtils.inject(this, rootView);

		cartgroyContentAdapter = new CategroyContentAdapter(mContext, cartgroylists, mColor);

		cartgroyList.setAdapter(cartgroyContentAdapter);
		cartgroyList.setPullRefreshEnable(true);
		cartgroyList.setPullLoadEnable(true);
		cartgroyList.setXListViewListener(this);
		cartgroyList.setOnItemClickListener(this);
		cartgroyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checked on every scroll state change, so reaching the last row starts a load
				// even without pulling the footer.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					cartgroyList.startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// A view made again (the pager brings the page back) keeps the items already fetched.
		if (cartgroylists.isEmpty()) {
			try {
				getCartgroyContent();
			} catch (Exception e) {
			}
		}
	

		// A View can have only one parent; detaching the kept view lets the container add it again
		// without an IllegalStateException.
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

	/**
	 * Advances the shared index from onItemClick and returns null once it passes the last item.
	 * Example with 20 items: index 19 becomes 20, 20 < 20 is false, so null is returned.
	 */
	public DeviceCategoryContentResp GetNextContent() {
		DeviceCategoryContentResp content = null;
		currentConrentIndex++;
		if (currentConrentIndex < cartgroylists.size()) {
			content = cartgroylists.get(currentConrentIndex);
		}
		// Example with 20 items: index 11 gives 11 > 10, so the next page is requested once fewer
		// than ten items remain from this index on; index 10 gives 10 > 10, false.
		if (currentConrentIndex > cartgroylists.size() - 10) {
			CurrentPage++;
			try {
				getCartgroyContent();
			} catch (Exception e) {
			}
		}
		return content;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of list indexes here, so a tap at position 3 opens item 2
		// and records index 2 for GetNextContent.
		currentConrentIndex = position - 1;
		DeviceCategoryContentResp catcontent = cartgroylists.get(currentConrentIndex);

		Intent i = new Intent(mContext, ContentActivity.class);
		// Everything is packed into one Bundle stored under the "Bundle" extra; the content type
		// string is parsed into a ContentType at tap time.
		Bundle argument = new Bundle();
		argument.putInt("from", 2);
		argument.putSerializable("Content", catcontent);
		argument.putSerializable("Conttype", JSON.parseObject(contentType, ContentType.class));
		argument.putString("Conttypename", categoryName);
		argument.putInt("color", mColor);
		i.putExtra("Bundle", argument);
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		CurrentPage = 1;
		isRefresh=true;
		try {
			getCartgroyContent();
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoadMore() {
		// Example with size 20 and 40 items: 20 < 40, so size becomes 25. Then 35 > 40 is false,
		// so nothing is fetched. With 30 items, the next page is requested.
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
	
	@Override
	public void onPause() {
		super.onPause(); 
		MobclickAgent.onPageEnd("MainScreen");
	}
	@Override
	public void onResume() {
		super.onResume(); 
		MobclickAgent.onPageStart("MainScreen"); 
		
		// Example: with size 10 and index 14, size becomes 15, so the row at index 14 falls within
		// the adapter's size when this screen shows again.
		if (cartgroyContentAdapter.size < currentConrentIndex + 1) {
			cartgroyContentAdapter.size =currentConrentIndex+1;
			cartgroyContentAdapter.notifyDataSetChanged();
		}
	}
}
