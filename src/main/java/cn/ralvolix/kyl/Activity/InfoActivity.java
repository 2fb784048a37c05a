/*
 * Lists broadcast notices page by page from a local database that is refreshed from the server
 * when the screen opens. getNotification posts the device's kylDsn and user id. The callback saves
 * each returned item whose newsId is not already known, then sends message 2 whether or not the
 * request succeeded. Message 2 counts the stored rows and calls addData, which appends the next 20
 * rows, newest createTime first, and sends message 1 to refresh the adapter. Later pages come from
 * scrolling to the end, and tapping an item opens its page in WebActivity and marks it read.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.adapter.NotificationAdapter;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DbInfomationData;
import cn.ralvolix.kyl.model.DeviceGetNotificationReq;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.MoreListView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends BaseActivity implements MoreListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	@ViewInject(R.id.comment_List)
	private MoreListView info_List;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.text)
	private TextView text;
	/**
	 * Rows shown so far; the adapter shares this list, and it is only ever appended to.
	 */
	private List<DbInfomationData> list = new ArrayList<DbInfomationData>();
	/**
	 * Number of 20-row pages already loaded; the next page starts at offset pageszize * 20.
	 */
	private int pageszize = 0;
	/**
	 * Total stored rows, set by message 2; the scroll listener loads more only while list is
	 * shorter than this.
	 */
	private long count;
	private NotificationAdapter mNotificationAdapter;
	private DbUtils db = MyApplication.getDbUtilsInstance();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_intification);

		ViewUtils.inject(this);
		text.setText("鱼星广播");
		info_List.setPullRefreshEnable(false);
		info_List.setPullLoadEnable(true);
		info_List.setXListViewListener(this);
		info_List.setOnItemClickListener(this);
		info_List.mFooterView.setVisibility(View.GONE);
		mNotificationAdapter = new NotificationAdapter(InfoActivity.this, list);
		info_List.setAdapter(mNotificationAdapter);

		getNotification();

		info_List.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: count is 45 and list holds 40 after two pages. An idle stop on the last
				// row loads rows 40–44, after which list.size() equals count and further scrolls
				// load nothing.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (count != list.size())) {
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						onLoadMore();
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	private void getNotification() {
		BaseRequest<DeviceGetNotificationReq> baseCheckRequest = new BaseRequest<DeviceGetNotificationReq>();
		DeviceGetNotificationReq mDeviceGetNotificationReq = new DeviceGetNotificationReq();
		long id = System.currentTimeMillis();
		baseCheckRequest.setId(id);
		baseCheckRequest.setCaller("android");
		baseCheckRequest.setSign(Utils.getSign(id));
		mDeviceGetNotificationReq.setKylDsn(MyApplication
				.getSharedPreferences("kylDsn"));
		mDeviceGetNotificationReq.setKylUid(MyApplication
				.getSharedPreferenceslong("kylUid"));
		baseCheckRequest.setData(mDeviceGetNotificationReq);
		try {
			MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
					"http://api.app-host.example/api/terminal/news_list",
					Utils.getRequestParams(baseCheckRequest), callBack);
		} catch (Exception e) {
			e.printStackTrace();
			// A send failure still shows what is already stored.
			hander.sendEmptyMessage(2);
		}

	}

	@OnClick({ R.id.back_text })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.back_text:
			finish();
			Utils.OpenApp(this);

			break;

		}

	}

	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			showProgressDialog();

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			if (responseInfo.statusCode != 200) {
				dismissProgressDialog();

			} else {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse mBaseResponse = JSON.parseObject(result,
							BaseResponse.class);
					if (mBaseResponse.getResult()) {
						List<DbInfomationData> l = JSON.parseArray(mBaseResponse.getData(), DbInfomationData.class);
						// Items whose newsId Utils.isHaveNotifi reports as present are skipped
						// rather than saved again.
						if(l!=null&&l.size()>0){
							try{
								for(int i=0;i<l.size();i++){
									DbInfomationData mData = l.get(i);
									if(!Utils.isHaveNotifi(mData.getNewsId())){
									MyApplication.getDbUtilsInstance().saveOrUpdate(mData);
									}
								}
							}catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Sent whether or not the result flag was true, so the list fills from the
				// database either way.
				hander.sendEmptyMessage(2);
				dismissProgressDialog();

			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			dismissProgressDialog();
			hander.sendEmptyMessage(2);
		}

	};

	/**
	 * Created on the UI thread, so both messages run there. Message 1 rebinds list and redraws;
	 * message 2 recounts the rows and loads the next page.
	 */
	Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mNotificationAdapter.list = list;
				mNotificationAdapter.notifyDataSetChanged();
				break;
			case 2:
				try {
					// A DbException is swallowed, leaving count and list unchanged.
					count = db.count(Selector.from(DbInfomationData.class));
					addData();
				} catch (DbException e) {

				}
				break;
			}
		};
	};

	private void addData() throws DbException {
		// Nothing happens once every stored row has been paged in, and the count reaching 0 has
		// the same effect.
		if (pageszize * 20 < count) {
			List<DbInfomationData> lists = db.findAll(Selector.from(
					DbInfomationData.class).orderBy("createTime", true).limit(20)
					.offset(pageszize * 20));
			list.addAll(lists);
			pageszize++;
			hander.sendEmptyMessage(1);
		}

	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view,
			int position, long id) {

		// Click positions are one higher than indexes in list, so position 1 is the first item.
		DbInfomationData obj = list.get(position - 1);
		Intent i = new Intent(InfoActivity.this, WebActivity.class);
		i.putExtra("url", MyConstant.getNotificationUrl(obj.getNewsSn(),
				MyApplication.getSharedPreferences("kylDsn")));
		i.putExtra("state", 2);
		startActivity(i);
		// The item is marked read after WebActivity is started. The message 1 sent from onResume
		// redraws it on return.
		if (!obj.isHasRead()) {
			obj.setHasRead(true);
			try {
				MyApplication.getDbUtilsInstance().saveOrUpdate(obj);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		try {
			addData();
		} catch (DbException e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.OpenApp(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every return to the screen, which picks up read flags changed in onItemClick.
		hander.sendEmptyMessage(1);
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
