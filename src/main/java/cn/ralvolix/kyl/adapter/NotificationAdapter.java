/*
 * Binds stored notifications to rows, with a ViewHolder in each row's tag. A row shows the title
 * and, until the notification is read, the new mark. The public list is held by reference, so
 * marking items read and notifying the adapter updates the marks.
 */
package cn.ralvolix.kyl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.DbInfomationData;

import java.util.List;

/**
 * The notification list: one row per notification with its title, and the new mark while it is unread.
 */
public class NotificationAdapter extends BaseAdapter {
	public List<DbInfomationData> list;
	private Context context;

	public NotificationAdapter(Context _context, List<DbInfomationData> list) {
		this.context = _context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		TextView not_title;
		ImageView not_new;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DbInfomationData content = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.notification_item, null);
			viewHolder = new ViewHolder();
			viewHolder.not_title = (TextView) convertView
					.findViewById(R.id.not_title);
			viewHolder.not_new = (ImageView) convertView
					.findViewById(R.id.not_new);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.not_title.setText(content.getTitle());
		// INVISIBLE rather than GONE keeps the mark's space, so titles line up whether read or
		// not.
		viewHolder.not_new.setVisibility(content.isHasRead() ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
