/*
 * A full-screen viewer for one image URL passed in the "image" extra, shown in a PhotoView sized
 * from the "w" and "h" extras. GIFs are shown from a cache directory, downloaded there first if
 * needed; other images go through the image loader. Saving uses isgif and name, which are set in
 * onCreate. A GIF is registered with the media store where it lies, while other images are written
 * from the view's bitmap into the image directory. The hand handler then confirms with a toast and
 * closes the screen, and tapping the photo also closes it with a fade.
 */
package cn.ralvolix.kyl.Activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.Utils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import pl.droidsonroids.gif.DonwGifTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowWebImageActivity extends CancelBaseActivity {

	@ViewInject(R.id.c_image) private LinearLayout group_img;
	@ViewInject(R.id.save_image) private ImageView save_image;
	@ViewInject(R.id.save) private TextView save;

	private PhotoView imageView;
	private Handler handler;
	private String name,imagePath = null;
	/**
	 * Overwritten in onCreate on both branches before any click can read it.
	 */
	private boolean isgif=true;
	@Override
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_image);
		ViewUtils.inject(this);

		imagePath=getIntent().getStringExtra("image");
		// Text after the last dot, so ".../a.gif" gives "gif". With no dot, lastIndexOf gives -1
		// and the whole string is returned.
		String h=imagePath.substring(imagePath.lastIndexOf(".")+1);

		imageView=new PhotoView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A width of 0 skips the sizing step, leaving the height at screen height minus 15dp.
		int w=getIntent().getIntExtra("w", 0);
		int he=getIntent().getIntExtra("h", 0);
		int wh=Utils.getMetrics(this).heightPixels-Utils.dip2px(this, 15f); 
		int hh;
		if(w!=0){
			// Scales the image height to the screen width, multiplying before the integer
			// division. For example, a 500x1000 image on a 1080px-wide screen gives 1080*1000/500
			// = 2160.
			hh=Utils.getMetrics(this).widthPixels*he/w;
			// The view grows taller than the screen only when the scaled height exceeds it, so it
			// can be scrolled and zoomed.
			if(hh>wh){
				// On devices whose brand is "Meizu", a scaled height of 4096 or more is capped at
				// 4096.
				if(Build.BRAND.equals("Meizu")&&hh>=4096){
					wh=4096;
				}else{
					wh=hh;
				}
			}
		}

		group_img.addView(imageView, new LinearLayout.LayoutParams(Utils.getMetrics(this).widthPixels, wh));
		Log.d("wh", String.valueOf(wh));
		imageView.setOnPhotoTapListener(listener);
		if(h.equals("gif")){
			isgif=true;
			if(handler==null){
				handler= new Handler();
			}

			File f=new File(MyConstant.GIF_DIR);
			if(!f.exists()){
				f.mkdirs();
			}
			name=Utils.getUrlName(imagePath);
			// A valid GIF already cached under the URL's name is shown from the file; otherwise
			// the download task saves it there and its listener updates the view.
			if(DonwGifTask.isGif(MyConstant.GIF_DIR+name)){
				handler.post(new Runnable() {
					public void run() {
						imageView.setImageURI(Uri.parse("file://"+MyConstant.GIF_DIR+name));
					}
				});     
			}else{
				DonwGifTask.setSaveFile(imagePath, MyConstant.GIF_DIR+name, new DonwGifTask.myDownloadListener(imageView,"file://"+MyConstant.GIF_DIR+name,handler,ShowWebImageActivity.this,w));
			}
		}else{
			isgif=false;
			ImageLoaderOperate.getInstance(this).loaderImagenomol(imagePath, imageView);
		}


	}

	@OnClick({ R.id.save_image, R.id.save  })
	public void click(View v) {
		switch(v.getId()){
		case R.id.save_image:
		case R.id.save:
			// The gif is not copied; the cached file is registered with MediaStore where it
			// already lies. Until its download has finished the tap is ignored without a message.
			if(isgif){
				if (!DonwGifTask.isGif(MyConstant.GIF_DIR+name)) {
					return;
				}
				ContentValues values = new ContentValues(7);
				values.put(MediaStore.Images.Media.TITLE, name);
				values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
				values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
				// The bucket id is the hash of the directory string, so every saved GIF shares one
				// bucket.
				values.put(MediaStore.Images.ImageColumns.BUCKET_ID, MyConstant.GIF_DIR.hashCode());
				values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,name);
				values.put(MediaStore.Images.Media.DATA, MyConstant.GIF_DIR+name);
				ContentResolver resolver = getContentResolver();
				resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				hand.sendEmptyMessage(2);	
			}else{
				// The substring keeps the leading slash, e.g. ".../x/pic.jpg" gives "/pic.jpg",
				// which joins directly onto IMAGE_DIR.
				String FileName = imagePath.substring(
						imagePath.lastIndexOf("/"), imagePath.length());
				File f = new File(MyConstant.IMAGE_DIR + FileName);
				// An image already saved under that name is not written again, and the screen
				// closes.
				if (f.exists()) {
					Toast.makeText(this, "此图片已保存！", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					return;
				}
				try {
					// Nothing has loaded yet, so the tap is ignored.
					if (imageView.getDrawable()== null) {
						return;
					}
					imageView.setDrawingCacheEnabled(true);
					// The bitmap is taken from the displayed drawable, so what gets saved is the
					// loaded image as held by the view.
					BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
					Bitmap obmp = bd.getBitmap();
					imageView.setDrawingCacheEnabled(false);
					// If writing throws IOException, the media store entry and the toast are
					// skipped and the screen stays open.
					Utils.saveImgFile(obmp, MyConstant.IMAGE_DIR, FileName);

					ContentValues values = new ContentValues(7);
					values.put(MediaStore.Images.Media.TITLE, FileName);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, FileName);
					values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.ImageColumns.BUCKET_ID, MyConstant.IMAGE_DIR.hashCode());
					values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,FileName);
					values.put(MediaStore.Images.Media.DATA, MyConstant.IMAGE_DIR + FileName);
					ContentResolver resolver = getContentResolver();
					resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					hand.sendEmptyMessage(1);	
				} catch (IOException e) {
				}
			}
			break;
		}
	}

	/**
	 * Message 1 confirms a saved still image and message 2 a saved GIF; both then close the screen
	 * with a fade.
	 */
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Toast.makeText(ShowWebImageActivity.this, "已保存至手机相册>kylimg", Toast.LENGTH_SHORT).show();
				ShowWebImageActivity.this.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case 2:
				Toast.makeText(ShowWebImageActivity.this, "已保存至手机相册>gif", Toast.LENGTH_SHORT).show();
				ShowWebImageActivity.this.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A tap anywhere on the photo closes the viewer.
	 */
	PhotoViewAttacher.OnPhotoTapListener listener=new PhotoViewAttacher.OnPhotoTapListener() {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			ShowWebImageActivity.this.finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override public void onResume() { 
		super.onResume(); 
		MobclickAgent.onPageStart("SplashScreen"); 
		MobclickAgent.onResume(this); 
	}
	@Override 
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen"); 
		MobclickAgent.onPause(this);
	}

	/**
	 * openImage ignores its argument and closes the viewer with the same fade.
	 */
	public class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void openImage(String img){
			ShowWebImageActivity.this.finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	}
}
