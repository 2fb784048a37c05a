/*
 * Lists the user's comments; each row shows the comment text, the title it belongs to, and a like
 * count that also acts as a like button. The button's icon and text colour depend on whether the
 * comment has fewer than 5 likes. Its selected state comes from the local like records for type
 * "comment". A tap on an unselected like sends a like_comment action through Utils.doAction with a
 * DbZangData record. The spacer view kong is hidden only on the last row.
 */
package cn.ralvolix.kyl.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.utils.Utils;

import java.util.List;

public class MyCommentAdapter extends BaseAdapter {
	public List<CommentData> list;
	private Context context;

	public MyCommentAdapter(Context _context, List<CommentData> list) {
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

	/**
	 * Keeps the looked-up views in the row tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView comment_content;
		TextView comment_title;
		TextView comment_zang;
		TextView kong;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions outside the list return null instead of a row.
		if (position < 0)
			return null;
		if (position >= list.size())
			return null;
		final CommentData content = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.mycomment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.comment_content = (TextView) convertView
					.findViewById(R.id.comment_content);
			viewHolder.comment_title = (TextView) convertView
					.findViewById(R.id.comment_title);
			viewHolder.comment_zang = (TextView) convertView
					.findViewById(R.id.comment_zang);
			viewHolder.kong = (TextView) convertView.findViewById(R.id.kong);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.comment_content.setText(content.getContent());
		viewHolder.comment_title.setText("原文:" + content.getTitle());
		viewHolder.comment_zang.setText(content.getLikes() + "");
		// Selected means this comment id is already liked in the local records.
		viewHolder.comment_zang.setSelected(Utils.isZang(content.getId(),
				"comment"));
		viewHolder.comment_zang.setTag(content);
		// Fewer than 5 likes, such as 4, gets the new-comment icon and colours; 5 or more gets the
		// hot-comment set. setBounds is needed because setCompoundDrawables draws with the bounds
		// already set on the drawable.
		if(content.getLikes()<5){
			Drawable drawable=context.getResources().getDrawable(R.drawable.newcomment_zang_sel);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 
            viewHolder.comment_zang.setCompoundDrawables(drawable, null, null, null);//设置左图标
			viewHolder.comment_zang.setTextColor(context.getResources().getColorStateList(R.drawable.newcomment_zang_textcolor));
        } else {
			// A recycled row gets back the layout's icon and colour for 5 likes or more.
			Drawable drawable=context.getResources().getDrawable(R.drawable.hotcomment_zang_sel);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.comment_zang.setCompoundDrawables(drawable, null, null, null);
			viewHolder.comment_zang.setTextColor(context.getResources().getColorStateList(R.drawable.hotcomment_zang_textcolor));
        }
		// Only the last row hides the spacer; every other row shows it again, which also resets
		// recycled rows.
		if(position==list.size()-1)
			viewHolder.kong.setVisibility(View.GONE);
		else
			viewHolder.kong.setVisibility(View.VISIBLE);
		// The listener reads the comment from the tag and passes the tapped view itself as the
		// view to update.
		viewHolder.comment_zang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentData data = (CommentData) v.getTag();
				TextView t = (TextView) v;
				// Only an unliked comment sends a request, so a tap on a liked one does nothing.
				if (!t.isSelected()) {
					DeviceActionReq req = new DeviceActionReq();
					req.setAction("like_comment");
					req.setInfoId(data.getId());
					DbZangData dbZang=new DbZangData();
					dbZang.setInfoid(data.getId());
					dbZang.setSnapType("comment");
					dbZang.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					try {
						Utils.doAction(req, context, v,null,null,dbZang);
					} catch (Exception e) {

					}
				}
			}
		});
		return convertView;
	}
}
