/*
 * Loads and shows one item's comics in a ViewPager. onCreateView reads ids, mainid and isoff from
 * the arguments and calls getCartoons, which either reads stored rows from the local database or
 * posts the ids to the server. Both paths end in showCartoons, which rebuilds the shared views
 * list, refreshes the adapter and reports "page 1 of n" to ContentActivity. Context menus keep
 * state in shared fields: onCreateContextMenu records openMenu and the tapped object, and
 * onContextItemSelected reads them back. Comment input goes out with request code 4 and comes back
 * to the view on screen.
 */
package cn.ralvolix.kyl.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.InputCommentActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.DeviceContentDetailReq;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.CartoonView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * Comics: one CartoonView per comic of the item's comma-separated ids (snap_detail), or of the rows
 * stored for the snap when it is read offline, turned by a pager. The views call back here for the
 * report menu, the comment menu and the comment input.
 */
public class CartoonFragment extends Fragment {
	public static final String TAG = CartoonFragment.class.getName();

	/**
	 * Set in onAttach; showPage casts it to ContentActivity, so this fragment only works inside
	 * that activity.
	 */
	private Activity mContext;
	/**
	 * Kept across onCreateView calls so the same inflated layout is reused; each CartoonView also
	 * receives it.
	 */
	private View rootView;
	@ViewInject(R.id.mViewPager)
	private ViewPager mViewPager;

	private String ids;
	/**
	 * Used only offline, as the snapid to look up stored comics.
	 */
	private int mainid;
	/**
	 * Chooses between database and network in getCartoons and is passed on to every CartoonView.
	 */
	private boolean isoff;

	/**
	 * The adapter's data: pager position i shows views.get(i), so the list and the adapter must
	 * change together.
	 */
	private List<CartoonView> views = new ArrayList<CartoonView>();
	private CartoonPagerAdapter mAdapter;

	/** 1 the item's report button, 2 a comment's text. */
	private int openMenu = 1;
	/**
	 * Only one of these two is current, as chosen by openMenu in onCreateContextMenu.
	 */
	private DeviceContentDetailResp onclickContent;
	private CommentData onclickCommentData;

	/**
	 * The report button of a CartoonView opens the menu for the comic it is tagged with.
	 */
	public View.OnClickListener jbClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the view's context menu; this reaches onCreateContextMenu here when the
			// fragment is registered as that view's menu listener.
			v.showContextMenu();
		}
	};

	/**
	 * A long press on a comment's text goes on to the context menu.
	 */
	public View.OnLongClickListener commentClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// Only an HTTP 200 reply with a body is parsed; any other status shows nothing.
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					// A body that is not JSON shows nothing, as a false result does.
					try {
						BaseResponse dbresp = JSON.parseObject(result, BaseResponse.class);
						// data is itself JSON text, so a second parse turns it into the list of
						// comics.
						if (dbresp.getResult()) {
							List<DeviceContentDetailResp> list = JSON.parseArray(dbresp.getData(),
									DeviceContentDetailResp.class);
							if (list != null) {
								// An empty list still goes through and clears the pager.
								showCartoons(list);
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};

	/**
	 * The values go into the arguments Bundle, so a fragment that the system recreates finds them
	 * again in onCreateView.
	 */
	public static CartoonFragment newInstance(String _ids, int _mainid, boolean _isoff) {
		CartoonFragment mhFragment = new CartoonFragment();
		Bundle args = new Bundle();
		args.putString("ids", _ids);
		args.putInt("mainid", _mainid);
		args.putBoolean("isoff", _isoff);
		mhFragment.setArguments(args);
		return mhFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_mh, container, false);
		}
		// Fills mViewPager from rootView through @ViewInject; this has to happen before setAdapter
		// below.
		ViewUtils.inject(this, rootView);
		Bundle args = getArguments();
		ids = args.getString("ids");
		mainid = args.getInt("mainid");
		isoff = args.getBoolean("isoff");
		mAdapter = new CartoonPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		// Keeps the page counter in step when the user swipes.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// Runs each time the view is created, so a recreated view loads its comics again.
		getCartoons();
		return rootView;
	}

	/**
	 * Shows another item in the same pager. Requires onCreateView to have run.
	 */
	public void setContent(String _ids, int _mainid, boolean _isoff) {
		ids = _ids;
		mainid = _mainid;
		isoff = _isoff;
		// The arguments are updated too, so a later onCreateView loads this item and not the first
		// one.
		Bundle args = getArguments();
		args.putString("ids", ids);
		args.putInt("mainid", mainid);
		args.putBoolean("isoff", isoff);
		// Clears the old comics at once while the new ones load.
		showCartoons(new ArrayList<DeviceContentDetailResp>());
		getCartoons();
	}

	/**
	 * Offline the comics stored for the snap (snapid) are shown; otherwise snap_detail is asked for
	 * the ids, their number being the count of comma-separated parts.
	 */
	private void getCartoons() {
		if (isoff) {
			try {
				List<DeviceContentDetailResp> list = MyApplication.getDbUtilsInstance().findAll(
						DeviceContentDetailResp.class, WhereBuilder.b("snapid", "=", mainid));
				// With no stored rows the pager keeps what it shows, which after setContent is
				// empty.
				if (list != null && list.size() > 0) {
					showCartoons(list);
				}
			} catch (DbException e) {
			}
		} else if (ids != null) {
			DeviceContentDetailReq creq = new DeviceContentDetailReq();
			creq.setIds(ids);
			// Example: "12,15,31" gives size 3. Java's split drops trailing empty parts, so
			// "12,15," gives 2.
			creq.setSize(ids.split(",").length);
			// The reply arrives later in callBack, by which time the fragment may have left its
			// activity.
			MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
					"http://api.funapp.example/api/content/snap_detail",
					Utils.getRequestParams(creq), callBack);
		}
	}

	private void showCartoons(List<DeviceContentDetailResp> list) {
		// Drops a reply that arrives after the fragment has left its activity.
		if (!isAdded()) {
			return;
		}
		// Old CartoonView objects leave the list here, so getItemPosition reports them as gone and
		// the pager removes them.
		views.clear();
		for (DeviceContentDetailResp content : list) {
			views.add(new CartoonView(mContext, content, rootView, this, isoff));
		}
		mAdapter.notifyDataSetChanged();
		// Called directly after the jump because ViewPager fires onPageSelected only when the
		// current item changes, and it may already be 0.
		mViewPager.setCurrentItem(0, false);
		showPage(0);
	}

	private void showPage(int position) {
		((ContentActivity) mContext).setCartoonPage(position + 1, views.size());
	}

	/** The CartoonView on screen, or null while none is loaded. */
	private CartoonView getCurrentView() {
		int position = mViewPager.getCurrentItem();
		// The bounds check covers an empty list and a current item left past the end after the
		// list shrank.
		if (position >= 0 && position < views.size()) {
			return views.get(position);
		}
		return null;
	}

	/**
	 * Asks InputCommentActivity for a comment; onActivityResult sends it through the shown view.
	 */
	public void openInPut() {
		// Request code 4 must match the check in onActivityResult.
		startActivityForResult(new Intent(mContext, InputCommentActivity.class), 4);
		mContext.overridePendingTransition(R.anim.activity_up_open, R.anim.activity_up);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with an Intent counts as a written comment, and the text comes in the
		// "comment" extra.
		if (requestCode == 4 && resultCode == 1 && data != null) {
			String comString = data.getStringExtra("comment");
			// The comment goes to the view on screen when the input returns, which may differ from
			// the one that opened it.
			CartoonView view = getCurrentView();
			if (view != null) {
				view.sendComment(comString);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The tagged object tells which menu: a comment's text or a comic's report button.
		Object tag = v.getTag();
		if (tag instanceof CommentData) {
			onclickCommentData = (CommentData) tag;
			openMenu = 2;
		} else {
			// Any tag that is not a CommentData must be a DeviceContentDetailResp, or this cast
			// fails.
			onclickContent = (DeviceContentDetailResp) tag;
			openMenu = 1;
		}
		if (openMenu == 2) {
			// Copying is offered only for comments; the report item appears in both menus.
			menu.add(0, 1, 0, "复制文字");
		}
		menu.add(0, 2, 0, "举报内容");
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any exception, such as an unset tapped object, is swallowed, and the menu simply closes.
		try {
			switch (item.getItemId()) {
			case 1:
				if (openMenu == 2) {
					// This is the older android.text.ClipboardManager, hence the deprecation
					// suppression.
					ClipboardManager clip = (ClipboardManager) mContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(onclickCommentData.getContent());
					Toast.makeText(mContext, "复制成功！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (openMenu == 2) {
					// Comments and comics use different report types: "inform_comment" with the
					// comment id, "inform" with the comic id.
					Utils.jubao(mContext, "inform_comment", onclickCommentData.getId());
				} else {
					Utils.jubao(mContext, "inform", onclickContent.getId());
				}
				break;
			}
		} catch (Exception e) {
		}
		// Returning true for every item marks the selection as handled, so the activity does not
		// pass it on to other fragments.
		return true;
	}

	/**
	 * One page per CartoonView, in the order of the list.
	 */
	private class CartoonPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the CartoonView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			CartoonView view = views.get(position);
			// A CartoonView may still be attached from an earlier instantiate; addView would throw
			// if it kept a parent.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached, not dropped from views, so it can be added again when the
			// user pages back.
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Views of an earlier item are dropped when another item is shown.
			int index = views.indexOf(object);
			// After showCartoons a kept view returns its new index, for example 2, while an old
			// view gives -1 and so POSITION_NONE.
			return index >= 0 ? index : POSITION_NONE;
		}
	}
}
