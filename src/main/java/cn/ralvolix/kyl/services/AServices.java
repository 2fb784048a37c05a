/*
 * Background Android service that pulls the user's favorites and comments from the server into the
 * local xUtils database and uploads stored reading logs. onCreate starts all three requests. Later
 * start intents whose action is one of the UPDATA_ constants run the fetches again, and each call
 * asks for the next page of 100 through its own counter. Replies arrive on the RequestCallBack
 * fields, which insert rows not yet stored and announce new data with an ordered broadcast
 * carrying the matching action. The reading-log callback raises error counts and prunes the
 * uploaded rows.
 */
package cn.ralvolix.kyl.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbRedingLogData;
import cn.ralvolix.kyl.model.DeviceGetMycollectReq;
import cn.ralvolix.kyl.model.DeviceReadingLogReq;
import cn.ralvolix.kyl.model.DeviceReadingLogResp;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class AServices extends Service {
	
    /**
     * Last requested page for comments and for favorites. Each fetch increments its counter before
     * sending, so the first request asks for page 1 and the next for page 2, until UPDATA_ALL
     * resets both to 0.
     */
    private int compageNumber = 0;
    private int colpageNumber = 0;
    
    public static final String UPDATA_ALL = "myall";
    public static final String UPDATA_MYCOLLECT = "mycollect";
    public static final String UPDATA_MYCOMMENT = "mycomment";
    
	/**
	 * Returning null means clients cannot bind; the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{  
		super.onCreate();
		// Any exception, such as a database failure while reading the logs, is swallowed so the
		// service still starts. The calls only queue asynchronous requests, and their results come
		// back later through the callbacks.
		try {
			getMyComment();
			getMyCollect();
			upReadingLog();
		} catch (Exception e) {
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // The intent can be null when the system restarts a sticky service, so the action is read
	    // only when an intent is present.
	    if (intent != null) {
			String action = intent.getAction();
			LogUtils.d("action:"+action);
            try {
				if (UPDATA_MYCOLLECT.equals(action)) {
					getMyCollect();
				}else if (UPDATA_MYCOMMENT.equals(action)) {
					getMyComment();
				}else if (UPDATA_ALL.equals(action)) {
					// Resetting both counters makes the following fetches start again at page 1.
					compageNumber=0;
					colpageNumber=0;
					getMyCollect();
					getMyComment();
				}
			} catch (Exception e) {
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent is handled above.
		return START_STICKY;

	}
	
	private void getMyCollect() throws Exception{
		colpageNumber++;
    	BaseRequest<DeviceGetMycollectReq> baseCheckRequest = new BaseRequest<DeviceGetMycollectReq>();
		// The current time serves as the request id and as the input to Utils.getSign, so the id
		// and the sign always come from the same value.
		long id = System.currentTimeMillis();
		baseCheckRequest.setId(id);
		baseCheckRequest.setCaller("android");
		baseCheckRequest.setSign(Utils.getSign(id));
		DeviceGetMycollectReq get = new DeviceGetMycollectReq();
		get.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		get.setPageNumber(colpageNumber);
		get.setPageSize(100);
		baseCheckRequest.setData(get);
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, "http://api.app.example/api/personal/collects",
				Utils.getRequestParams(baseCheckRequest), callBack);
	}
	/**
	 * Works like getMyCollect but uses its own page counter, the comments URL and comcallBack,
	 * while reusing the DeviceGetMycollectReq body.
	 */
	private void getMyComment() throws Exception{
		compageNumber++;
    	BaseRequest<DeviceGetMycollectReq> baseCheckRequest = new BaseRequest<DeviceGetMycollectReq>();
    	long id = System.currentTimeMillis();
		baseCheckRequest.setId(id);
		baseCheckRequest.setCaller("android");
		baseCheckRequest.setSign(Utils.getSign(id));
		DeviceGetMycollectReq get = new DeviceGetMycollectReq();
		get.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		get.setPageNumber(compageNumber);
		get.setPageSize(100);
		baseCheckRequest.setData(get);
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, "http://api.app.example/api/personal/comments",
				Utils.getRequestParams(baseCheckRequest), comcallBack);
	}

	
	/**
	 * Handles the favorites reply. Only a 200 status with a non-null body and a true result flag
	 * is processed, and the data string must hold a lists array of DbCollectData.
	 */
	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse baseResponse = JSON.parseObject(result,
							BaseResponse.class);
					if (baseResponse.getResult()) {
						String data = baseResponse.getData();
						JSONObject dataObject = JSON.parseObject(data);
						String lists = dataObject.getString("lists");
						List<DbCollectData> collects = JSON.parseArray(lists, DbCollectData.class);
						if (collects.size()>0) {
							for (int i = 0;i<collects.size();i++) {
								DbCollectData dbCollectData = collects.get(i);
								DbCollectData dbc;
								// Looking up the id first means stored rows are never overwritten;
								// only missing ones are saved. A DbException on one item skips
								// that item, and the loop continues.
								try {
									dbc = MyApplication.getDbUtilsInstance().findById(DbCollectData.class, dbCollectData.getId());
									if (dbc == null) {
										MyApplication.getDbUtilsInstance().saveOrUpdate(dbCollectData);
									}
								} catch (DbException e) {
								}
								
							}
							// Sent whenever the page had at least one item, even if every item was
							// already stored; an empty page sends nothing.
							sendBroadCast(UPDATA_MYCOLLECT);
						}
					}
				}
			}
		}

		// Failures are ignored. The page counter has already advanced, so the next fetch asks for
		// the following page.
		@Override
		public void onFailure(HttpException error, String msg) {
		}

	};
	
	
	/**
	 * Follows the same flow as callBack, for comments: CommentData rows are inserted only when
	 * their id is absent, and UPDATA_MYCOMMENT is broadcast for any non-empty page.
	 */
	private RequestCallBack<String> comcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse baseResponse = JSON.parseObject(result,
							BaseResponse.class);
					if (baseResponse.getResult()) {
						String data = baseResponse.getData();
						JSONObject dataObject = JSON.parseObject(data);
						String lists = dataObject.getString("lists");
						List<CommentData> comments = JSON.parseArray(lists, CommentData.class);
						if (comments.size()>0) {
							for (int i = 0;i<comments.size();i++) {
								CommentData comment = comments.get(i);
								CommentData dbc;
								try {
									dbc = MyApplication.getDbUtilsInstance().findById(CommentData.class, comment.getId());
									if (dbc == null) {
										MyApplication.getDbUtilsInstance().saveOrUpdate(comment);
									}
								} catch (DbException e) {
								}
								
							}
							sendBroadCast(UPDATA_MYCOMMENT);
						}
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};
	
	
	/**
	 * Posts DeviceReadingLogReq directly, without wrapping it in BaseRequest with an id and a sign
	 * as the fetches do.
	 */
	private void upReadingLog() throws Exception{
    	List<DbRedingLogData> all = MyApplication.getDbUtilsInstance().findAll(DbRedingLogData.class);
    	int size = all.size();
    	// When no logs are stored, nothing is sent. For example, 3 stored rows give total 3 and a
    	// list of those 3 rows.
    	if (size>0) {
    		DeviceReadingLogReq deviceRedReq = new DeviceReadingLogReq();
        	deviceRedReq.setCaller("android");
        	deviceRedReq.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
        	deviceRedReq.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
        	deviceRedReq.setTotal(size);
        	deviceRedReq.setReadingLogs(all);
    		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, "http://api.app.example/api/content/reading_log", Utils.getRequestParams(deviceRedReq),redcallBack);
		}
    }
    
    private RequestCallBack<String> redcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse baseResponse = JSON.parseObject(result, BaseResponse.class);
					if (baseResponse.getResult()) {
						String data = baseResponse.getData();
						DeviceReadingLogResp logResp = JSON.parseObject(data, DeviceReadingLogResp.class);
						
						try {
							DbUtils db = MyApplication.getDbUtilsInstance();
							// count one more error on every log the server rejected
							if (logResp.getFailure()>0) {
								// Rows are matched on the _id column against the id list from the
								// response.
								List<DbRedingLogData> readingLogIds = db.findAll(DbRedingLogData.class,WhereBuilder.b("_id","  in", logResp.getLogIds())); 
								for (int i = 0;i<readingLogIds.size();i++) {
									DbRedingLogData dbRedingLogData = readingLogIds.get(i);
									int error = dbRedingLogData.getError();
									dbRedingLogData.setError(error+1);
									db.saveOrUpdate(dbRedingLogData);
									
								}
							}
							// Keeps only rows whose error equals 1 and whose _id is in logIds, and
							// deletes every other row. For example, with logIds [4,7], row 4 now
							// at error 1 and row 9 at error 0, only row 4 remains. This delete
							// also runs when failure is 0.
							db.delete(DbRedingLogData.class,WhereBuilder.b("error"," <> ",1).or("_id", "not in", logResp.getLogIds()));	
						} catch (Exception e) {
							// Any error here is printed, and the delete is skipped, so the rows
							// stay until the next upload.
							e.printStackTrace();
						}	
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {}
	};
	
	
	/**
	 * Sends an ordered broadcast whose action is the given string, with no receiver permission, so
	 * receivers registered for that action get it in priority order.
	 */
	public void sendBroadCast(String actin) {
		Intent intent = new Intent();
		intent.setAction(actin);
		sendOrderedBroadcast(intent,null);
	}
	
}
