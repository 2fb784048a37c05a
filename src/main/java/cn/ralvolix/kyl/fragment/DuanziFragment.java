/*
 * Shows the detail items for a set of ids in a plain ListView, loaded either from the local
 * database (rows whose snapid equals mainid) or from the snap detail endpoint. The ids, color,
 * mainid and offline flag are static, so newInstance and setContent set them for every instance at
 * once, and onCreateView reads them when it builds the adapter and does the first load. setContent
 * takes new ids and reloads through the same two paths; it needs the adapter and list view that
 * onCreateView sets up. The server path replaces dzlists with the parsed list, hands it to the
 * adapter and scrolls to the top.
 */
package cn.ralvolix.kyl.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.adapter.DzContentAdapter;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceContentDetailReq;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DuanziFragment extends Fragment {
	public static final String TAG = DuanziFragment.class.getName();
	private static int mainid;

	private Context mContext;
	private View rootView;
	@ViewInject(R.id.dz_List)
	private ListView dzList;

	private List<DeviceContentDetailResp> dzlists = new ArrayList<DeviceContentDetailResp>();
	private DzContentAdapter dzContentAdapter;

	/**
	 * Static, so a later newInstance or setContent call changes these for any existing instance as
	 * well.
	 */
	private static String ids;
	private static int mColor;
	private static boolean isoff;

	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				// The list is emptied before parsing, so a false result, a body that is not JSON or
				// no data leaves the adapter with no items.
				dzlists.clear();
				if (result != null) {
					try {
						BaseResponse dbresp = JSON.parseObject(result,
								BaseResponse.class);
						if (dbresp.getResult()) {
							// This replaces the list object (when the data gives one), so the
							// adapter's list is reassigned below to match.
							List<DeviceContentDetailResp> lists = JSON.parseArray(dbresp.getData(),
									DeviceContentDetailResp.class);
							if (lists != null) {
								dzlists = lists;
							}
						}
					} catch (Exception ex) {
					}
				}
				// Reassigned on every response because dzlists may now be the newly parsed list
				// object.
				dzContentAdapter.list = dzlists;
				dzContentAdapter.notifyDataSetChanged();
				dzList.setSelection(0);
			}
		}

		// A failed request leaves the current items shown.
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};

	public DuanziFragment() {
	}

	/**
	 * Stores the values in the static fields before creating the fragment; nothing goes into its
	 * arguments, so each instance reads the statics when its view is created.
	 */
	public static DuanziFragment newInstance(String _ids, int color,
			int _mainid, boolean _isoff) {
		ids = _ids;
		mColor = color;
		mainid = _mainid;
		isoff = _isoff;
		DuanziFragment dzFragment = new DuanziFragment();
		return dzFragment;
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
			rootView = inflater.inflate(R.layout.fragment_dz, container, false);
		}

		ViewUtils.inject(this, rootView);

		dzContentAdapter = new DzContentAdapter(mContext, dzlists, mColor, isoff);

		dzList.setAdapter(dzContentAdapter);

		// Offline: rows come from the local table with snapid equal to mainid; when none match,
		// the list keeps what it had.
		if (isoff) {
			try {
				List<DeviceContentDetailResp> dzs = MyApplication
						.getDbUtilsInstance().findAll(
								DeviceContentDetailResp.class,
								WhereBuilder.b("snapid", "=", mainid));
				if (dzs != null && dzs.size() > 0) {
					dzlists.clear();
					dzlists.addAll(dzs);
					dzContentAdapter.list = dzlists;
					dzContentAdapter.notifyDataSetChanged();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				getDzContent();
			} catch (Exception e) {
			}
		}

		return rootView;
	}

	/**
	 * Must run after onCreateView, since it uses dzContentAdapter and dzList; the color stays as
	 * set by newInstance, and unlike onCreateView the offline path also scrolls to the top.
	 */
	public void setContent( String _ids, 
			int _mainid, boolean _isoff) {
		ids = _ids;
		mainid = _mainid;
		isoff = _isoff;
		// Updated first so the adapter's offline flag matches the source about to be loaded.
		dzContentAdapter.isoff = isoff;
		if (isoff) {
			try {
				List<DeviceContentDetailResp> dzs = MyApplication
						.getDbUtilsInstance().findAll(
								DeviceContentDetailResp.class,
								WhereBuilder.b("snapid", "=", mainid));
				if (dzs != null && dzs.size() > 0) {
					dzlists.clear();
					dzlists.addAll(dzs);
					dzContentAdapter.list = dzlists;
					dzContentAdapter.notifyDataSetChanged();
					dzList.setSelection(0);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				getDzContent();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Empties the shared list and points the adapter at it again, so the view shows no items until
	 * the next load.
	 */
	public void clear() {
		dzlists.clear();
		dzContentAdapter.list = dzlists;
		dzContentAdapter.notifyDataSetChanged();
	}

	private void getDzContent() throws Exception {
		DeviceContentDetailReq creq = new DeviceContentDetailReq();
		creq.setIds(ids);
		// Size is the count of comma-separated ids: "3,7,9" gives 3, and because split drops
		// trailing empty strings, "3,7," gives 2.
		creq.setSize(ids.split(",").length);
		MyApplication
				.getHttpUtilsInstance()
				.send(HttpRequest.HttpMethod.POST,
						"http://api.funapp.example/api/content/snap_detail",
						Utils.getRequestParams(creq), callBack);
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
}
