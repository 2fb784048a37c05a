/*
 * Binds a list of DeviceContentDetailResp entries into rows of the duanzai_content_item layout.
 * Each row shows the author, avatar, HTML-stripped text, counts and an optional cover image. The
 * isoff flag, fixed at construction, picks where images come from: in offline mode the cover is
 * read from the local ContentImage table and file paths, otherwise from the JSON in
 * getCoverImage() and its URL. GIF covers are shown from a cached file in MyConstant.GIF_DIR, or
 * saved there first, with the Handler posting the image update. Each row control carries the row's
 * item as its view tag, and its click listener collects, likes, opens comments or shows a share
 * popup.
 */
package cn.ralvolix.kyl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.Activity.CommentDZActivity;
import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.CircleImageView;
import cn.ralvolix.kyl.view.SharePopupWindow;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.DonwGifTask;
import pl.droidsonroids.gif.GifImageView;

@SuppressLint("SetJavaScriptEnabled")
public class DzContentAdapter extends BaseAdapter {
	/**
	 * Read by getCount, getItem and getView on each bind. It is stored as passed, so changes to
	 * the caller's list appear on the next redraw.
	 */
	public List<DeviceContentDetailResp> list;

	private Context context;
	/**
	 * Colour for each row's top_line. A value of 0 leaves the colour from the layout, or from an
	 * earlier bind of a recycled row.
	 */
	private int mColor;
	/**
	 * True for offline mode, where cover images come from local files and the database rather than
	 * parsed JSON and URLs. It is also passed to CommentDZActivity when the text is tapped.
	 */
	public boolean isoff;
	/**
	 * Created on the constructing thread. It posts GIF image updates and is handed to the GIF
	 * download listener.
	 */
	private Handler handler;
	/**
	 * Shared by every cover image view. The tapped view's tag must be the ContentImage set in
	 * getView; its location, width and height are passed to ShowWebImageActivity.
	 */
	View.OnClickListener imageClick = new View.OnClickListener() {
		public void onClick(View v) {
			ContentImage imagePath = (ContentImage) v.getTag();
			Intent intent = new Intent();
			if (isoff) {
				// Offline images are on disk, so the stored path is turned into a file URI.
				intent.putExtra("image", "file://" + imagePath.getPath());
			} else
				intent.putExtra("image", imagePath.getLocalUrl());
			intent.putExtra("w", imagePath.getWidth());
			intent.putExtra("h", imagePath.getHeight());
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);

		}
	};

	public DzContentAdapter(Context _context, List<DeviceContentDetailResp> list,
			int mColor, boolean _isoff) {

		this.context = _context;
		this.list = list;
		this.mColor = mColor;
		this.isoff = _isoff;
		this.handler = new Handler();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {

		return list.get(position);
	}

	public long getItemId(int position) {

		return position;
	}

	@SuppressLint("InlinedApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// Only a fresh row inflates the layout and looks up its views. Recycled rows reuse the
		// ViewHolder kept in their tag.
		if (convertView == null) {
			convertView = View
					.inflate(context, R.layout.duanzai_content_item, null);
			viewHolder = new ViewHolder();
			viewHolder.userView = (CircleImageView) convertView.findViewById(R.id.dz_userimage);
			viewHolder.user = (TextView) convertView.findViewById(R.id.dz_user);
			viewHolder.comment = (TextView) convertView
					.findViewById(R.id.comment_count);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.dz_content);
			viewHolder.dz_share = (ImageView) convertView.findViewById(R.id.share);
			viewHolder.dz_fav = (TextView) convertView
					.findViewById(R.id.fav_count);
			viewHolder.dz_zang = (TextView) convertView.findViewById(R.id.zang);
			viewHolder.top_line = (TextView) convertView
					.findViewById(R.id.top_line);
			viewHolder.c_img = (LinearLayout) convertView.findViewById(R.id.c_image);
			viewHolder.zang_count = (TextView) convertView.findViewById(R.id.zang_count);
			viewHolder.zang_click = (LinearLayout) convertView.findViewById(R.id.zang_click);
			viewHolder.comment_click = (LinearLayout) convertView.findViewById(R.id.comment_click);
			viewHolder.fav_click = (LinearLayout) convertView.findViewById(R.id.fav_click);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A recycled row still holds the previous item's cover view, so the image container is
		// emptied before a new one is added.
		viewHolder.c_img.removeAllViews();
		DeviceContentDetailResp content = list.get(position);
		viewHolder.user.setText(content.getAuthor());

		if (mColor != 0)
			viewHolder.top_line.setBackgroundColor(mColor);
		viewHolder.comment.setText(content.getComments() + "");
		viewHolder.content.setText(getContent(content.getContent()));

		ImageLoaderOperate.getInstance(context).loaderImage(
				content.getAvatarUrl(), viewHolder.userView);
		if (content.getCoverImage() != null) {
			ContentImage cimage = null;
			// Offline covers are looked up by content id. A DbException is printed and leaves
			// cimage null, so no image is shown.
			if (isoff)
				try {
					cimage = MyApplication.getDbUtilsInstance().findFirst(
							ContentImage.class,
							WhereBuilder.b("contentid", "=", content.getId()));
				} catch (DbException e) {
					e.printStackTrace();
				}
			else
				cimage = JSON.parseObject(content.getCoverImage(),
						ContentImage.class);
			if (cimage != null) {
				String shareimg = cimage.getLocalUrl();
				// The text after the last dot decides GIF handling; "a/b.gif" yields "gif". With
				// no dot, lastIndexOf gives -1 and the whole URL is compared.
				final String h = shareimg.substring(shareimg.lastIndexOf(".") + 1);
				LinearLayout.LayoutParams imageParams = null;
				// The image fills the screen width less 40dp and keeps its aspect ratio. For
				// example, a 400x300 image on a 1080px screen where 40dp is 120px gives w = 960, a
				// scale of 2.4 and a height of 720.
				float w = Utils.getMetrics(context).widthPixels
						- Utils.dip2px(context, 40);
				float scaleWidth = w / cimage.getWidth();
				int hi = (int) (cimage.getHeight() * scaleWidth);
				final GifImageView g = new GifImageView(context);
				g.setScaleType(ImageView.ScaleType.FIT_START);
				imageParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// These explicit sizes replace the MATCH_PARENT and WRAP_CONTENT passed just
				// above.
				imageParams.height = hi;
				imageParams.width = (int) w;
				viewHolder.c_img.addView(g, imageParams);
				if (h.equals("gif")) {
					if (isoff)
						g.setImageURI(Uri.parse("file://" + cimage.getPath()));
					else {
						// Ensures a Handler exists before it is posted to or given to the
						// downloader.
						if (handler == null)
							handler = new Handler();
						 // Creates the GIF cache folder on first use so the file can be written
						 // there.
						 final File f = new File(MyConstant.GIF_DIR);
						 if (!f.exists()) {
							 f.mkdirs();
						 }
						// The cache file name comes from the URL, so the same GIF maps to the same
						// file on every bind.
						final String name = Utils.getUrlName(cimage
								.getLocalUrl());
						// A cached GIF is posted to the view at once. Otherwise DonwGifTask saves
						// the URL to the cache path, and its listener is given the view, file URI,
						// Handler, context and scaled width.
						if (DonwGifTask.isGif(MyConstant.GIF_DIR + name))
							handler.post(new Runnable() {

								@Override
								public void run() {
									g.setImageURI(Uri.parse("file://"
											+ MyConstant.GIF_DIR + name));
								}
							});
						else
							DonwGifTask.setSaveFile(
									cimage.getLocalUrl(),
									MyConstant.GIF_DIR + name,
									new DonwGifTask.myDownloadListener(g,
											"file://" + MyConstant.GIF_DIR
													+ name, handler, context,
											(int) w));
					}
				} else {
					// Other formats go through ImageLoaderOperate, from the local file in offline
					// mode and from the URL otherwise.
					if (isoff)
						ImageLoaderOperate.getInstance(context).loaderImageloaddz(
								"file://" + cimage.getPath(), g, context);
					else
						ImageLoaderOperate.getInstance(context).loaderImageloaddz(
								cimage.getLocalUrl(), g, context);
				}
				// This tag is what imageClick reads to open the full-size image.
				g.setTag(cimage);
				g.setOnClickListener(imageClick);
			}
		}
		// The listeners below read the item from the view tag rather than from the local variable.
		viewHolder.dz_share.setTag(content);
		viewHolder.dz_zang.setTag(content);
		viewHolder.dz_fav.setTag(content);
		viewHolder.comment.setTag(content);
		// The selected state marks whether this id is already collected or liked, checked with
		// type "info".
		viewHolder.dz_fav.setSelected(Utils.isCollect(content.getId(), "info"));
		viewHolder.dz_zang.setSelected(Utils.isZang(content.getId(), "info"));
		viewHolder.zang_count.setText(content.getLikes()+"");
		// These final copies let the listeners update this row's views after a tap.
		final TextView favTextView = viewHolder.dz_fav;
		final TextView zangTextView = viewHolder.dz_zang;
		final TextView zangcountTextView = viewHolder.zang_count;
		final TextView commenttTextView = viewHolder.comment;
		viewHolder.zang_click.setTag(content);
		viewHolder.comment_click.setTag(content);
		viewHolder.zang_count.setTag(content);
		viewHolder.fav_click.setTag(content);
		
		viewHolder.fav_click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceContentDetailResp obj = (DeviceContentDetailResp) v.getTag();
				// Only when the "islog" preference is "true" can the user collect. Otherwise the
				// context must be a ContentActivity, whose OpenLog is called.
				if(MyApplication.getSharedPreferences("islog").equals("true")){
					// A selected favourite is already collected, so a tap removes it. Otherwise a
					// collect request and a DbCollectData record are built and passed to
					// Utils.doAction.
					if (favTextView.isSelected()) {
						try {
							Utils.doDelCollect(obj.getId(), context, favTextView);
						} catch (Exception e) {
						}
					}
					else {
						DeviceActionReq req = new DeviceActionReq();
						req.setAction("collect");
						req.setInfoId(obj.getId());
						DbCollectData dbCollect=new DbCollectData();
						dbCollect.setContentId(obj.getId());
						// The type "info" matches the one Utils.isCollect checks above.
						dbCollect.setContentType(2);
						dbCollect.setType("info");
						dbCollect.setSource(obj.getSource());
						dbCollect.setTitle(obj.getTitle());
						dbCollect.setCategoryName("段子");
						dbCollect.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
						Date date=new Date(System.currentTimeMillis());
						dbCollect.setCreateTime(Utils.CovertDate(date));
						dbCollect.setModifyTime(Utils.CovertDate(date));
						// The cover URL is taken from the JSON here even in offline mode.
						if(obj.getCoverImage()!=null){
							ContentImage cimage = JSON.parseObject(obj.getCoverImage(),
									ContentImage.class);
							dbCollect.setCoverPicUrl(cimage.getLocalUrl());
						}
						try {
							Utils.doAction(req, context, favTextView, null, null,dbCollect);
						} catch (Exception e) {
						}
					}
				}
				else{
					((ContentActivity) context).OpenLog();
				}
			}
		});
		// Opens CommentDZActivity with this item's id in a Bundle, then hands the favourite and
		// comment-count views to MyConstant.setCommentView.
		viewHolder.comment_click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceContentDetailResp obj = (DeviceContentDetailResp) v.getTag();
				Intent i = new Intent(context, CommentDZActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("contentid", obj.getId());
				i.putExtra("Bundle", argument);
				context.startActivity(i);
				MyConstant.setCommentView(favTextView, commenttTextView, 2);
			}
		});
		viewHolder.content.setTag(content);
		// Tapping the text does the same as the comment button but also passes isoff.
		viewHolder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceContentDetailResp obj = (DeviceContentDetailResp) v.getTag();
				Intent i = new Intent(context, CommentDZActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("contentid", obj.getId());
				argument.putBoolean("isoff", isoff);
				i.putExtra("Bundle", argument);
				context.startActivity(i);
				MyConstant.setCommentView(favTextView, commenttTextView, 2);
			}
		});
		viewHolder.zang_click.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceContentDetailResp obj = (DeviceContentDetailResp) v.getTag();
				// Liking only goes one way: a tap on an already selected like does nothing. The
				// request and record are passed with both the like icon and count views.
				if (!zangTextView.isSelected()) {
					DeviceActionReq req = new DeviceActionReq();
					req.setAction("like");
					req.setInfoId(obj.getId());
					DbZangData dbZang=new DbZangData();
					dbZang.setInfoid(obj.getId());
					dbZang.setSnapType("info");
					dbZang.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					try {
						Utils.doAction(req, context, zangTextView,zangcountTextView,dbZang);
					} catch (Exception e) {
					}
				}
			}
		});
		viewHolder.dz_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceContentDetailResp obj = (DeviceContentDetailResp) v.getTag();
				DeviceActionReq req = new DeviceActionReq();
				req.setAction("share");
				req.setInfoId(obj.getId());
				req.setCaller("android");
				// The share image stays an empty string when there is no cover.
				String shareimg = "";
				if (obj.getCoverImage() != null) {
					ContentImage cimage = JSON.parseObject(obj.getCoverImage(),
							ContentImage.class);
					shareimg = cimage.getLocalUrl();
				}
				// The popup is anchored to the list's parent. It gets the title, the stripped
				// text, a detail address built from the item id, the image and the share request.
				SharePopupWindow.getSInstance(context).Show(
						parent,
						0,
						obj.getTitle(),
						getContent(obj.getContent()),
						"http://www.funfeed.example/content/info_detail/"
								+ obj.getId() + "?client=android", shareimg,req);
			}
		});
		return convertView;
	}

	/**
	 * Null becomes "". Otherwise <p>, </p> and <br /> are removed before Utils.htmlTagFilter runs,
	 * so "<p>hi<br />there</p>" becomes "hithere" before filtering.
	 */
	private String getContent(String c) {
		if (c == null)
			return "";
		c = c.replaceAll("<p>", "");
		c = c.replaceAll("</p>", "");
		c = c.replaceAll("<br />", "");
		c = Utils.htmlTagFilter(c);
		return c;
	}

	/**
	 * Holds a row's looked-up views in the row tag, so each inflated row runs findViewById only
	 * once.
	 */
	public static class ViewHolder {
		CircleImageView userView;
		TextView user;
		TextView content;
		TextView comment;
		ImageView dz_share;
		TextView top_line;
		TextView dz_fav;
		TextView dz_zang;
		LinearLayout c_img;
		TextView zang_count;
		LinearLayout zang_click,comment_click,fav_click;
	}

}
