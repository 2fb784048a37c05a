/*
 * Renders one comment row by inflating a layout into this LinearLayout and filling it from a
 * CommentData with the avatar, nickname, filtered text, relative time and like count. The
 * constructor inflates and wires the views once and then fills them, while setContent refills the
 * same views for another comment. A tap on the like label sends a like action through
 * Utils.doAction only while the label is unselected, and Utils.isZang decides that state from the
 * comment id.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.Utils;

/**
 * 评论view
 */
public class HotCommentView extends LinearLayout {
	public boolean ishot = true;// 是否为热门评论
	public CommentData content;
	private Context context;
	private CircleImageView userView;
	public TextView 
	// 名字
	comment_user,
	// 评论内容
	comment_content,
	// 评论时间
	comment_time,
	// 赞评论
	comment_zang;
	
	private View.OnLongClickListener mClickListener;

	public HotCommentView(Context _context, CommentData _content,
			boolean _ishot,View.OnLongClickListener clickListener) {
		super(_context);
		context = _context;
		content = _content;
		ishot = _ishot;
		mClickListener = clickListener;
		// Must run after the fields above are set, because initView reads context, content and
		// mClickListener.
		initView();
	}

	private void initView() {
		View convertView = View.inflate(context, R.layout.comment_item, null);
		comment_time = (TextView) convertView.findViewById(R.id.comment_time);
		comment_content = (TextView) convertView
				.findViewById(R.id.comment_content);
		comment_user = (TextView) convertView.findViewById(R.id.comment_user);
		comment_zang = (TextView) convertView.findViewById(R.id.comment_zang);
		userView = (CircleImageView) convertView
				.findViewById(R.id.comment_userimage);
		// The long-press listener receives the comment text view, and the tag lets it read the
		// comment.
		comment_content.setTag(content);
		comment_content.setOnLongClickListener(mClickListener);
		addView(convertView);
		initData();
	}

	public void setContent(CommentData _content){
		content = _content;
		initData();
	}
	@SuppressWarnings("deprecation")
	private void initData() {
		ImageLoaderOperate.getInstance(context).loaderImage(content.getAvatarUrl(), userView);
		// Any exception from formatting the create time is swallowed, and the time text keeps its
		// previous value.
		try {
			comment_time.setText(Utils.gettime(content.getCreateTime()));
		} catch (Exception e) {
		}
		comment_user.setText(content.getNickName());
		comment_content.setText(Utils.htmlTagFilter(content.getContent()));
		comment_zang.setText(content.getLikes() + "");
		// Selected means this comment id is already recorded as liked under the "comment" type,
		// and the click handler checks this flag.
		comment_zang.setSelected(Utils.isZang(content.getId(), "comment"));
		comment_zang.setTag(content);
		// Below five likes the label gets the newcomment_zang_sel icon and its color state list.
		// At five or more, the layout's own styling stays.
		if (content.getLikes() < 5) {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.newcomment_zang_sel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			comment_zang.setCompoundDrawables(drawable, null, null, null);
			comment_zang.setTextColor(context.getResources().getColorStateList(R.drawable.newcomment_zang_textcolor));
		}
		comment_zang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentData data = (CommentData) v.getTag();
				TextView t = (TextView) v;
				// Only an unselected label sends a request, so a tap after a recorded like does
				// nothing.
				if (!t.isSelected()) {
					DeviceActionReq req = new DeviceActionReq();
					req.setAction("like_comment");
					req.setInfoId(data.getId());
					// Local like record with the comment id, the "comment" type and the stored
					// kylUid, passed to Utils.doAction together with the request.
					final DbZangData dbZang = new DbZangData();
					dbZang.setInfoid(data.getId());
					dbZang.setSnapType("comment");
					dbZang.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					try {
						Utils.doAction(req, context, v, null, null, dbZang);
					} catch (Exception e) {
					}
				}
			}
		});
	}

}
