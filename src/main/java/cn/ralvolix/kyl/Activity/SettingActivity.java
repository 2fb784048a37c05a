/*
 * A settings screen that shows the app version, keeps the notification switch in shared
 * preferences, and turns push registration on or off to match it. It also clears the cache
 * directory and links to the website, the feedback screen and the version update check. isClear
 * records whether the cache is already empty, either found so at start or emptied here, so that a
 * later tap deletes nothing again.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.utils.VersionUpdates;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingActivity extends BaseActivity{

	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.usertype)
	private TextView usertype;
	@ViewInject(R.id.usertype1)
	private TextView usertype1;
	@ViewInject(R.id.versionname)
	private TextView versionname;
	@ViewInject(R.id.version)
	private RelativeLayout version;
	@ViewInject(R.id.fk)
	private RelativeLayout fk;
	@ViewInject(R.id.clear)
	private RelativeLayout clear;
	@ViewInject(R.id.clear_arrow)
	private TextView clear_arrow;
	@ViewInject(R.id.clear_img)
	private ImageView clear_img;
	@ViewInject(R.id.tz_Toggle) 
	private CheckBox tz_Toggle;
	/**
	 * True once the cache is known to be empty; it is never reset while the screen is open.
	 */
	private boolean isClear = false;
	private String currentVer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		ViewUtils.inject(this);

		currentVer=Utils.getVerName(this);
		versionname.setText("快渔乐 "+currentVer);
		
		initView();
	}

	private void initView() {
		// The arrow is hidden in every case; only the icon reflects the cache state.
		clear_arrow.setVisibility(View.GONE);
		if (Utils.IsFolderNull(new File(MyConstant.CACHE_DIR))) {
			clear_img.setImageResource(R.drawable.trash_icon_empty);
			isClear = true;
		}
		// The switch is set before its listener is attached, so restoring the saved value does not
		// trigger push registration or unregistration.
		boolean b = MyApplication.getSharedPreferencesboolean("open_notification");
		if(b){
			tz_Toggle.setChecked(true);
		}else{
			tz_Toggle.setChecked(false);
		}
		tz_Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves the choice first, then registers or unregisters push using the application
				// context.
				MyApplication.setKey("open_notification", isChecked);
				if(isChecked){
					XGPushManager.registerPush(getApplicationContext());
				}else{
					XGPushManager.unregisterPush(getApplicationContext());
				}
			}
		});
	}

	@OnClick({R.id.back,R.id.usertype1,R.id.clear,R.id.fk,R.id.version })
	public void click(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.usertype1:
			Uri uri=Uri.parse("http://www.app.example");
			Intent urlintent=new Intent(Intent.ACTION_VIEW,uri);
			startActivity(urlintent);
			break;
		case R.id.clear:
			// This toast appears on every tap, even when isClear is true and nothing is deleted.
			Toast.makeText(this, "正在清除缓存...", Toast.LENGTH_SHORT).show();
			if(!isClear){
				// false keeps the cache directory itself and removes only what is inside it.
				deleteFolderFile(MyConstant.CACHE_DIR,false);
				Toast.makeText(this, "成功清除缓存！", Toast.LENGTH_SHORT).show();
				clear_img.setImageResource(R.drawable.trash_icon_empty);
				isClear=true;
			}
			break;
		case R.id.fk:
			Intent intent=new Intent();
			intent.setClass(this, FeedbackActivity.class);
			intent.putExtra("state", 2);
			startActivity(intent);
			break;
		case R.id.version:
			VersionUpdates.getInstance(). updateVersion(this,currentVer);
			break;
		}
	}

	/**
	 * Deletes depth-first: children are always removed with deleteThisPath true, and a directory
	 * goes only if it is empty once its children are gone. Example: for cache/a/b.jpg,
	 * (cache,false) calls (cache/a,true), which deletes b.jpg, then deletes the now-empty a, and
	 * cache itself stays. Any exception is swallowed, so whatever has not yet been deleted stays
	 * in place.
	 */
	public void deleteFolderFile(String filePath,boolean deleteThisPath){
		if(!TextUtils.isEmpty(filePath)){
			try{
				File file=new File(filePath);
				if(file.isDirectory()){
					File files[]=file.listFiles();
					for(int i=0;i<files.length;i++){
						File f=files[i];
						deleteFolderFile(f.getAbsolutePath(),true);
					}
				}
				if(deleteThisPath){
					if(!file.isDirectory()){
						file.delete();
					}else{
						if(file.listFiles().length==0){
							file.delete();
						}
					}
				}
			}catch(Exception e){
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}
	@Override public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
