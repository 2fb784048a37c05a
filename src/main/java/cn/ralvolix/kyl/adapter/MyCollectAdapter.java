/*
 * Binds collected items to rows, reusing row views through a ViewHolder kept in the tag. Each row
 * joins the category name with "@source", shows the cover only when it has a URL, and hides the
 * spacer on the last row. The list is public and held by reference, so callers change it and then
 * notify the adapter.
 */
package cn.ralvolix.kyl.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;

import java.util.List;

/**
 * Lists the user's collected items with their title, category and source, and cover picture.
 */
public class MyCollectAdapter extends BaseAdapter {
	public List<DbCollectData> list;
	private Context context;

	public MyCollectAdapter(Context _context, List<DbCollectData> list) {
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
		TextView collect_title;
		TextView collect_source;
		ImageView collect_image;
		TextView kong;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DbCollectData content = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.mycollect_item, null);
			viewHolder = new ViewHolder();
			viewHolder.collect_title = (TextView) convertView
					.findViewById(R.id.collect_title);
			viewHolder.collect_source = (TextView) convertView
					.findViewById(R.id.collect_source);
			viewHolder.collect_image = (ImageView) convertView
					.findViewById(R.id.collect_image);
			viewHolder.kong = (TextView) convertView.findViewById(R.id.kong);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.collect_title.setText(content.getTitle());
		// Category "漫画" with source "abc" gives "漫画  @abc". A null category with source "abc"
		// gives "  @abc". No source gives the category alone.
		String source = content.getCategoryName() == null ? "" : content.getCategoryName();
		if (content.getSource() != null && !content.getSource().equals(""))
			source = source + "  @" + content.getSource();
		viewHolder.collect_source.setText(source);
		// Items without a cover (most jokes) show no picture.
		if (content.getCoverPicUrl() != null && !content.getCoverPicUrl().equals("")) {
			// Visibility is set in both branches because a recycled row may arrive in the other
			// state.
			viewHolder.collect_image.setVisibility(View.VISIBLE);
			ImageLoaderOperate.getInstance(context).loaderImage(
					content.getCoverPicUrl(), viewHolder.collect_image);
		} else {
			viewHolder.collect_image.setVisibility(View.GONE);
		}
		// The spacer is hidden only on the last row.
		viewHolder.kong.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
