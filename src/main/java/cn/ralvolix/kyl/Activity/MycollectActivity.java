/*
 * Shows the signed-in user's saved items from a local table in a swipe-to-delete list, reading 20
 * rows at a time ordered by createTime. onResume clears the list, re-counts the user's rows and
 * loads the first page. Scrolling to the bottom or the list's load-more callback appends further
 * pages through addData, and getNext lets a caller step past the last opened item, loading a page
 * when needed. Whenever fewer than 20 rows remain beyond those held, a "mycollect" service request
 * is started, and a "mycollect" broadcast makes the receiver re-read count. List changes reach the
 * adapter as handler message 1.
 */
package cn.ralvolix.kyl.Activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.adapter.MyCollectAdapter;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.services.AServices;
import cn.ralvolix.kyl.utils.Utils;

import cn.ralvolix.kyl.view.SwipeMenu;
import cn.ralvolix.kyl.view.SwipeMenuCreator;
import cn.ralvolix.kyl.view.SwipeMenuItem;
import cn.ralvolix.kyl.view.XListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MycollectActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	@ViewInject(R.id.back_text) private TextView back_text;
	@ViewInject(R.id.collect_List) private XListView collect_List;
	private List<DbCollectData> list = new ArrayList<DbCollectData>();
	private MyCollectAdapter collectAdapter;
	/**
	 * pageszize is the number of pages already appended; the next page starts after the rows held,
	 * which a delete lowers. mPosition is the index of the item last opened and is advanced by getNext.
	 */
	private int pageszize = 0, mPosition;
	/**
	 * Total rows for this user in the local table. It is re-read in onResume and whenever a
	 * "mycollect" broadcast arrives, and lowered when a row is deleted.
	 */
	private long count;
	private DbUtils db = MyApplication.getDbUtilsInstance();
	private Receiver receiver;
	/**
	 * Built during construction, so messages run on the activity's thread. Message 1 points the
	 * adapter at the shared list and redraws, then asks the service for more rows when count is
	 * below list.size() + 20. For example, count 30 with 15 rows held gives 30 < 35, so the
	 * service starts.
	 */
	Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				collectAdapter.list = list;
				collectAdapter.notifyDataSetChanged();
				if (count < list.size() + 20) {
					startservices();
				}
				break;
			default:
				break;
			}
		};
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollect);
		ViewUtils.inject(this);
		// Only the load-more footer is enabled, and onRefresh is empty, so pull-to-refresh stays
		// off.
		collect_List.setPullRefreshEnable(false);
		collect_List.setPullLoadEnable(true);
		collect_List.setXListViewListener(this);
		collect_List.setOnItemClickListener(this);
		collectAdapter = new MyCollectAdapter(this,list);
		collect_List.setAdapter(collectAdapter);
		// The receiver is registered here and unregistered in onDestroy, so it stays registered
		// for the activity's whole life, not just while it is resumed.
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("mycollect");
		registerReceiver(receiver, intentFilter);
		// 创建菜单
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// Gives each row a single swipe action, a 90dp red item with the delete icon. Because
			// it is the only item, it has index 0, which the menu listener treats as delete.
			@SuppressLint("ResourceAsColor")
			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(R.color.red);
				// set item width
				openItem
						.setWidth(Utils.dip2px(MycollectActivity.this, 90));
				// set item title
				openItem.setTitleSize(18);
				openItem.setTitleColor(R.color.red);
				openItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		collect_List.setMenuCreator(creator);
		// The row leaves the in-memory list and count drops before the database is touched, so the
		// two stay in step even if db.delete throws. The redraw and Utils.doDelCollect run only
		// after db.delete succeeds, and every exception is swallowed.
		collect_List.setOnMenuItemClickListener(new XListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				DbCollectData item = list.get(position);
				switch (index) {
				case 0:
					list.remove(position);
					count--;
					try {
						db.delete(item);
						hander.sendEmptyMessage(1);
						Utils.doDelCollect(item.getContentId(), MycollectActivity.this,null);
					} catch (DbException e) {
					} catch (Exception e) {
					}
					break;
				}
			}
		});
		collect_List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page is read only when scrolling has stopped, list.size() differs from count
				// and the last adapter position is visible.
				if (scrollState == SCROLL_STATE_IDLE
						& count != list.size()) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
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
	@OnClick( { 
		R.id.back_text
	}) 
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			finish();
			break;
		}
	}
	/**
	 * Appends the next page, read after the rows held, while they are fewer than count. For
	 * example, with count 45 and 40 rows held it reads offset 40, gets 5 rows and sets pageszize to 3.
	 * The next call loads nothing because 45 is not below 45.
	 */
	private void addData() throws DbException {
		if (list.size() < count) {
			List<DbCollectData> lists = db.findAll(Selector
					.from(DbCollectData.class)
					.where("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid"))
					.orderBy("createTime", true).limit(20)
					.offset(list.size()));
			list.addAll(lists);
			pageszize++;
			hander.sendEmptyMessage(1);
		}
		// This check runs even when no page was read. With count 45 and 45 rows held, 45 < 65
		// still starts the service.
		if (count < list.size()+20) {
			startservices();
		}
	}
	/**
	 * Makes the item after the one last opened current and returns it. If that index lies past the
	 * rows held but count shows more exist, one page is loaded first. Null means no further item
	 * or a failed read. For example, with 40 rows held and mPosition 39, mPosition becomes 40,
	 * addData reads offset 40, and list.get(40) is returned.
	 */
	public DbCollectData getNext(){
		mPosition++;
		if(list.size()>mPosition){
			return list.get(mPosition);
		}else {
			if(count>list.size()){
				try {
					addData();
					return list.get(mPosition);
				} catch (DbException e) {
					return null;
				}
			}else{
				return null;
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mPosition records the tapped index so getNext can continue from it. Content type 2 opens
		// CommentDZActivity with only the content id. Every other type passes the whole item to
		// ContentActivity, tagged with from 3.
		mPosition = position;
		DbCollectData obj = list.get(mPosition);
		if (obj.getContentType()!= 2) {
			Intent i = new Intent(this, ContentActivity.class);
			Bundle argument = new Bundle();
			argument.putInt("from", 3);
			argument.putSerializable("Content", obj);
			i.putExtra("Bundle", argument);
			startActivity(i);
		} else {
			Intent i = new Intent(this, CommentDZActivity.class);
			Bundle argument = new Bundle();
			argument.putInt("contentid", obj.getContentId());
			i.putExtra("Bundle", argument);
			startActivity(i);
		}
	}

	@Override
	public void onRemove(int position) {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// A failed read is dropped and the list keeps what it had.
		try {
			addData();
		} catch (DbException e) {
		}
	}
	/**
	 * The action string matches the filter the receiver registers, "mycollect".
	 */
	private void startservices() {
		Intent i = new Intent(this, AServices.class);
		i.setAction("mycollect");
		startService(i);
	}
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only count is refreshed; rows already held are left as they are, and new rows arrive
			// through the next addData call.
			if (intent.getAction().equals("mycollect")) {
				try {
					count = db.count(Selector.from(
							DbCollectData.class).where("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid")));
				} catch (DbException e) {
				}
			}
			abortBroadcast();

		}
	}
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}
	protected void onResume() {
		super.onResume();
		// Page start and resume are reported to the analytics agent; onPause reports the matching
		// end.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		// Each resume rebuilds the screen from scratch: paging resets, rows are cleared, count is
		// re-read and the first page is loaded. If the count fails, addData is skipped and the
		// list stays empty.
		pageszize = 0;
		try {
			list.clear();
			count = db.count(Selector.from(
					DbCollectData.class).where("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid")));
			addData();
		} catch (DbException e) {
		}
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
