/*
 * Lists the signed-in user's comments from a local table in a swipe-to-delete list, 20 rows per
 * page ordered by createTime. Count and the first page are read once, in onCreate, and are not
 * reloaded on resume. Later pages come through addData, reached either by scrolling to the bottom
 * or by the load-more callback. When fewer than 20 rows remain beyond those shown, a "mycomment"
 * service request starts, and a "mycomment" broadcast makes the receiver re-read count. List
 * changes reach the adapter as handler message 1.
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
import cn.ralvolix.kyl.adapter.MyCommentAdapter;
import cn.ralvolix.kyl.model.CommentData;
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

public class MycommentActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	@ViewInject(R.id.back_text) private TextView back_text;
	@ViewInject(R.id.comment_List) private XListView comment_List;
	private List<CommentData> list = new ArrayList<CommentData>();
	private MyCommentAdapter commentAdapter;
	private int pageszize = 0,mPosition;
	private long count;
	private DbUtils db = MyApplication.getDbUtilsInstance();
	private Receiver receiver;
	/**
	 * Message 1 only points the adapter at the shared list and redraws; unlike the saved-items
	 * handler, it starts no service request.
	 */
	Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				commentAdapter.list = list;
				commentAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycomment);
		ViewUtils.inject(this);
		comment_List.setPullRefreshEnable(false);
		comment_List.setPullLoadEnable(true);
		comment_List.setXListViewListener(this);
		comment_List.setOnItemClickListener(this);
		commentAdapter = new MyCommentAdapter(this,list);
		comment_List.setAdapter(commentAdapter);
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter("mycomment");
		registerReceiver(receiver, intentFilter);
		// 获得评论列表信息
		try {
			// count must be read before the first addData. While count is 0, pageszize * 20 <
			// count is false, so no page would be read, though the service would still be started
			// because 0 < 0 + 20.
			count = db.count(Selector.from(CommentData.class).where("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid")));
			addData();
		} catch (DbException e) {
		}
		// 创建菜单
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// Each row gets one 90dp red delete item. Being the only item, it has index 0, which
			// is the case the menu listener handles.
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
						.setWidth(Utils.dip2px(MycommentActivity.this, 90));
				// set item title
				openItem.setTitleSize(18);
				openItem.setTitleColor(R.color.red);
				openItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		comment_List.setMenuCreator(creator);
		comment_List.setOnMenuItemClickListener(new XListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The row is removed from the list before the database is touched, and count is
				// not lowered here, unlike the saved-items screen. The redraw and
				// Utils.doDelComment run only if db.delete succeeds, and every exception is
				// swallowed.
				CommentData item = list.get(position);
				switch (index) {
				case 0:
					list.remove(position);
					try {
						db.delete(item);
						hander.sendEmptyMessage(1);
						Utils.doDelComment(item.getId(),MycommentActivity.this);
					} catch (Exception e) {
					}
					break;
				}
			}
		});
		comment_List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page is requested when scrolling stops with the last position visible and
				// list.size() differing from count.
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
	 * Appends the page after the rows held while pageszize * 20 is below count. For example,
	 * count 25 loads 20 rows, then 5, then nothing. The service is then requested whenever fewer
	 * than 20 rows remain beyond those shown.
	 */
	private void addData() throws DbException {
		if (pageszize * 20 < count) {
			List<CommentData> lists = db
					.findAll(Selector
							.from(CommentData.class)
							.where("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid"))
							.orderBy("createTime", true).limit(20)
							.offset(list.size()));
			list.addAll(lists);
			pageszize++;
			hander.sendEmptyMessage(1);
		}
		// Runs even when no page was read. With count 25 and all 25 rows held, 25 < 45 still
		// starts the service.
		if (count < list.size()+20) {
			startservices();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Content type 2 opens CommentDZActivity with the content id. Other types send the comment
		// itself to ContentActivity with from 4, where the saved-items screen sends 3.
		mPosition = position;
		CommentData obj = list.get(mPosition);
		if (obj.getContentType()!= 2) {
			Intent i = new Intent(this, ContentActivity.class);
			Bundle argument = new Bundle();
			argument.putInt("from", 4);
			argument.putSerializable("Content", list.get(mPosition));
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
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// A failed read is dropped, leaving the list unchanged.
		try {
			addData();
		} catch (DbException e) {
		}
	}

	/**
	 * The action string matches the filter the receiver registers, "mycomment".
	 */
	private void startservices() {
		Intent i = new Intent(this, AServices.class);
		i.setAction("mycomment");
		startService(i);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	public void onRemove(int position) {
	}
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only count is re-read; the rows already shown are not reloaded.
			if (intent.getAction().equals("mycomment")) {
				try {
					count = db.count(Selector.from(
							CommentData.class).where("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid")));
				} catch (DbException e) {
				}
			}
			abortBroadcast();
		}
	}
	@Override
	public void onResume() {
		// Resume only reports to the analytics agent. The list is not rebuilt here, so it keeps
		// what onCreate and later pages read.
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

}
