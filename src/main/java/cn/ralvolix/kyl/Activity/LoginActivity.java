/*
 * Signs a user in either with an email and password or through a Sina Weibo authorization, then
 * stores the returned user record and starts a background service. Both paths build the same
 * signed request envelope and post it to the same login endpoint. They share one callback, which
 * shows and hides the progress dialog. The Weibo path runs in three steps: OAuth verification, a
 * profile fetch, then the login post. onActivityResult must pass SSO results on for the first step
 * to complete.
 */
package cn.ralvolix.kyl.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceLoginReqData;
import cn.ralvolix.kyl.model.EmailInfoData;
import cn.ralvolix.kyl.model.UserInfoData;
import cn.ralvolix.kyl.model.WebInfoData;
import cn.ralvolix.kyl.services.AServices;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * 用户登录
 */
public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.log_btn)
	private Button log_btn;
	@ViewInject(R.id.log_email)
	private EditText log_email;
	@ViewInject(R.id.log_pass)
	private EditText log_pass;
	@ViewInject(R.id.log_sign)
	private ImageView log_sign;
	@ViewInject(R.id.log_web)
	private ImageView log_web;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Injection fills the annotated view fields, so it must run before back is given its
		// listener.
		ViewUtils.inject(this);
		back.setOnClickListener(backClickListener);
		log_email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	/**
	 * One handler serves the three annotated views; the back icon is wired separately in onCreate.
	 */
	@OnClick(value = { R.id.log_btn, R.id.log_web, R.id.log_sign })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.log_btn: {

			String userString = log_email.getText().toString();
			if (userString != null && !userString.equals("")
					&& userString.length() >= 1) {
				if (Utils.emailCheck(userString)) {
					String passString = log_pass.getText().toString();
					if (passString != null && !passString.equals("")
							&& passString.length() >= 1) {
						 // An exception from building or sending the request is only printed, and
						 // no toast is shown.
						 try {
							Login(userString, passString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
						Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT)
								.show();
				} else
					Toast.makeText(this, "请输入合法的邮箱地址", Toast.LENGTH_SHORT)
							.show();
			} else
				Toast.makeText(this, "请输入登录邮箱", Toast.LENGTH_SHORT).show();

		}
			break;
		case R.id.log_web: {
			logWB();

		}
			break;
		case R.id.log_sign: {
			Intent i = new Intent(this, RegisterActivity.class);
			startActivity(i);
		}
			break;
		default:
			break;
		}
	}
	/**
	 * The current time in milliseconds serves as both the request id and the input to
	 * Utils.getSign, so the id and sign always come from the same value. The server's answer
	 * arrives in callBack, not here.
	 */
	private void Login(String userString, String passString) throws Exception {
		 BaseRequest<DeviceLoginReqData> baseCheckRequest = new BaseRequest<DeviceLoginReqData>();
		    DeviceLoginReqData deviceLoginReqData = new DeviceLoginReqData();
			long id = System.currentTimeMillis();
		
			baseCheckRequest.setId(id);
			baseCheckRequest.setCaller("android");
			baseCheckRequest.setSign(Utils.getSign(id));
			deviceLoginReqData.setKylDsn(MyApplication
					.getSharedPreferences("kylDsn"));
			deviceLoginReqData.setLoginMode("email");
			EmailInfoData emailInfoData = new EmailInfoData();
			emailInfoData.setEmail(userString);
			emailInfoData.setPassword(passString);
			deviceLoginReqData.setEmailInfo(emailInfoData);
			baseCheckRequest.setData(deviceLoginReqData);
			
			MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
					"https://api.service.example/api/terminal/user_login",
					Utils.getRequestParams(baseCheckRequest),
					callBack);
		
	}
	/**
	 * Both login paths use this callback, so an email or Weibo login ends in the same storage and
	 * navigation.
	 */
	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			showProgressDialog();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// Only HTTP 200 with a non-null body is parsed; any other status clears islog, and the
			// dialog is dismissed in every branch.
			if (responseInfo.statusCode == 200) {
				String str1 = responseInfo.result;
				if (str1 != null) {
					BaseResponse baseResponse = JSON.parseObject(str1,
							BaseResponse.class);
					// A false result means the server refused the login; its message is shown and
					// the screen stays open.
					if (baseResponse.getResult()) {
	// The data field is itself a JSON string, so it is parsed a second time into UserInfoData.
	UserInfoData	result = JSON.parseObject(baseResponse.getData(), UserInfoData.class);
	// Saves the user id, islog as the string "true", the whole record re-serialized and the label,
	// which also becomes the push tag.
	MyApplication.setKey("kylUid", result.getKylUid());
	MyApplication.setKey("islog", "true");
	MyApplication.setKey("userinfo", JSON.toJSONString(result));//保存该用户信息
	MyApplication.setKey("people", result.getLabel());
	XGPushManager.setTag(LoginActivity.this, result.getLabel());//设置消息推送标签
	// finish does not destroy the activity at once, so the service still starts, and the exit
	// animation is set after finish so that it applies.
	finish();
	startservices();
	overridePendingTransition(R.anim.activity_up, R.anim.activity_up_close);
					} else
						Toast.makeText(LoginActivity.this,
								baseResponse.getMessage(), Toast.LENGTH_SHORT)
								.show();

				}
			} else {
				MyApplication.setKey("islog", "");
			}
			dismissProgressDialog();
		}

		// A network failure only hides the dialog, with no message and no change to islog.
		@Override
		public void onFailure(HttpException error, String msg) {
			
			dismissProgressDialog();
		}
	};
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			finish();
			overridePendingTransition(R.anim.activity_up,
					R.anim.activity_up_close);

		}
	};


	/**
	 * 微博登录
	 */
	private void logWB() {
		// The SSO handler is installed before verification, so onActivityResult can look it up by
		// request code and hand it the authorization result.
		MyConstant.mController.getConfig().setSsoHandler(new SinaSsoHandler());
		MyConstant.mController.doOauthVerify(LoginActivity.this,
				SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						Log.d("onError", String.valueOf(e.getMessage()));
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						
						// Only a non-empty uid counts as success; onStart and onCancel do nothing,
						// so a cancelled authorization leaves the screen unchanged.
						if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
							getUserInfo();
						} else {
							Toast.makeText(LoginActivity.this, "授权失败",
									Toast.LENGTH_SHORT).show();
						}

					}
					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}
				});
	}

	
	
	private void getUserInfo() {
		MyConstant.mController.getPlatformInfo(LoginActivity.this,
				SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@SuppressLint("UseValueOf")
					@Override
					public void onComplete(int status, Map<String, Object> info) {
						if (status == 200 && info != null) {
try {
	// loginMode is saved as weibo before any profile field is read, so it is set even if parsing
	// or the request later stops.
	MyApplication.setKey("loginMode", "weibo");
	WebInfoData webinfo=new WebInfoData();
// Numeric fields are converted through their string form, so a missing key or a non-numeric value
// throws inside the try and no login post is sent. verified must already be a Boolean, since it is
// cast rather than parsed.
webinfo.setOpenid(new Long(info.get("uid").toString()));
webinfo.setFavouritesCount(Long.parseLong(info.get("favourites_count").toString()));
webinfo.setLocation(info.get("location").toString());
webinfo.setDescription(info.get("description").toString());
webinfo.setVerified((Boolean) info.get("verified"));
webinfo.setGender(Integer.parseInt(info.get("gender").toString()));
webinfo.setFriendsCount(Long.parseLong(info.get("friends_count").toString()));
webinfo.setScreenName(info.get("screen_name").toString());
webinfo.setFollowersCount(Long.parseLong(info.get("followers_count").toString()));
webinfo.setProfileImageUrl(info.get("profile_image_url").toString());
// Unlike the email path, the body is built by hand: the envelope is serialized to JSON and sent as
// a UTF-8 entity with a JSON content type header.
RequestParams params = new RequestParams();
params.addHeader("Content-Type", "application/json");
BaseRequest<DeviceLoginReqData> baseCheckRequest = new BaseRequest<DeviceLoginReqData>();
DeviceLoginReqData deviceLoginReqData = new DeviceLoginReqData();
// The same time value feeds both the id and the sign, as in Login.
long id = System.currentTimeMillis();

baseCheckRequest.setId(id);
baseCheckRequest.setCaller("android");
baseCheckRequest.setSign(Utils.getSign(id));
deviceLoginReqData.setKylDsn(MyApplication
		.getSharedPreferences("kylDsn"));
deviceLoginReqData.setLoginMode("weibo");
deviceLoginReqData.setWeiboInfo(webinfo);
baseCheckRequest.setData(deviceLoginReqData);
String str1 = JSON.toJSONString(baseCheckRequest);
StringEntity entity = new StringEntity(str1, "utf-8");
params.setBodyEntity(entity);
MyApplication.getHttpUtilsInstance().send(
		HttpRequest.HttpMethod.POST,
		"https://api.service.example/api/terminal/user_login",
		params,
		callBack);
} catch (Exception e) {
}	
								
						} else {
							// A status other than 200, or a null info map, is only logged.
							Log.d("TestData", "发生错误：" + status);
						}

					}

				});
	}
	private void startservices() {
		// Runs only after a successful login and starts AServices with the action myall.
		Intent i=new Intent(this, AServices.class);
		i.setAction("myall");
		startService(i);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 处理SSO授权回调 */
		UMSsoHandler ssoHandler = MyConstant.mController.getConfig()
				.getSsoHandler(requestCode);
		// A handler is only found when the request code belongs to a registered SSO handler;
		// otherwise the result passes through without further handling.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Page start and end are paired across onResume and onPause, so the time on this screen is
	    // recorded under the given page name.
	    MobclickAgent.onPageStart("SplashScreen"); //统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}
	@Override
	public void onBackPressed() {
		// Closes with the same finish and slide animation as the back icon, instead of the default
		// back behaviour.
		finish();
		overridePendingTransition(R.anim.activity_up,
				R.anim.activity_up_close);
	}
}
