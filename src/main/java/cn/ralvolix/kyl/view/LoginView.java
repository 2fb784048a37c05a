/*
 * Shows the login screen and runs third-party login. The user authorizes through the shared social
 * controller, the platform profile is fetched and stored under "userinfo", and the profile is
 * wrapped in a signed login request that is posted to the server. One shared callback stores the
 * returned kylUid and login flag, then finishes the hosting activity and starts AServices. The
 * context must be a LoginActivity, because the callback casts it to show and dismiss the progress
 * dialog and to finish it.
 */
package cn.ralvolix.kyl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.Activity.LoginActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceLoginReqData;
import cn.ralvolix.kyl.model.DeviceLoginResp;
import cn.ralvolix.kyl.model.QqInfoData;
import cn.ralvolix.kyl.model.WebInfoData;
import cn.ralvolix.kyl.services.AServices;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * 登录界面的view
 * 类名称：LoginView
 */
public class LoginView extends LinearLayout {
	/**
	 * Used for toasts, for starting the service and for the LoginActivity casts in the request
	 * callback.
	 */
	private Context mContext;
	private OnClickListener tryClick;
	
	public LoginView(Context context,OnClickListener l) {
		super(context);
		this.tryClick = l;
		this.mContext = context;
		// Runs after tryClick is stored, because InitView attaches it to the start button.
		InitView(context);
	}
	/**
	 * 初始化主界面
	 */
	private void InitView(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.view_login, null);
		LinearLayout qq = (LinearLayout) rootView.findViewById(R.id.log_qq);
		LinearLayout wb = (LinearLayout) rootView.findViewById(R.id.log_sina);
		qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logQQ();
			}
		});
		wb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logWB();
			}
		});
		// The QQ row is wired but hidden, so only the Weibo and try buttons can be reached.
		qq.setVisibility(View.GONE);
		TextView starttry = (TextView) rootView.findViewById(R.id.Startsys);
		starttry.setOnClickListener(tryClick);
		addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Authorizes with QQ through the shared controller, and on a non-empty uid continues to
	 * getQQUserInfo.
	 */
	private void logQQ(){
		// 用到的平台（qq）
		MyConstant.mController.doOauthVerify(mContext, SHARE_MEDIA.QQ,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value,
							SHARE_MEDIA platform) {
						// Authorization counts as successful only when the returned bundle carries
						// a non-empty uid. Any other result shows an authorization-failed toast.
						if (value != null
								&& !TextUtils.isEmpty(value
										.getString("uid"))) {
							getQQUserInfo();
						} else {
							Toast.makeText(mContext, "授权失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}
				});
	}
	
	/**
	 * Sets a Sina SSO handler on the shared controller's config, authorizes with Weibo, and on a
	 * non-empty uid continues to getUserInfo.
	 */
	private void logWB(){
		// 添加新浪微博的SSO授权
		MyConstant.mController.getConfig().setSsoHandler(
				new SinaSsoHandler());
		// 用到的平台（新浪微博）
		MyConstant.mController.doOauthVerify(mContext, SHARE_MEDIA.SINA,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Log.d("onError", String.valueOf(e.getMessage()));
					}

					@Override
					public void onComplete(Bundle value,
							SHARE_MEDIA platform) {
						if (value != null
								&& !TextUtils.isEmpty(value
										.getString("uid"))) {
							getUserInfo();
						} else {
							Toast.makeText(mContext, "授权失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}

				});
	}

	/*
	 * 获取QQ用户信息
	 */
	private void getQQUserInfo() {
		MyConstant.mController.getPlatformInfo(mContext, SHARE_MEDIA.QQ,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// The code proceeds only on a 200 status with a profile map. Otherwise it
						// logs the status and sends nothing.
						if (status == 200 && info != null) {
							// Any exception while building or sending the request is caught and
							// ignored, so nothing is posted and no message is shown.
							try {
								MyApplication.setKey("loginMode", "qq");
								QqInfoData qqinfo = new QqInfoData();
								qqinfo.setOpenid((Long) info.get("uid"));
								MyApplication.setKey("userinfo",
										JSON.toJSONString(qqinfo));
								// 传递服务器
								RequestParams params = new RequestParams();
								params.addHeader("Content-Type",
										"application/json");
								BaseRequest<DeviceLoginReqData> baseCheckRequest = new BaseRequest<DeviceLoginReqData>();
								DeviceLoginReqData deviceLoginReqData = new DeviceLoginReqData();
								// The current time in milliseconds is both the request id and the
								// input to Utils.getSign, so the id and the sign are built from
								// the same value.
								long id = System.currentTimeMillis();
								baseCheckRequest.setId(id);
								baseCheckRequest.setCaller("android");
								baseCheckRequest.setSign(Utils.getSign(id));
								deviceLoginReqData.setKylDsn(MyApplication
										.getSharedPreferences("kylDsn"));
								deviceLoginReqData.setLoginMode("weibo");
								deviceLoginReqData.setQqInfo(qqinfo);
								baseCheckRequest.setData(deviceLoginReqData);
								String jsonString = JSON
										.toJSONString(baseCheckRequest);
								StringEntity stringEntity = new StringEntity(
										jsonString, "utf-8");
								params.setBodyEntity(stringEntity);
								MyApplication
										.getHttpUtilsInstance()
										.send(HttpRequest.HttpMethod.POST,
												"https://api.app.example/api/terminal/user_login",
												params, callBack);
							} catch (Exception e) {

							}
						} else {
							Log.d("TestData", "发生错误：" + status);
						}
					}
				});
	}

	/**
	 * 登录
	 */
	private RequestCallBack<String> callBack = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			((LoginActivity) mContext).showProgressDialog();
		}

		@Override
		public void onSuccess(ResponseInfo<String> response) {
			// A 200 response with a true result stores kylUid and sets islog to "true", and a
			// non-200 status clears islog. A 200 response with a false result or a null body
			// changes neither.
			if (response.statusCode == 200) {
				String result = response.result;
				if (result != null) {
					BaseResponse resp = JSON.parseObject(result,
							BaseResponse.class);
					if (resp.getResult()) {
						String data = resp.getData();
						DeviceLoginResp devicelogin = JSON.parseObject(
								data, DeviceLoginResp.class);
						MyApplication.setKey("kylUid", devicelogin.getKylUid());
						MyApplication.setKey("islog", "true");
					}
				}
			}else{
				MyApplication.setKey("islog", "");
			}
			((LoginActivity) mContext).dismissProgressDialog();
			((LoginActivity) mContext).finish();
			// This point is reached after any HTTP success, so the activity is finished and
			// AServices is started whether or not the server accepted the login.
			startservices();
			((LoginActivity) mContext).overridePendingTransition(R.anim.activity_up, R.anim.activity_up_close);
		}

		// On a network failure only the dialog is dismissed, and the activity stays open for
		// another try.
		@Override
		public void onFailure(HttpException error, String msg) {
			((LoginActivity) mContext).dismissProgressDialog();
		}
	};

	
	
	/*
	 * 获取新浪用户信息
	 */
	private void getUserInfo() {
		MyConstant.mController.getPlatformInfo(mContext, SHARE_MEDIA.SINA,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {

					}

					@SuppressLint("UseValueOf")
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						if (status == 200 && info != null) {
							try {
								MyApplication.setKey("loginMode", "weibo");
								WebInfoData webinfo = new WebInfoData();
								// Each profile field is read and converted without null checks. A
								// missing key throws, and the catch below drops the whole login
								// before anything is posted.
								webinfo.setOpenid(new Long(info.get("uid")
										.toString()));
								webinfo.setFavouritesCount(Long.parseLong(info
										.get("favourites_count").toString()));
								webinfo.setLocation(info.get("location").toString());
								webinfo.setDescription(info.get("description").toString());
								webinfo.setVerified((Boolean) info.get("verified"));
								webinfo.setGender(Integer.parseInt(info.get("gender").toString()));
								webinfo.setFriendsCount(Long.parseLong(info.get("friends_count").toString()));
								webinfo.setScreenName(info.get("screen_name").toString());
								webinfo.setFollowersCount(Long.parseLong(info.get("followers_count").toString()));
								webinfo.setProfileImageUrl(info.get("profile_image_url").toString());
								// The profile is saved locally before the server call, so it
								// remains even if the request later fails.
								MyApplication.setKey("userinfo",JSON.toJSONString(webinfo));
								// 传递服务器
								RequestParams params = new RequestParams();
								params.addHeader("Content-Type",
										"application/json");
								BaseRequest<DeviceLoginReqData> baseCheckRequest = new BaseRequest<DeviceLoginReqData>();
								DeviceLoginReqData deviceLoginReqData = new DeviceLoginReqData();
								long id = System.currentTimeMillis();
								baseCheckRequest.setId(id);
								baseCheckRequest.setCaller("android");
								baseCheckRequest.setSign(Utils.getSign(id));
								deviceLoginReqData.setKylDsn(MyApplication
										.getSharedPreferences("kylDsn"));
								deviceLoginReqData.setLoginMode("weibo");
								deviceLoginReqData.setWeiboInfo(webinfo);
								baseCheckRequest.setData(deviceLoginReqData);
								String jsonString = JSON
										.toJSONString(baseCheckRequest);
								StringEntity stringEntity = new StringEntity(
										jsonString, "utf-8");
								params.setBodyEntity(stringEntity);
								MyApplication
										.getHttpUtilsInstance()
										.send(HttpRequest.HttpMethod.POST,
												"https://api.app.example/api/terminal/user_login",
												params, callBack);
							} catch (Exception e) {

							}
						} else {
							Log.d("TestData", "发生错误：" + status);
						}
					}
				});
	}

	private void startservices(){
		// Starts AServices with the "myall" action after the login response has been handled.
		Intent i = new Intent(mContext, AServices.class);
		i.setAction("myall");
		mContext.startService(i);
	}
}
