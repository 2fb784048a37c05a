/*
 * Downloads a file from a URL to a local path and, on success, records a DbGifData row keyed by
 * that path. A DownloadListener receives progress, completion and failure, and myDownloadListener
 * posts each one to a Handler to redraw an ImageView.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.model.DbGifData;
import cn.ralvolix.kyl.utils.Utils;

import com.lidroid.xutils.exception.DbException;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class DonwGifTask {
	
	public static void setSaveFile(final String urlStr,final String path,final DownloadListener downloadListener){
		FinalHttp httpUtils=new FinalHttp();
		httpUtils.download(urlStr, path, true, new AjaxCallBack<File>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				downloadListener.cancel();
			}
			
			@Override
			public void onLoading(long count, long current) {
				// The arguments change order here: the library's current byte count becomes
				// progress and its total becomes max.
				downloadListener.pushProgress(current, count);
			}
			
			@Override
			public void onSuccess(File t) {
				//以地址存储，为后面判断此条数据的本地文件是否存在
				downloadListener.completed();
				// Completion is reported before the save, so isGif returns false until
				// saveOrUpdate finishes; using the path as id makes a repeat download update its
				// row.
				DbGifData gifData=new DbGifData();
				gifData.setId(path);
				gifData.setPath(path);
				gifData.setUrl(urlStr);
				try {
					MyApplication.getDbUtilsInstance().saveOrUpdate(gifData);
				} catch (DbException e) {
					// On a database error the file stays on disk but has no row, so isGif reports
					// it as missing.
					e.printStackTrace();
				}
			}
		});
	}
	
	
	
	/**
	 * No-op defaults let a subclass override only the callbacks it needs.
	 */
	public static class DownloadListener{
		public void pushProgress(long progress, long max){}
		public void completed(){}
		public void cancel(){}
	}
	
	public static class myDownloadListener extends DownloadListener{
		
		final ImageView gifImageView;
		final String path;
		final Context mContext;
		private Handler gHandler;
		final int witch;
		
		public myDownloadListener(ImageView _gifImageView,String _path,Handler _gHandler,Context _mContext,int _witch){
			this.gifImageView=_gifImageView;
			this.path=_path;
			this.gHandler=_gHandler;
			this.mContext=_mContext;
			this.witch=_witch;
		}
		
		@Override
		public void pushProgress(final long progress, final long max) {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					gifImageView.setImageBitmap(Utils.getProgress(progress,max,witch,mContext));
				}
			});
		}
		
		@Override
		public void completed() {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					gifImageView.setImageURI(Uri.parse(path));
				}
			});
		}
		
		@Override
		public void cancel() {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					// Failure shows the progress image for 1 of 100.
					gifImageView.setImageBitmap(Utils.getProgress(1L,100L,witch,mContext));
				}
			});
		}
		
	}
	
	/**
	 * 匹配本地gif是否存在
	 */
	public static boolean isGif(String id){
		File file=new File(id);
		// Returns true only when the file exists and a row with this id is found; a database error
		// counts as not found.
		if(file.exists()){
			try {
				DbGifData dbGifData=MyApplication.getDbUtilsInstance().findById(DbGifData.class, id);
				if(dbGifData!=null)
					return true;
			} catch (DbException e) {
			}
		}
		return false;
	}
	
}
