/*
 * Binds a list of category items to rows, keeping a ViewHolder in each row's tag so recycled rows
 * skip findViewById. Only the first size items are shown. The list is public and held by
 * reference, so callers can add items or raise size and then notify the adapter. Cover pictures
 * are loaded through ImageLoaderOperate.
 */
package cn.ralvolix.kyl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.DeviceCategoryContentResp;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;

import java.util.List;

/**
 * The items of a category: one row per item of a category (image-text or comics), with the category's colour
 * line, title, source, heat and cover picture.
 */
public class CategroyContentAdapter extends BaseAdapter {

	public List<DeviceCategoryContentResp> list;
	private Context context;
	/**
	 * With 25 items loaded, getCount returns 10 until size is raised.
	 */
	public int size = 10;

	private int mColor;

	public CategroyContentAdapter(Context context,
			List<DeviceCategoryContentResp> list, int color) {
		this.context = context;
		this.list = list;
		mColor = color;
	}

	@Override
	public int getCount() {
		// At most `size` rows; CategoryFragment raises it to reveal more.
		return Math.min(size, list.size());
	}

	@Override
	public Object getItem(int position) {
		// Positions come from getCount, so they stay below both size and the list length.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow an item when the list changes.
		return position;
	}

	public static class ViewHolder {
		TextView top_line, title, source, hot;
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated with no parent; the ListView attaches the row itself.
			convertView = View.inflate(context, R.layout.cartgroy_content_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.top_line = (TextView) convertView
					.findViewById(R.id.top_line);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.cartgroy_title);
			viewHolder.source = (TextView) convertView
					.findViewById(R.id.cartgroy_source);
			viewHolder.hot = (TextView) convertView
					.findViewById(R.id.cartgroy_hot);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DeviceCategoryContentResp content = list.get(position);
		// A colour of 0 keeps the layout's own line colour.
		if (mColor != 0)
			viewHolder.top_line.setBackgroundColor(mColor);
		viewHolder.title.setText(content.getTitle());
		viewHolder.source.setText("@" + content.getSource());
		// A hot value of 36 is shown as "热度  36℃".
		viewHolder.hot.setText("热度  " + content.getHotValue() + "℃");
		ImageLoaderOperate.getInstance(context).loaderImage(
				content.getCoverPicUrl(), viewHolder.image);
		return convertView;
	}
}
