/*
 * Builds one home-feed card showing a category label on a tinted badge, the source, the title, a
 * heat value and a cover image. The constructor sets up the image options, inflates the card and
 * fills it, and setContent refills it for another item. setItemMinHeight resizes the card and its
 * image to a given height. An offline item shows its cover from a locally saved file when the
 * download is recorded as finished, and otherwise loads from the cover URL like an online item.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.model.MainContentImage;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 主页列表
 */
public class ListItemView extends LinearLayout {
	private Context context;
	private DeviceMainContentResp mContent;
	// 介绍
	private TextView content,
	// 热度
	temp,
	// 类型
	item_type,
	// 内容类型
	item_contype;

	private ImageView itemView;

	private RelativeLayout type,itemLayout;

	private DisplayImageOptions options;

	public ListItemView(Context _context, DeviceMainContentResp _content) {
		super(_context);
		context = _context;
		mContent = _content;
		// The loading, empty-URI and failure placeholders are all R.drawable.load. Images are
		// cached in memory and on disk, and a corner radius of 0 keeps the corners square.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.load)
				.showImageForEmptyUri(R.drawable.load)
				.showImageOnFail(R.drawable.load).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		initView();
	}

	private void initView() {
		View convertView = View.inflate(context, R.layout.main_content_item,
				null);
		temp = (TextView) convertView.findViewById(R.id.tv_temp);
		content = (TextView) convertView.findViewById(R.id.tv_content);
		itemView = (ImageView) convertView.findViewById(R.id.image);
		item_type = (TextView) convertView.findViewById(R.id.item_type);
		item_contype = (TextView) convertView.findViewById(R.id.item_contype);
		type = (RelativeLayout) convertView.findViewById(R.id.type);
		itemLayout = (RelativeLayout) convertView.findViewById(R.id.item);
		addView(convertView);
		// Any exception while filling is swallowed, for example an unparsable category color, and
		// the card keeps what it showed before.
		try {
			initData();
		} catch (Exception e) {
		}
	}

	public void setContent(DeviceMainContentResp _content) {
		mContent = _content;
		try {
			initData();
		} catch (Exception e) {
		}
	}

	public void setItemMinHeight(int minHeight) {
		itemLayout.setMinimumHeight(minHeight);
		ViewGroup.LayoutParams para = itemView.getLayoutParams();
		// The image gets the card height minus 52dp. If 52dp converts to 104px, a 300px minimum
		// leaves a 196px image.
		para.height = minHeight - Utils.dip2px(context, 52.0F);
		itemView.setLayoutParams(para);
		Log.d("", minHeight + "");
	}

	// 初始化数据
	@SuppressWarnings("deprecation")
	private void initData() throws Exception {
		// mutate() gives this card its own background state, so tinting it does not change other
		// views that share the drawable.
		GradientDrawable typeBackground = (GradientDrawable) type
				.getBackground().mutate();
		if (mContent.isOffline()) {
			item_type.setText(Utils.setTextColor("离线"+mContent.getCategoryName(),
					Color.parseColor(mContent.getCategoryColor())));
		}else{
			item_type.setText(Utils.setTextColor(mContent.getCategoryName(),
					Color.parseColor(mContent.getCategoryColor())));
		}
		typeBackground.setColor(Color.parseColor(mContent.getCategoryColor()));
		item_contype.setText(Utils.setTextColor("@"+mContent.getSource(),
				Color.parseColor(mContent.getCategoryColor())));
		// An alpha of 100 out of 255 makes the badge background about 39% opaque.
		type.getBackground().setAlpha(100);
		content.setText(mContent.getTitle());
		temp.setText("热度  " + mContent.getHotValue() + "℃");
		if(mContent.isOffline()){
			MainContentImage cMainContentImage = MyApplication.getDbUtilsInstance().findById(MainContentImage.class, mContent.getId());
			// The saved file is used only when a record exists for this item id and it is marked
			// finished.
			if(cMainContentImage!=null && cMainContentImage.isIsfinish()){
				Bitmap bitmap = Utils.getLoacalBitmap(cMainContentImage.getPath());
				itemView.setImageBitmap(bitmap);
			}else{
				ImageLoaderOperate.getInstance(context).loaderImage(mContent.getCoverPicUrl(), itemView,
						options, new Utils.AnimateFirstDisplayListener());
			}
		}else{
			ImageLoaderOperate.getInstance(context).loaderImage(mContent.getCoverPicUrl(), itemView,
					options, new Utils.AnimateFirstDisplayListener());
		}
	}
}
