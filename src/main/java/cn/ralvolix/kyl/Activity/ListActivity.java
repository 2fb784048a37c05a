/*
 * Shows content categories as a swipeable set of tabbed pages. initView sizes the tab indicator,
 * posts an empty JSON object to category_list, and on a successful reply builds one fragment and
 * one radio button per category, in the same order, then attaches the pager adapter. setListener
 * links the two: selecting a page clicks the radio button at that position, and checking a button
 * restyles the tabs, slides the indicator, moves the pager and scrolls the tab strip. Each
 * button's id is its index, so a checked id is used directly as a category, page and child
 * position.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.fragment.CategoryDZFragment;
import cn.ralvolix.kyl.fragment.CategoryFragment;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.ContentType;
import cn.ralvolix.kyl.model.DeviceCategoryResp;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.SyncHorizontalScrollView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class ListActivity extends CancelBaseActivity {
	
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.iv_nav_indicator)
	private ImageView iv_nav_indicator;
	@ViewInject(R.id.iv_nav_left)
	private ImageView iv_nav_left;
	@ViewInject(R.id.iv_nav_right)
	private ImageView iv_nav_right;
	@ViewInject(R.id.mViewPager)
	public ViewPager mViewPager;
	@ViewInject(R.id.mHsv)
	private SyncHorizontalScrollView mHsv;
	@ViewInject(R.id.rl_nav)
	private RelativeLayout rl_nav;
	@ViewInject(R.id.rg_nav_content)
	private RadioGroup rg_nav_content;
	
	public TabFragmentPagerAdapter mAdapter;
	
	private LayoutInflater mInflater;
	/**
	 * Left x of the tab the indicator last moved to; each slide starts from here.
	 */
	private int currentIndicatorLeft = 0;
	/**
	 * Width of every tab and of the indicator, one sixth of the screen width, so six tabs fill the
	 * visible strip.
	 */
	private int indicatorWidth;	
	
	private List<DeviceCategoryResp> categorys;
	/**
	 * Shared with the pager adapter, which reads its size live; entries are only added, never
	 * removed.
	 */
	private List<Fragment> fgms = new ArrayList<Fragment>();
	/**
	 * Index of the tab currently drawn in the selected style, so the next check can restore its
	 * plain style.
	 */
	private int currentid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {
		}
		setContentView(R.layout.activity_list);
		ViewUtils.inject(this);
		initView();
	}
	/**
	 * Opens the login screen with the upward slide animations in place of the default transition.
	 */
	public void OpenLog() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_up_open,R.anim.activity_up);
	}
	@OnClick(R.id.back_text)
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			finish();
			break;
		default:
			break;
		}
	}
	private void initView() {
		
		iv_nav_indicator.setVisibility(View.INVISIBLE);
		// For example, a 1080 px wide screen gives 180 px tabs and a 180 px indicator.
		indicatorWidth = Utils.getMetrics(this).widthPixels / 6;
        ViewGroup.LayoutParams cursor_Params = iv_nav_indicator.getLayoutParams();
        cursor_Params.width = indicatorWidth;// 初始化滑动条的宽度
        iv_nav_indicator.setLayoutParams(cursor_Params);
        mHsv.setSomeParam(rl_nav, iv_nav_left, iv_nav_right,this);
        
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StringEntity stringEntity = null;
		try {
			// The category request sends an empty JSON object as its body, with a JSON content
			// type.
			stringEntity = new StringEntity("{}", "utf-8");
		} catch (UnsupportedEncodingException e1) {
		}
		RequestParams params = new RequestParams();
		params.setBodyEntity(stringEntity);
		params.addHeader("Content-Type", "application/json");
		
		HttpUtils h = MyApplication.getHttpUtilsInstance();
		h.send(HttpRequest.HttpMethod.POST, "http://api.app.example/api/content/category_list",params,
			    new RequestCallBack<String>() {

			        @Override
			        public void onStart() {
			        }

			        @Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			        	String responseStr = responseInfo.result;			        	
			        	if(responseStr!=null){
			        		BaseResponse br=JSON.parseObject(responseStr,BaseResponse.class);
			        		if(br.getResult()){
			        			// categorys, fgms and the radio group's children are filled in
			        			// lockstep, so index i refers to the same category in all three.
			        			categorys=JSON.parseArray(br.getData(), DeviceCategoryResp.class);		        			
			        			for (int i = 0; i < categorys.size(); i++) {
			        				DeviceCategoryResp item=categorys.get(i);
			        				ContentType ct=JSON.parseObject(item.getContentType(),ContentType.class);
			        				
			        				// A content type with id 2 gets CategoryDZFragment; every
			        				// other type gets CategoryFragment.
			        				if(ct.getId()==2){
			        					Fragment frg = new CategoryDZFragment(item);
				        				fgms.add(frg);
			        				}else{
			        					Fragment frg = new CategoryFragment(item);
				        				fgms.add(frg);
			        				}
			        				
			        				RadioButton rb = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
			        				// Using the loop index as the view id is what lets
			        				// onCheckedChanged treat checkedId as a list and page index.
			        				rb.setId(i);
			        				rb.setText(item.getName());
			        				rb.setLayoutParams(new ViewGroup.LayoutParams(indicatorWidth,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		        					rb.setTextSize(15.0F);
		        					rb.setTextColor(Color.parseColor("#999999"));
		        					
			        				// The first tab starts in the selected style, with its
			        				// category color at 20 sp instead of grey at 15 sp, and
			        				// currentid records it so a later check can restore its plain
			        				// style.
			        				if(i==0){//默认选中第一个
			        					rb.setTextColor(Color.parseColor(item.getColor()));
		        						rb.setTextSize(20.0F);
		        						currentid=0;
			        				}
			        				rg_nav_content.addView(rb);		        				
			        			}
			        			// The adapter is set only after every fragment is added, because
			        			// getCount reads the list size.
			        			mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fgms);
			        			mViewPager.setAdapter(mAdapter);
			        		}
			        	}
			        }
			        // A failed request leaves the pager empty and the tab group without buttons.
			        @Override
			        public void onFailure(HttpException error, String msg) {			        	
			        }
		});
		// Runs right after the request is queued and before the reply arrives, so both listeners
		// look up tabs and categories only when an event fires.
		setListener();
	}
	private void setListener(){
		/**
		 * ViewPager滑动监听,切换窗体
		 */
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Clicking the matching button checks it, which runs onCheckedChanged and restyles
				// the tabs; the size check skips pages that have no button yet.
				if(ListActivity.this.rg_nav_content != null && rg_nav_content.getChildCount() > position){
					((RadioButton)ListActivity.this.rg_nav_content.getChildAt(position)).performClick();
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		/**
		 * 导航点击监听
		 */
		rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {	
				// getChildAt gives null for a negative or out-of-range id, so events with no
				// matching tab do nothing.
				if (rg_nav_content.getChildAt(checkedId) != null) {	
					DeviceCategoryResp categroy=categorys.get(checkedId);//颜色
					// Only a change of tab swaps styles: the old tab goes back to grey 15 sp and
					// the new one takes its category color at 20 sp.
					if(checkedId!=currentid){
						((RadioButton)rg_nav_content.getChildAt(currentid)).setTextSize(15.0F);
						((RadioButton)rg_nav_content.getChildAt(currentid)).setTextColor(Color.parseColor("#999999"));
						((RadioButton)rg_nav_content.getChildAt(checkedId)).setTextSize(20.0F);
						((RadioButton)rg_nav_content.getChildAt(checkedId)).setTextColor(Color.parseColor(categroy.getColor()));		
						currentid=checkedId;
					}
					// Slides the indicator from the last tab's left edge to the new one over 100
					// ms; setFillAfter keeps it at the end point.
					TranslateAnimation animation = new TranslateAnimation(
							currentIndicatorLeft, 
							((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft(), 0f, 0f);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(100);
					animation.setFillAfter(true);
					iv_nav_indicator.startAnimation(animation);										
					
					mViewPager.setCurrentItem(checkedId);
					// Stored after the animation is built, so the next slide starts from this tab.
					currentIndicatorLeft = ((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft();
					// Scrolls so the chosen tab sits where the third tab begins. With 180 px tabs,
					// index 4 scrolls to 720 - 360 = 360, and indexes 0 and 1 scroll to 0.
					mHsv.smoothScrollTo((checkedId>1)?
							((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft()-((RadioButton)rg_nav_content.getChildAt(2)).getLeft():0, 0);
				}
			}
		});
	}
	/**
	 * Serves the fragments built in initView position for position, holding the same list object
	 * that initView keeps filling.
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> list;
		public TabFragmentPagerAdapter(FragmentManager fm, List<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();		
	}
}
