/*
 * Binds a list of content items to rows of the duanzai_content_item layout and makes each row
 * interactive. getView reuses or inflates a row, then fills in the author, the filtered text, the
 * like and comment counts and the avatar. When the item has one, it also adds an image sized to
 * the screen width. It then attaches click handlers for favourite, like, comment, share and
 * full-screen image viewing. Each clickable view carries the row's item as its tag, so handlers
 * read the item from the clicked view instead of from a captured position.
 */
package cn.ralvolix.kyl.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.Activity.CommentDZActivity;
import cn.ralvolix.kyl.Activity.ListActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.model.DeviceCategoryDZContentResp;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.CircleImageView;
import cn.ralvolix.kyl.view.SharePopupWindow;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.DonwGifTask;
import pl.droidsonroids.gif.GifImageView;

@SuppressLint("SetJavaScriptEnabled")
public class CategroyDzContentAdapter extends BaseAdapter {

	/**
	 * Public and read directly by getItem and getView, so its indices must stay in step with what
	 * getCount reports.
	 */
	public List<DeviceCategoryDZContentResp> list;
	private Context context;
	/**
	 * Caps how many items are shown: with 25 items and size 10, only the first 10 rows exist.
	 */
	public int size = 10;

	/**
	 * Colour painted on every row's top_line view.
	 */
	private int mColor;

	/**
	 * Created on the thread that builds the adapter; used to post GIF display and handed to the
	 * GIF download listener.
	 */
	private Handler handler;

	public CategroyDzContentAdapter(Context context,
			List<DeviceCategoryDZContentResp> list, int color) {
		this.context = context;
		this.list = list;
		mColor = color;
		handler = new Handler();
	}

	@Override
	public int getCount() {
		// The smaller of size and the list length: size 10 with 4 items gives 4.
		return size < list.size() ? size : list.size();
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
	 * Holds the row's looked-up views and is stored as the row's tag, so reused rows skip
	 * findViewById.
	 */
	public static class ViewHolder {

		CircleImageView userView;
		TextView user, content, dz_fav, dz_zang, top_line, zang_count, comment;
		ImageView dz_share;
		LinearLayout c_img, zang_click, comment_click, fav_click;

	}

	@SuppressLint("InlinedApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built on every call but replaced by the stored tag when a row is
		// reused.
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.duanzai_content_item,
					null);
			viewHolder.userView = (CircleImageView) convertView
					.findViewById(R.id.dz_userimage);
			viewHolder.user = (TextView) convertView.findViewById(R.id.dz_user);
			viewHolder.comment = (TextView) convertView
					.findViewById(R.id.comment_count);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.dz_content);
			viewHolder.dz_share = (ImageView) convertView
					.findViewById(R.id.share);
			viewHolder.dz_fav = (TextView) convertView
					.findViewById(R.id.fav_count);
			viewHolder.dz_zang = (TextView) convertView.findViewById(R.id.zang);
			viewHolder.top_line = (TextView) convertView
					.findViewById(R.id.top_line);
			viewHolder.c_img = (LinearLayout) convertView
					.findViewById(R.id.c_image);
			viewHolder.zang_count = (TextView) convertView
					.findViewById(R.id.zang_count);
			viewHolder.zang_click = (LinearLayout) convertView
					.findViewById(R.id.zang_click);
			viewHolder.comment_click = (LinearLayout) convertView
					.findViewById(R.id.comment_click);
			viewHolder.fav_click = (LinearLayout) convertView
					.findViewById(R.id.fav_click);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A reused row still holds the previous item's image view, so it is cleared before any new
		// image is added.
		viewHolder.c_img.removeAllViews();
		DeviceCategoryDZContentResp content = list.get(position);
		viewHolder.top_line.setBackgroundColor(mColor);
		viewHolder.user.setText(content.getAuthor());
		viewHolder.content
				.setText(Utils.htmlTagFilter(content.getContent()));
		viewHolder.comment.setText(content.getComments() + "");

		ImageLoaderOperate.getInstance(context).loaderImage(
				content.getAvatarUrl(), viewHolder.userView);
		// The image field is a JSON string parsed into ContentImage; items without it get no image
		// view.
		if (content.getImage() != null) {
			ContentImage cimage = JSON.parseObject(content.getImage(),
					ContentImage.class);
			String shareimg = cimage.getLocalUrl();
			// Extension after the last dot, for example "x/y.gif" gives "gif", which picks the GIF
			// path below.
			String h = shareimg.substring(shareimg.lastIndexOf(".") + 1);

			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// The image fills the screen width minus 40dp and its height scales to keep the aspect
			// ratio. Example: 1080px screen and 40dp = 120px gives w = 960; a 480x300 image scales
			// by 2.0 to height 600.
			float w = Utils.getMetrics(context).widthPixels
					- Utils.dip2px(context, 40.0F);
			float scaleWidth = w / cimage.getWidth();
			int hi = (int) (cimage.getHeight() * scaleWidth);
			final GifImageView g = new GifImageView(context);
			g.setScaleType(ImageView.ScaleType.FIT_START);
			imageParams.height = hi;
			imageParams.width = (int) w;
			viewHolder.c_img.addView(g, imageParams);
			// GIFs are cached on disk; other images go through the image loader
			if (h.equals("gif")) {

				// Recreated if missing, because both branches below post through it.
				if (handler == null) {
					handler = new Handler();
				}

				// Ensures the GIF cache directory exists before a download writes into it.
				File f = new File(MyConstant.GIF_DIR);
				if (!f.exists()) {
					f.mkdirs();
				}

				// The URL's file name doubles as the cache file name under GIF_DIR.
				final String name = Utils.getUrlName(cimage.getLocalUrl());

				// A GIF already valid on disk is shown from the file; otherwise it is downloaded
				// to that path and the listener displays it at width w.
				if (DonwGifTask.isGif(MyConstant.GIF_DIR + name)) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							g.setImageURI(Uri.parse("file://"
									+ MyConstant.GIF_DIR + name));
						}
					});

				} else {

					DonwGifTask.setSaveFile(cimage.getLocalUrl(),
							MyConstant.GIF_DIR + name,
							new DonwGifTask.myDownloadListener(g,
									"file://" + MyConstant.GIF_DIR + name,
									handler, context, (int) w));

				}
			} else {
				// Non-GIF images go through the shared image loader.
				ImageLoaderOperate.getInstance(context).loaderImageloaddz(
						cimage.getLocalUrl(), g, context);
			}
			
			// imageClick reads the URL and dimensions from this tag.
			g.setTag(cimage);

			g.setOnClickListener(imageClick);

		}
		viewHolder.dz_share.setTag(content);
		viewHolder.dz_zang.setTag(content);
		viewHolder.dz_fav.setTag(content);
		viewHolder.comment.setTag(content);
		// Selected states come from local favourite and like records keyed by item id and type
		// "info".
		viewHolder.dz_fav.setSelected(Utils.isCollect(content.getId(), "info"));
		viewHolder.dz_zang.setSelected(Utils.isZang(content.getId(), "info"));
		viewHolder.zang_count.setText(content.getLikes() + "");

		// Final copies let the handlers below update this row's views; handlers are reattached on
		// every getView, so reused rows get fresh ones.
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
				DeviceCategoryDZContentResp obj = (DeviceCategoryDZContentResp) v
						.getTag();
				// Favouriting needs the stored "islog" flag to equal "true". Otherwise the context
				// is cast to ListActivity to open login, so this path assumes that host.
				String isLog = MyApplication.getSharedPreferences("islog");
				if (isLog.equals("true")) {
					// A selected favourite means it is already collected, so a tap removes it;
					// otherwise a collect request and a local record are built.
					if (favTextView.isSelected()) {

						try {
							Utils.doDelCollect(obj.getId(), context,
									favTextView);
						} catch (Exception e) {
							Log.d("delcollect", String.valueOf(e.getMessage()));
						}

					} else {
						DeviceActionReq req = new DeviceActionReq();
						req.setAction("collect");
						req.setInfoId(obj.getId());

						DbCollectData dbCollect = new DbCollectData();
						dbCollect.setContentId(obj.getId());
						// Saved with content type 2, type "info" and a fixed category name, with
						// create and modify times both set to now.
						dbCollect.setContentType(2);
						dbCollect.setType("info");
						dbCollect.setSource(obj.getSource());
						dbCollect.setTitle(obj.getTitle());
						dbCollect.setCategoryName("段子");
						dbCollect.setKylUid(MyApplication
								.getSharedPreferenceslong("kylUid"));
						Date date = new Date(System.currentTimeMillis());
						dbCollect.setCreateTime(Utils.CovertDate(date));
						dbCollect.setModifyTime(Utils.CovertDate(date));
						// The cover picture is stored only when the item has an image.
						if (obj.getImage() != null) {
							ContentImage cimage = JSON.parseObject(obj
									.getImage(), ContentImage.class);
							dbCollect.setCoverPicUrl(cimage.getLocalUrl());
						}

						try {

							// Passes the favourite view and the local record; exceptions are
							// swallowed, so the view keeps its state on failure.
							Utils.doAction(req, context, favTextView, null,
									null, dbCollect);

						} catch (Exception e) {

						}
					}
				} else {
					((ListActivity) context).OpenLog();
				}
			}
		});

		// Opens the comment screen with the content id inside a Bundle stored under the extra key
		// "Bundle".
		viewHolder.comment_click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceCategoryDZContentResp obj = (DeviceCategoryDZContentResp) v
						.getTag();
				Intent i = new Intent(context, CommentDZActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("contentid", obj.getId());
				i.putExtra("Bundle", argument);
				context.startActivity(i);
				// Passes this row's favourite and comment views to MyConstant with flag 1.
				MyConstant.setCommentView(favTextView, commenttTextView, 1);
			}

		});

		viewHolder.content.setTag(content);
		viewHolder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceCategoryDZContentResp obj = (DeviceCategoryDZContentResp) v
						.getTag();
				Intent i = new Intent(context, CommentDZActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("contentid", obj.getId());
				// Same as the comment button, plus isoff set to false.
				argument.putBoolean("isoff", false);
				i.putExtra("Bundle", argument);
				context.startActivity(i);
				MyConstant.setCommentView(favTextView, commenttTextView, 1);
			}
		});

		viewHolder.zang_click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceCategoryDZContentResp obj = (DeviceCategoryDZContentResp) v
						.getTag();
				// Only sends a like while the like view is unselected; a selected view makes the
				// tap do nothing.
				if (!zangTextView.isSelected()) {
					DeviceActionReq req = new DeviceActionReq();
					req.setAction("like");
					req.setInfoId(obj.getId());

					DbZangData dbZang = new DbZangData();
					dbZang.setInfoid(obj.getId());
					dbZang.setSnapType("info");
					dbZang.setKylUid(MyApplication
							.getSharedPreferenceslong("kylUid"));

					try {
						// Passes both the like view and its count view along with the local like
						// record.
						Utils.doAction(req, context, zangTextView,
								zangcountTextView, dbZang);
					} catch (Exception e) {

					}
				}
				v.setTag(obj);
			}
		});

		viewHolder.dz_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceCategoryDZContentResp obj = (DeviceCategoryDZContentResp) v
						.getTag();

				// The share request is tagged with caller "android"; shareimg stays empty for
				// items without an image.
				DeviceActionReq req = new DeviceActionReq();
				req.setAction("share");
				req.setInfoId(obj.getId());
				req.setCaller("android");
				String shareimg = "";

				if (obj.getImage() != null) {
					ContentImage cimage = JSON.parseObject(obj.getImage(),
							ContentImage.class);
					shareimg = cimage.getLocalUrl();
				}
				// The share link is built from the item id and anchored to the list's parent view.
				SharePopupWindow
						.getSInstance(context)
						.Show(parent,
								0,
								obj.getTitle(),
								getContent(obj.getContent()),
								"http://www.share-site.example/content/info_detail/"
										+ obj.getId() + "?client=android",
								shareimg, req);

			}
		});

		return convertView;
	}

	/**
	 * Strips literal <p>, </p> and "<br />" before the general tag filter. replaceAll treats them
	 * as regexes, but they hold no special characters.
	 */
	private String getContent(String c) {
		String h = c.replaceAll("<p>", "");
		h = h.replaceAll("</p>", "");
		h = h.replaceAll("<br />", "");
		return Utils.htmlTagFilter(h);
	}

	/**
	 * One listener shared by every row image; it assumes an Activity context for the fade
	 * transition.
	 */
	View.OnClickListener imageClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ContentImage imagePath = (ContentImage) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("image", imagePath.getLocalUrl());
			intent.putExtra("w", imagePath.getWidth());
			intent.putExtra("h", imagePath.getHeight());
			intent.setClass(context, ShowWebImageActivity.class);

			context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

}
