/*
 * Wraps the shared Universal Image Loader instance with fixed display settings, so a caller can
 * load a URL into an ImageView with one call. getInstance creates the single object and, while the
 * stored context is null, builds two option sets. options shows R.drawable.login_logo during
 * loading, for an empty URI and on failure. loadoptions shows nothing during loading and
 * R.drawable.load otherwise. The loader* methods pick an option set and listeners and pass them to
 * ImageLoader.displayImage. AnimateFirstDisplayListener sets the finished bitmap and fades it in
 * once per URI, and MyImageLoadingProgressListener draws a progress bitmap while bytes arrive.
 */
package cn.ralvolix.kyl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.ralvolix.kyl.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoaderOperate {

    /**
     * Single shared instance. It is public and static, so any caller can read it, but only
     * getInstance assigns it.
     */
    public static ImageLoaderOperate locoper = null;

    /**
     * Holds the context from the first getInstance call that passes a non-null argument. While it
     * stays null, every call rebuilds both option sets.
     */
    private static Context con = null;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Static, so both option sets are shared by every caller. They stay null until getInstance has
     * run, and every display method below reads one of them.
     */
    private static DisplayImageOptions options;
    private static DisplayImageOptions loadoptions;

    /**
     * conn is stored only while con is still null. Later calls with a different context keep the
     * first one and do not rebuild the options.
     */
    public static ImageLoaderOperate getInstance(Context conn) {
        if (locoper == null) {
            locoper = new ImageLoaderOperate();
        }
        if (con == null) {
            con = conn;

            // RoundedBitmapDisplayer(0) uses a corner radius of zero pixels, so the bitmap shows
            // without visible rounding.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.login_logo) // 设置图片下载期间显示的图片
                    .showImageForEmptyUri(R.drawable.login_logo) // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.login_logo) // 设置图片加载或解码过程中发生错误显示的图片
                    .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                    .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                    .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .displayer(new RoundedBitmapDisplayer(0))
                    .build(); // 构建完成

            // Same settings as options, except that no placeholder is shown during loading. That
            // leaves the view free for the progress bitmap drawn by
            // MyImageLoadingProgressListener.
            loadoptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(null)
                    .showImageForEmptyUri(R.drawable.load) // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.load) // 设置图片加载或解码过程中发生错误显示的图片
                    .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                    .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                    .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .displayer(new RoundedBitmapDisplayer(0))
                    .build(); // 构建完成
        }
        return locoper;
    }

    /**
     * Uses loadoptions and the fade-in listener but no progress listener, so the view keeps its
     * previous content until the image arrives.
     */
    public void loaderImagenomol(String imgurl, ImageView imgView) {

        imageLoader.displayImage(
                imgurl,
                imgView,
                loadoptions,
                new AnimateFirstDisplayListener());
    }

    /**
     * Default path: login_logo placeholders from options plus a one-time fade-in.
     */
    public void loaderImage(String imgurl, ImageView imgView) {

        imageLoader.displayImage(
                imgurl,
                imgView,
                options,
                new AnimateFirstDisplayListener());
    }

    /**
     * Adds a progress listener built with _c. Each progress update replaces the view content with
     * a progress bitmap until AnimateFirstDisplayListener sets the final image.
     */
    public void loaderImageloaddz(String imgurl, ImageView imgView, Context _c) {

        imageLoader.displayImage(
                imgurl,
                imgView,
                loadoptions,
                new AnimateFirstDisplayListener(),
                new MyImageLoadingProgressListener(_c));
    }

    /**
     * The caller supplies both the option set and the listener. The parameter named options
     * shadows the static field, so neither stored set is used here.
     */
    public void loaderImage(String imgurl, ImageView imgView,
                            DisplayImageOptions options,
                            SimpleImageLoadingListener simpleImageLoadingListener) {

        imageLoader.displayImage(
                imgurl,
                imgView,
                options,
                simpleImageLoadingListener);
    }

    /**
     * Works like loaderImageloaddz, but with the caller's loading listener in place of the fade-in
     * one.
     */
    public void loaderImagecartton(String imgurl, ImageView imgView,
                                   SimpleImageLoadingListener simpleImageLoadingListener, Context _c) {

        imageLoader.displayImage(
                imgurl,
                imgView,
                loadoptions,
                simpleImageLoadingListener,
                new MyImageLoadingProgressListener(_c));
    }

    /**
     * A new listener is made per request, but displayedImages is static. The record of shown URIs
     * is therefore shared by all listeners for the life of the process.
     */
    private static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * Grows by one entry per distinct URI and is never cleared in this class.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            // A null bitmap leaves the view as the loader set it and records nothing, so a later
            // success for the same URI still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Bitmaps taller than 4096 pixels go through Utils.zoomin only when Build.BRAND
                // exactly equals "Meizu" (case-sensitive). Every other case sets the bitmap
                // unchanged.
                if (loadedImage.getHeight() > 4096) {
                    // 手机做特别处理
                    if (Build.BRAND.equals("Meizu")) {
                        imageView.setImageBitmap(Utils.zoomin(loadedImage));
                    } else {
                        imageView.setImageBitmap(loadedImage);
                    }
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                // The 500 ms fade-in runs only on the first successful completion of each URI. For
                // example, a row that reloads the same URL a second time shows it without
                // animation.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    public class MyImageLoadingProgressListener implements
            ImageLoadingProgressListener {
        private Context c;

        public MyImageLoadingProgressListener(Context _c) {
            this.c = _c;
        }

        @Override
        public void onProgressUpdate(String imageUri, View view, int current,
                                     int total) {
            try {
                // The bitmap is sized from the view's current width, and the scale type switches
                // to FIT_START. In loaderImageloaddz, AnimateFirstDisplayListener later sets
                // FIT_CENTER when loading completes.
                Bitmap bitmap = Utils.getProgress(current, total, view.getWidth(), this.c);
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_START);
                ((ImageView) view).setImageBitmap(bitmap);
                // postInvalidate requests a redraw and may be called from a thread other than the
                // UI thread.
                view.postInvalidate();
            } catch (Exception e) {
                // Any failure, such as a ClassCastException from a view that is not an ImageView,
                // is logged and dropped so loading continues. Exceptions without a message are
                // dropped without logging.
                if (e != null && e.getMessage() != null) {
                    Log.d("onProgressUpdate", e.getMessage());
                }
            }
        }
    }

}
