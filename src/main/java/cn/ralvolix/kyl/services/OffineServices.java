/*
 * Runs as a started background service that fills local storage with offline content over Wi-Fi.
 * Start intents, and a Wi-Fi check at creation, pick a numeric state; posting offRunnable to the
 * handler then acts on it by resuming or stopping all downloads or by requesting the offline list.
 * Each list entry is stored, its cover is queued, and its details are fetched either as JSON item
 * data or as an HTML page whose assets are rewritten to local paths. While fewer than 36 unread
 * offline entries exist and each round adds some, the list callback posts another fetch.
 */
package cn.ralvolix.kyl.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.download.DownloadManager;
import cn.ralvolix.kyl.download.DownloadService;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.ContentType;
import cn.ralvolix.kyl.model.DbTWHtmlData;
import cn.ralvolix.kyl.model.DeviceContentDetailReq;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.model.DeviceMainContentReq;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.model.MainContentImage;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OffineServices extends Service {

	/**
	 * Serves both as the value Utils.getNetType is compared with and as a start action; NOWIFI and
	 * ADDOFFINE are the other actions onStartCommand recognises.
	 */
	public static final String WIFI = "wifi";
	public static final String NOWIFI = "nowifi";
	public static final String ADDOFFINE="addoffineline";
	/**
	 * Set in onCreate; every cover, image, page asset and style file queued by this service goes
	 * through it.
	 */
	private DownloadManager downloadManager;

	@Override
	public IBinder onBind(Intent arg0) {

		// No binding is offered, so the service is driven only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		
		downloadManager = DownloadService.getDownloadManager(getApplicationContext());
		// The offline, GIF and HTML directories are created up front because downloads and saved
		// pages are written straight into them.
		File kyl=new File(MyConstant.OFFLINE_DIR);
		if(!kyl.exists()){
			kyl.mkdirs();
		}
		File gfilekyl=new File(MyConstant.GIF_DIR);
		if(!gfilekyl.exists()){
			gfilekyl.mkdirs();
		}
		File hfilekyl=new File(MyConstant.HTML_DIR);
		if(!hfilekyl.exists()){
			hfilekyl.mkdirs();
		}
		// Any failure here, in the network check or in the count, leaves the service idle until a
		// start intent arrives.
		try {
			if (Utils.getNetType(OffineServices.this).equals(WIFI)) {
				// Counts stored entries that are offline and not yet read; below 36 the service
				// both resumes downloads and fetches more (state 3), otherwise it only resumes
				// (state 1).
				long c=MyApplication.getDbUtilsInstance().count(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", true).and("isreading", "=", false));
				if(c<36){
					state=3;
				}else{
					state=1;					
				}
				handler.post(offRunnable);

			}
		} catch (Exception e) {
		}
		
		
	}

	/**
	 * Read by offRunnable when it runs: 1 resumes, 2 stops, 3 resumes and fetches the list, 4
	 * fetches the list only while on Wi-Fi. Written by onCreate, onStartCommand and
	 * contentCallBack.
	 */
	private int state = 1;
	/**
	 * Created with the service on its main thread, so offRunnable and the state it reads run there
	 * as well.
	 */
	Handler handler = new Handler();
	Runnable offRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				switch (state) {
				case 1:
					downloadManager.resumeAllDownload();

					break;
				case 2:
					downloadManager.stopAllDownload();

					break;
				case 3:
					
					downloadManager.resumeAllDownload();
					getMain();
					break;
				case 4:

					// State 4 rechecks the network because it is reached from the list callback
					// and the ADDOFFINE action, neither of which checks Wi-Fi itself.
					if (Utils.getNetType(OffineServices.this).equals(WIFI)) {
						getMain();
					}
					break;

				default:
					break;
				}

			} catch (Exception e) {

			}
		}
	};
	/*
	 * 获取离线目录
	 */
	private RequestCallBack<String> contentCallBack = new RequestCallBack<String>() {
		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;

				try {

					
					// Taken before anything is saved, so the count at the end shows whether this
					// round added unread entries.
					long before=MyApplication.getDbUtilsInstance().count(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", true).and("isreading", "=", false));
					if (result != null) {
						BaseResponse br = JSON.parseObject(result,
								BaseResponse.class);
						if (br.getResult()) {
							List<DeviceMainContentResp> list = JSON.parseArray(
									br.getData(), DeviceMainContentResp.class);
							for (DeviceMainContentResp dcr : list) {
								// Marking the entry offline makes it part of the unread-offline
								// count that decides whether to fetch more.
								dcr.setOffline(true);

								try {
									MyApplication.getDbUtilsInstance()
											.saveOrUpdate(dcr);
								} catch (Exception e) {
								}
								MainContentImage mainContentImage=new MainContentImage();
								mainContentImage.setLocalUrl(dcr.getCoverPicUrl());
								mainContentImage.setId(dcr.getId());
								mainContentImage.setIsfinish(false);
								String filename=Utils.getUrlName(dcr.getCoverPicUrl());
								
								// The cover is queued and its image row saved only when its file
								// name resolves inside OFFLINE_DIR; otherwise the entry is kept
								// without a cover download.
								if (isInDir(MyConstant.OFFLINE_DIR, filename)) {
								mainContentImage.setPath(MyConstant.OFFLINE_DIR+filename);								
									
									try
									{
										
										downloadManager.addNewDownload(dcr.getCoverPicUrl(),
												filename, MyConstant.OFFLINE_DIR+filename, true,
												false, dcr.getId(),DownloadManager.TYPE_COVER);
										MyApplication.getDbUtilsInstance().saveOrUpdate(mainContentImage);
									}
									catch(DbException e){
										
									}
								}
							
								// Content type id 1 is fetched as a rendered HTML page by snap id;
								// any other id requests item details for the entry's
								// comma-separated ids.
								ContentType lasttype = JSON.parseObject(dcr.getContentType(), ContentType.class);
								if (lasttype.getId() != 1) {
									getcontent(lasttype.getId(), dcr.getIds(),
											dcr.getId());
								} else {
									String cur_url = "http://www.funapp.example/content/snap_detail/"
											+ dcr.getId() + "?client=android";
									getcontent(cur_url, dcr.getId());

								}
							}
						}
					}
					//数据库中未读的离线数据少于36条、且这次有所增加时继续获取
					
					long count=MyApplication.getDbUtilsInstance().count(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", true).and("isreading", "=", false));
					// Example: before 20 and count 30 posts another fetch; if a round adds nothing
					// (30 and 30) the loop stops, so an unchanged list is not requested forever;
					// at 36 or more it stops too.
					if(count<36&&count>before){
						state=4;
						handler.post(offRunnable);
					}
				} catch (Exception e) {
					Log.d("erreor", String.valueOf(e.getMessage()));
				}

			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	/*
	 * 请求离线目录列表
	 */
	private void getMain() {
		// The request carries device identifiers from shared preferences, and its response is
		// handled by contentCallBack.
		DeviceMainContentReq contenReq = new DeviceMainContentReq();
		contenReq.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		contenReq.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		try {
			MyApplication.getHttpUtilsInstance().send(
					HttpRequest.HttpMethod.POST,
					"http://api.funapp.example/api/content/snap_list",
					Utils.getRequestParams(contenReq), contentCallBack);
		} catch (Exception e) {
		}
	}

	/*
	 * 获取请求正文信息
	 */
	private void getcontent(int contype, String ids, int snapid) {
		DeviceContentDetailReq creq = new DeviceContentDetailReq();
		creq.setIds(ids);
		// Size is the number of comma-separated ids, e.g. "4,7,9" gives 3.
		creq.setSize(ids.split(",").length);
		try {
			// A new ContentCallBack per request keeps each response tied to its own content type
			// and snap id.
			MyApplication.getHttpUtilsInstance().send(
					HttpRequest.HttpMethod.POST,
					"http://api.funapp.example/api/content/snap_detail",
					Utils.getRequestParams(creq), new ContentCallBack(contype, snapid));

		} catch (Exception e) {
			Log.d("erreor", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Handles one detail response, linking each returned item back to its snap entry through
	 * setSnapid before it is saved.
	 */
	public class ContentCallBack extends RequestCallBack<String> {

		private int contype;
		private int snapid;


		public ContentCallBack(int _contype, int _snapid) {
			contype = _contype;
			snapid = _snapid;

		}
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					try {
						BaseResponse br = JSON.parseObject(result,
								BaseResponse.class);
						if (br.getResult()) {
							List<DeviceContentDetailResp> lists=JSON.parseArray(br.getData(), DeviceContentDetailResp.class);
							for( DeviceContentDetailResp deviceContentResp:lists)
							{
								deviceContentResp.setSnapid(snapid);
								// Type 2 items carry one cover image as JSON; other types carry a
								// JSON array of images. An item with no image JSON is marked
								// finished at once, since nothing will be downloaded for it.
								if (contype == 2) {
									if (deviceContentResp.getCoverImage() == null) {
										deviceContentResp.setFinish(true);
									} else {
										ContentImage cimage = JSON.parseObject(
												deviceContentResp.getCoverImage(),
												ContentImage.class);									
										
											addImage(cimage,deviceContentResp.getId(),contype);
										
									}
								} else {
									if(deviceContentResp.getContentImages()==null){
										deviceContentResp.setFinish(true);
									}else
									{
										List<ContentImage> cimages=JSON.parseArray(deviceContentResp.getContentImages(), ContentImage.class);
										for(ContentImage cimage:cimages)
										{
											
												addImage(cimage, deviceContentResp.getId(), contype);
											
										}
										
									}
								}
																
								try {
									MyApplication.getDbUtilsInstance().saveOrUpdate(deviceContentResp);
								} catch (Exception e) {
								}
								// Called after each item is saved, with the snap id this callback
								// was built for.
								Utils.isMainFinish(snapid);
							}
						}
					} catch (Exception e) {
					}
				}

			}

		

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			

		}

	}

	
	/**
	 * 放入下载图片队列中
	 */
	private void addImage(ContentImage cimage,int id,int contentType){
		// 队列中加入此条对象
		cimage.setContentid(id);
		// Image rows are linked to their item id and content type before saving, while the
		// download itself is tagged with the image's own id.
		cimage.setContentType(contentType);
		cimage.setIsfinish(false);
		String filename=Utils.getUrlName(cimage.getLocalUrl());		
		String path="";
		// 判断是否为gif
		if (filename.substring(filename.lastIndexOf(".") + 1).equals("gif")) {
			// A name that would resolve outside its directory ends the method before anything is
			// queued or saved.
			if (!isInDir(MyConstant.GIF_DIR, filename)) {
				return;
			}
			path=MyConstant.GIF_DIR+filename;
		} else {
			if (!isInDir(MyConstant.OFFLINE_DIR, filename)) {
				return;
			}
		    path=MyConstant.OFFLINE_DIR +filename;
		}
		cimage.setPath(path);
		try {
			downloadManager.addNewDownload(cimage.getLocalUrl(),
			filename, path, true,
					false, cimage.getId(),contentType);
		} catch (DbException e) {
			
		}
		try {
			MyApplication.getDbUtilsInstance().saveOrUpdate(cimage);
		} catch (DbException e) {
			
		}
		
	}
	private void getcontent(final String url, final int id) {
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET,
				url, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (responseInfo.statusCode == 200) {
							String rsult = responseInfo.result;
							DbTWHtmlData mData = new DbTWHtmlData();
							mData.setIsfinish(false);
							mData.setSpid(id);
							mData.setUrl(url);
							// Each snap page is saved under HTML_DIR named by snap id, e.g. id 42
							// gives HTML_DIR + "42.html"; the row is stored unfinished before the
							// page is written.
							String path = MyConstant.HTML_DIR + id + ".html";
							mData.setPath(path);
							try {
								MyApplication.getDbUtilsInstance().saveOrUpdate(mData);
							} catch (Exception e) {
							}

							try {
								// Downloads queued for this page are tagged with the snap id and
								// TYPE_HTML.
								goHtml(rsult, getApplicationContext(), DownloadManager.TYPE_HTML, path,id);
							} catch (Exception e) {
							}
						}
					}
				});
	}

	/**
	 * Rewrites asset references to local paths, queues each asset, then writes the modified
	 * document to path. Head src and href assets go to CSS_DIR and are named by getUrlName below;
	 * body src assets go to OFFLINE_DIR and use Utils.getUrlName.
	 */
	private void goHtml(String html, Context con, int contype, String path,int id)
			throws Exception {

		Document doc = Jsoup.parse(html);
		if (doc != null) {
			Elements hearelement = doc.getElementsByTag("head");
			for (Element head : hearelement) {

				Elements href = head.select("[href]");
				Elements scr = head.select("[src]");
				for (Element sElement : scr) {
					String imgurl = sElement.attr("src");
					String filename=getUrlName(imgurl);
					if (!isInDir(MyConstant.CSS_DIR, filename)) {
						continue;
					}
					File file=new File(MyConstant.CSS_DIR + filename);
					// A src asset is queued only while its file is not yet on disk.
					sElement.attr("src", MyConstant.CSS_DIR + filename);
					if(!file.exists()){
						downloadManager.addNewDownload(imgurl, filename, MyConstant.CSS_DIR + filename, true, false, id,contype);
					}
				}

				for (Element hElement : href) {
					String imgurl = hElement.attr("href");
					String filename=getUrlName(imgurl);
					if (!isInDir(MyConstant.CSS_DIR, filename)) {
						continue;
					}
					
					// Unlike head src assets, href assets are queued whether or not the file
					// already exists.
					hElement.attr("href", MyConstant.CSS_DIR + filename);
					downloadManager.addNewDownload(imgurl, filename, MyConstant.CSS_DIR + filename, true, false, id,contype);

				}
			}
			Elements element = doc.getElementsByTag("body");
			for (Element body : element) {
				Elements scr = body.select("[src]");
				
				for (Element image : scr) {
					String imgurl = image.attr("src");
					String filename=Utils.getUrlName(imgurl);
					if (!isInDir(MyConstant.OFFLINE_DIR, filename)) {
						continue;
					}
					
					// The attribute is rewritten before saving so the stored page points at the
					// local copy.
					image.attr("src", MyConstant.OFFLINE_DIR + filename);
					downloadManager.addNewDownload(imgurl, filename, MyConstant.OFFLINE_DIR + filename, true, false, id,contype);

				}
			}

			save(doc, con, path);

		}
	}
	
	/**
	 * Builds a local name from the last path segment, prefixed with the query text starting three
	 * characters after the last '?'. Example: "x/b.css?v=12" gives prefix "12", path "x/b.css",
	 * name "12b.css". A null url or a query shorter than three characters throws inside the try,
	 * and the empty name returned is then rejected by isInDir.
	 */
	public static String getUrlName(String url)
	{
		String Name="";
		try{
		String prefix="";
		if(url.contains("?"))
		{
			prefix=url.substring(url.lastIndexOf("?")+3);
			url=url.substring(0, url.lastIndexOf("?"));
		}
		
		 Name=prefix+url.substring(url.lastIndexOf("/")+1);
		Log.d("filename", Name);
		}catch(Exception e){
			
		}
		return Name;
		
	}

	/**
	 * Rejects names such as "../x.png" by resolving both paths canonically and requiring the
	 * target to lie strictly below dir; the bare directory, a null name or a resolution error
	 * gives false. dir is joined without a separator, so it must end with one.
	 */
	private static boolean isInDir(String dir, String filename) {
		if (filename == null) {
			return false;
		}
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir + filename).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static void save(Document doc, Context con, String path)
			throws Exception {

		File myCaptureFile = new File(path);
		// Opened in overwrite mode, so refetching a snap replaces its page; the serialized
		// document is written as UTF-8.
		FileOutputStream fos = new FileOutputStream(myCaptureFile, false);
		OutputStreamWriter osw;

		osw = new OutputStreamWriter(fos, "utf-8");

		osw.write(doc.html());
		osw.close();

	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A START_STICKY restart delivers a null intent, which leaves state untouched and posts
		// nothing.
		if (intent != null) {

			String action = intent.getAction();
			if (WIFI.equals(action)) {
				long count=0;
				try{
				 count=MyApplication.getDbUtilsInstance().count(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", true).and("isreading", "=", false));
				}catch(DbException e){
					
				}
				// A failed count leaves count at 0, so it is treated as below 36.
				if(count<36){
					state=3;
				}else{
					state=1;					
				}
				

			} else if (NOWIFI.equals(action)) {
				state = 2;
			}else if(ADDOFFINE.equals(action)){
				long count=0;
				try{
					count=MyApplication.getDbUtilsInstance().count(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", true).and("isreading", "=", false));
				}catch(DbException e){
					
				}
				// At 36 or more, ADDOFFINE keeps whatever state was set before, and that state is
				// still run below.
				if(count<36){
					state=4;
				}				
			}

			// Any non-null intent posts the runnable, including unknown actions, which rerun the
			// current state.
			handler.post(offRunnable);

		}

		return START_STICKY;
	}

}
