/*
 * Passes null instead of the saved state to the base onCreate, so saved fragments are never
 * restored and subclasses rebuild only from their Intent.
 */
package cn.ralvolix.kyl.Activity;

import android.os.Bundle;

/**
 * 自己重建全部内容的页面（主页、分类页、看图页）的基类：放弃系统保存的状态，
 * 不让 FragmentManager 恢复旧的 Fragment，页面按 Intent 和数据重新建立
 */
public class CancelBaseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
	}
}
