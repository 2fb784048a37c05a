/*
 * Screen that submits one report for a piece of content. onCreate takes an action string and an
 * info id from the launching intent's "Bundle" extra, and tapping btn_jb posts them through jubao.
 * Tapping pro, or a status-200 reply from the server, closes the screen with a fade. Analytics
 * page tracking opens in onResume and closes in onPause under the same page name.
 */
package cn.ralvolix.kyl.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

public class JBActivity extends Activity {

	@ViewInject(R.id.pro)
	private TextView pro;
	@ViewInject(R.id.btn_jb)
	private TextView btn_jb;
	
	private String actString;
	private int id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jb);
		ViewUtils.inject(this);
		
		// The launcher must supply a Bundle under the key "Bundle"; a missing "id" entry reads as
		// 0 through Bundle.getInt.
		Bundle bundle = getIntent().getBundleExtra("Bundle");
		actString = bundle.getString("action");
		id = bundle.getInt("id");	
	}
	
	@OnClick({R.id.pro,R.id.btn_jb})
	public void click(View v) {
		switch (v.getId()) {
		case R.id.pro:
			goBack();
			break;
		case R.id.btn_jb:
			// Only exceptions thrown synchronously while jubao builds and queues the request reach
			// this catch; network errors arrive later in onFailure.
			try {
				jubao();
			} catch (Exception e) {
				Toast.makeText(JBActivity.this, "举报失败！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Sends the stored action and info id to log_action, tagged with caller "android" and the
	 * saved kylDsn and kylUid. The click handler shows the failure toast for any exception thrown
	 * while building the request.
	 */
	private void jubao()throws Exception {
		DeviceActionReq r = new DeviceActionReq();
		r.setAction(actString);
		r.setInfoId(id);
		r.setCaller("android");
		r.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		r.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		HttpUtils h = MyApplication.getHttpUtilsInstance();
		String url_jubao = "http://api.app.example/api/content/log_action";
		h.send(HttpRequest.HttpMethod.POST, url_jubao,Utils.getRequestParams(r),
			    new RequestCallBack<String>() {
			        @Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			        	String responseStr = responseInfo.result;
			        	// A non-200 reply leaves the screen open with no message. With status 200
			        	// the screen closes whether or not the parsed result is true, and the
			        	// success toast shows only when it is true.
			        	if(responseInfo.statusCode==200){
			        		if(responseStr!=null){
			        			BaseResponse br=JSON.parseObject(responseStr,BaseResponse.class);
			        			if(br.getResult()){
			        				Toast.makeText(JBActivity.this, "举报成功！", Toast.LENGTH_SHORT).show();
			        			}
			        		}
			        		goBack();
			        	}
			        }

			        @Override
			        public void onFailure(HttpException error, 
			        		String msg) {
			        	Toast.makeText(JBActivity.this, "举报失败！",
								Toast.LENGTH_SHORT).show();
			        }
			});
	}
	private void goBack(){
		finish();
		// Replaces the default exit transition for the closing started by finish just above.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
		
	@Override
	public void onResume() {
		super.onResume();
		// This page name must match the one passed to onPageEnd in onPause, so each page start is
		// paired with an end.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
	}
	@Override
	public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("SplashScreen");
			MobclickAgent.onPause(this);
	}
}
