/*
 * Shows a sliding window of at most size items from list, starting at currentIndex, so adapter
 * position 0 is list element currentIndex. Each bind records reading state: an offline item is
 * marked as being read and saved, while an online item is deleted from the local database. After
 * the 13th offline read and each 12 more, the offline service is started. Rows are ListItemView
 * instances reused through a ViewHolder, and while Refresh is set, bound rows get a flip animation
 * whose direction comes from scrollDirection.
 */
package cn.ralvolix.kyl.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.services.OffineServices;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.ListItemView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.twotoasters.jazzylistview.JazzyEffect;
import com.twotoasters.jazzylistview.effects.FlipEffect;

import java.util.List;

/**
 * 主页面内容适配器
 * 
 */
public class MainContentAdapter extends BaseAdapter {
	private Context context;
	public List<DeviceMainContentResp> list;
	/**
	 * Index in list of the item at position 0. getItem, getItemId and getView all add it.
	 */
	public int currentIndex = 0;
	/**
	 * Maximum number of rows shown at once.
	 */
	public int size = 3;
	public boolean isremove = false;
	public int scrollDirection = 1;
	/**
	 * Cleared once position 2 is bound, so only the first three rows animate until a caller sets
	 * it again.
	 */
	public boolean Refresh = true;
	/**
	 * Together with offlineReadDozens this sets when the service starts. A start happens when the
	 * count exceeds 12 times the multiplier, so on the 13th, 25th and 37th offline bind.
	 */
	private int offlineReadCount = 0;
	private int offlineReadDozens=1;

	public MainContentAdapter(Context context, List<DeviceMainContentResp> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// At most the window size: the items left in the list from currentIndex.
		return list.size() - currentIndex < size ? list.size() - currentIndex : size;
	}

	@Override
	public Object getItem(int position) {

		return list.get(currentIndex + position);
	}

	@Override
	public long getItemId(int position) {
		return currentIndex + position;
	}

	public static class ViewHolder {
		ListItemView itemView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions outside the window return null instead of a row.
		if (position < 0)
			return null;
		if (currentIndex + position >= list.size())
			return null;
		final DeviceMainContentResp content = list.get(currentIndex + position);
		try {
			if (content.isOffline()) {
				content.setIsreading(true);
				MyApplication.getDbUtilsInstance().saveOrUpdate(content);
				offlineReadCount++;
				if (offlineReadCount > (offlineReadDozens*12)) {
					offlineReadDozens++;
					// The service start is made from a new thread, apart from the bind.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(context, OffineServices.class);
							i.setAction(OffineServices.ADDOFFINE);
							context.startService(i);
						}
					}).start();
				}

			} else {
				MyApplication.getDbUtilsInstance().delete(content);
			}
		} catch (Exception e) {

		}
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			viewHolder.itemView = new ListItemView(context, content);
			convertView = viewHolder.itemView;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.itemView.setContent(content);
		}
		if (Refresh) {
			if (position == 2)
				Refresh = false;
			if (!isremove)
				doJazzinessImpl(convertView, position, scrollDirection);
		}
		Log.d("", Utils.getMetrics(context).heightPixels+"");
		// The screen height less 140dp is split into three rows, and 18dp is taken off each. At
		// density 3 on a 1920px screen: (1920 - 420) / 3 - 54 = 446px.
		viewHolder.itemView.setItemMinHeight((Utils.getMetrics(context).heightPixels-Utils.dip2px(context, 140))/3-Utils.dip2px(context, 18));
		return convertView;
	}

	private void doJazzinessImpl(View item, int position, int scrollDirection) {
		// A new FlipEffect and a 600 ms animator are made per row. initView sets the start state,
		// setupAnimation adds the target, and start runs it.
		JazzyEffect mTransitionEffect = new FlipEffect();
		ViewPropertyAnimator animator = ViewPropertyAnimator.animate(item)
				.setDuration(600)
				.setInterpolator(new AccelerateDecelerateInterpolator());
		int mscrollDirection;
		// Any positive value becomes 1; zero or negative becomes -1.
		if (scrollDirection > 0) {
			mscrollDirection = 1;
		} else {
			mscrollDirection = -1;
		}
		mTransitionEffect.initView(item, position, mscrollDirection);
		mTransitionEffect.setupAnimation(item, position, mscrollDirection,
				animator);
		animator.start();
	}
}
