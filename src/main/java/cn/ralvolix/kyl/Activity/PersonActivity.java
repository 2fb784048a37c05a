/*
 * Shows the profile hub. Its layout depends on whether the stored "islog" preference equals
 * "true", and that is checked again on every resume. A signed-in user sees a name, avatar and
 * group text taken from stored preferences, and can open saved items, comments or the group
 * picker. A guest tapping those entries is sent to the login screen instead. Logging out blanks
 * the stored session keys and restarts at the welcome screen.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.UserInfoData;
import cn.ralvolix.kyl.model.WebInfoData;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.view.CircleImageView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

public class PersonActivity extends BaseActivity {
	@ViewInject(R.id.myfav) private RelativeLayout myfav;
	@ViewInject(R.id.userimage) private CircleImageView userimage;
	@ViewInject(R.id.mycomment) private RelativeLayout mycomment;
	@ViewInject(R.id.change) private RelativeLayout changetype;
	@ViewInject(R.id.more) private RelativeLayout more;
	@ViewInject(R.id.logout) private RelativeLayout logout;
	@ViewInject(R.id.username) private TextView username;
	@ViewInject(R.id.login) private Button login;
	@ViewInject(R.id.usertype) private TextView usertype;
	@ViewInject(R.id.userinfo) private LinearLayout userinfo;
	@ViewInject(R.id.back) private ImageView back;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_people);
		ViewUtils.inject(this);
		initView();
	}
	/**
	 * Stored "userinfo" JSON is parsed first as UserInfoData. Only when that yields null is it
	 * parsed as WebInfoData, whose screen name and profile image are then shown. In the
	 * UserInfoData branch, the login_logo image stays unless the avatar URL is non-null and
	 * non-empty.
	 */
	private void initView() {
		if(MyApplication.getSharedPreferences("islog").equals("true")){
			login.setVisibility(View.GONE);
			userinfo.setVisibility(View.VISIBLE);
			logout.setVisibility(View.VISIBLE);
			userimage.setImageResource(R.drawable.login_logo);
			usertype.setText(MyApplication.getSharedPreferences("people")+"青年");
			UserInfoData infoData = JSON.parseObject(MyApplication.getSharedPreferences("userinfo"),UserInfoData.class);
			if(infoData==null){
				WebInfoData webInfoData = JSON.parseObject(MyApplication.getSharedPreferences("userinfo"),WebInfoData.class);
				if(webInfoData!=null){
					username.setText(webInfoData.getScreenName());
					ImageLoaderOperate.getInstance(this).loaderImage(webInfoData.getProfileImageUrl(), userimage);
				}
			}else{
				username.setText(infoData.getNickName());
				if(infoData.getAvatarUrl()!=null&&!infoData.getAvatarUrl().equals("")){
					ImageLoaderOperate.getInstance(this).loaderImage(infoData.getAvatarUrl(), userimage);
				}
			}
		}else{
			login.setVisibility(View.VISIBLE);
			userinfo.setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
			userimage.setImageResource(R.drawable.logo_guest);
		}
	}
	@OnClick( { 
		R.id.myfav,R.id.mycomment,R.id.change,
		R.id.more,R.id.back,R.id.userimage,
		R.id.logout,R.id.login
		
	}) 
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// The avatar and the login button share one path. They open login only for a guest and do
		// nothing once the user is signed in.
		case R.id.userimage:
		case R.id.login:
			if(!MyApplication.getSharedPreferences("islog").equals("true")){
				login();
			}
			break;
		case R.id.myfav:
			if(MyApplication.getSharedPreferences("islog").equals("true")){
				Intent i = new Intent(this, MycollectActivity.class);
				startActivity(i);
			}else{
				login();
			}
			break;
		case R.id.mycomment:
			if(MyApplication.getSharedPreferences("islog").equals("true")){
				Intent i = new Intent(this, MycommentActivity.class);
				startActivity(i);
			}else{
				login();
			}
			break;
		// The group picker gets from 2 and slides up with the same animation pair as login.
		case R.id.change:
			if(MyApplication.getSharedPreferences("islog").equals("true")){
				Intent i = new Intent(this, GuideActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("from", 2);
				i.putExtra("Bundle", argument);
				startActivity(i);
				overridePendingTransition(R.anim.activity_up_open,R.anim.activity_up);
			}else{
				login();
			}
			break;
		case R.id.more:
			// Settings opens for everyone, without the login check.
			Intent i = new Intent(this, SettingActivity.class);
			startActivity(i);
			break;
		case R.id.logout:
			logOut();
			break;
		}
	}



	private void login(){
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_up_open,R.anim.activity_up);
	}
	/**
	 * Blanking "islog" is what makes initView and the click handlers treat the user as a guest.
	 * "kylUid", which both list screens use to filter their queries, is blanked too. This screen
	 * finishes before the welcome screen starts.
	 */
	private void logOut(){
		MyApplication.setKey("islog", "");
		MyApplication.setKey("userinfo", "");
		MyApplication.setKey("kylUid", "");
		finish();
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		// initView runs again on each resume, so any change to the stored login state since
		// onCreate shows without recreating the activity.
		initView();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
