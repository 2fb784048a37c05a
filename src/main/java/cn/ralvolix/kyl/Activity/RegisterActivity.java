/*
 * Registers a new account in two chained asynchronous POST requests once the form has passed local
 * checks. The button handler validates the email, nickname, password and confirmation, stores the
 * first three in fields, and sends a uniqueness check for the email. When that check answers
 * "true", checkcallBack calls Register with the stored fields, and callBack closes the screen on
 * success or shows the server message. The progress dialog is opened when the first request starts
 * and stays up across both requests until a callback dismisses it.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceCheckEmailReq;
import cn.ralvolix.kyl.model.DeviceRegisterreq;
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

public class RegisterActivity extends BaseActivity {

	@ViewInject(R.id.back) private ImageView back;
	@ViewInject(R.id.reg_btn) private Button reg_btn;
	@ViewInject(R.id.reg_email) private EditText reg_email;
	@ViewInject(R.id.reg_name) private EditText reg_name;
	@ViewInject(R.id.reg_pass) private EditText reg_pass;
	@ViewInject(R.id.reg_pass_sure) private EditText reg_pass_sure;

	/**
	 * Validated input is kept here between the click and the asynchronous check response, which
	 * reads it when it starts registration.
	 */
	private String userString;
	private String nameString;
	private String pass;

	/**
	 * First stage. Its onStart shows the dialog that also covers the second request, because
	 * callBack's onStart shows nothing.
	 */
	private RequestCallBack<String> checkcallBack=new RequestCallBack<String>(){
		@Override
		public void onStart() {
			showProgressDialog();
		}
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if(responseInfo.statusCode==200){
				String result=responseInfo.result;
				if(result!=null){
					BaseResponse response=JSON.parseObject(result,BaseResponse.class);
					if(response.getResult()){
						// The data field holds the string "true" when the email is still free; any
						// other value is treated as already taken.
						if(response.getData().equals("true")){
							try {
								Register(userString,nameString,pass);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							dismissProgressDialog();
							Toast.makeText(RegisterActivity.this, "该邮箱已被注册！请重新输入！", Toast.LENGTH_SHORT).show();
						}
					}else{
						dismissProgressDialog();
						Toast.makeText(RegisterActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		@Override
		public void onFailure(HttpException arg0, String arg1) {
			dismissProgressDialog();
		}
	};

	/**
	 * Second stage. A successful result closes the registration screen.
	 */
	private RequestCallBack<String> callBack=new RequestCallBack<String>(){
		@Override
		public void onStart() {
		}
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if(responseInfo.statusCode==200){
				String result=responseInfo.result;
				if(result!=null){
					BaseResponse response=JSON.parseObject(result,BaseResponse.class);
					if(response.getResult()){	
						Toast.makeText(RegisterActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
						RegisterActivity.this.finish();
					}else{
						Toast.makeText(RegisterActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Runs after either branch; finish() only schedules the close, so the dialog is still
			// dismissed.
			RegisterActivity.this.dismissProgressDialog();
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			dismissProgressDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ViewUtils.inject(this);
		// Back is wired by hand because the @OnClick handler below covers only the register
		// button.
		back.setOnClickListener(l);
		reg_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

	}

	View.OnClickListener l=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};


	/**
	 * Each failed check breaks out of the switch, so only the first failing field's toast appears
	 * and no request is sent. For example, password "abc" with confirmation "abd" reaches the
	 * mismatch toast and stops there.
	 */
	@OnClick({ R.id.reg_btn })
	public void click(View v){
		switch (v.getId()) {
		case R.id.reg_btn:
			userString=reg_email.getText().toString();
			// Empty text falls to the else branch; whitespace-only text passes because nothing
			// trims it.
			if(userString!=null&&!userString.equals("")&&userString.length()>=1){

			}else{
				Toast.makeText(RegisterActivity.this, "请输入登录邮箱", Toast.LENGTH_SHORT).show();
				break;
			}

			if(Utils.emailCheck(userString)){
				
			}else{
				Toast.makeText(RegisterActivity.this, "请输入合法的邮箱地址", Toast.LENGTH_SHORT).show();
				break;
			}

			nameString=reg_name.getText().toString();
			if(nameString!=null&&!nameString.equals("")&&nameString.length()>=1){

			}else{
				Toast.makeText(RegisterActivity.this, "请输入您的昵称", Toast.LENGTH_SHORT).show();
				break;
			}

			pass=reg_pass.getText().toString();
			if(pass!=null&&!pass.equals("")&&pass.length()>=1){

			}else{
				Toast.makeText(RegisterActivity.this, "请输入登录密码", Toast.LENGTH_SHORT).show();
				break;
			}
			String pass_sure=reg_pass_sure.getText().toString();
			if(pass_sure!=null&&!pass_sure.equals("")&&pass_sure.length()>=1){

			}else{
				Toast.makeText(RegisterActivity.this, "请再次输入登录密码", Toast.LENGTH_SHORT).show();
				break;
			}
			// Exact, case-sensitive comparison, done only after both fields are known to be
			// non-empty.
			if(!pass_sure.equals(pass)){
				Toast.makeText(RegisterActivity.this, "您两次输入的密码不一致，请重新输入登录密码", Toast.LENGTH_SHORT).show();
				break;
			}

			try {
				CheckEmail(userString);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * The current time in milliseconds serves as the request id, and the sign is computed from
	 * that same id. The payload names the field to check ("email"), its value, and the device
	 * value stored under "kylDsn".
	 */
	private void CheckEmail(String userString) throws Exception{
		BaseRequest<DeviceCheckEmailReq> baseCheckRequest=new BaseRequest<DeviceCheckEmailReq>();
		DeviceCheckEmailReq deviceCheckEmailReq=new DeviceCheckEmailReq();
		long id=System.currentTimeMillis();

		baseCheckRequest.setId(id);
		baseCheckRequest.setCaller("android");
		baseCheckRequest.setSign(Utils.getSign(id));

		deviceCheckEmailReq.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		deviceCheckEmailReq.setCheckField("email");
		deviceCheckEmailReq.setCheckValue(userString);

		baseCheckRequest.setData(deviceCheckEmailReq);
		HttpUtils http = MyApplication.getHttpUtilsInstance();
		String url="https://api.app.example/api/terminal/check_unique";
		http.send(HttpRequest.HttpMethod.POST,
				url,
				Utils.getRequestParams(baseCheckRequest),
				checkcallBack);
	}

	/**
	 * Uses the same envelope as CheckEmail with a fresh timestamp id and sign, carrying the email,
	 * password and nickname.
	 */
	private void Register(String userString,String nameString,String pass) throws Exception{
		BaseRequest<DeviceRegisterreq> baseCheckRequest=new BaseRequest<DeviceRegisterreq>();
		DeviceRegisterreq deviceRegisterreq=new DeviceRegisterreq();
		long id=System.currentTimeMillis();

		baseCheckRequest.setId(id);
		baseCheckRequest.setCaller("android");
		baseCheckRequest.setSign(Utils.getSign(id));

		deviceRegisterreq.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		deviceRegisterreq.setEmail(userString);
		deviceRegisterreq.setPassword(pass);
		deviceRegisterreq.setNickName(nameString);

		baseCheckRequest.setData(deviceRegisterreq);
		HttpUtils http = MyApplication.getHttpUtilsInstance();
		String url="https://api.app.example/api/terminal/user_register";
		http.send(HttpRequest.HttpMethod.POST,
				url,
				Utils.getRequestParams(baseCheckRequest),
				callBack);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onResume() {
		super.onResume();
		// Analytics page start and resume, paired with the end and pause calls in onPause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	@Override public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * Back closes the screen directly.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
