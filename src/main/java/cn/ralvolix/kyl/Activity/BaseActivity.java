/*
 * Base for the app's screens: each one registers itself with ManageActivity when created and
 * unregisters when destroyed, so other screens can find open instances by class. It also owns one
 * loading dialog, built on first use, that both show methods reuse; they differ only in whether
 * the back key may cancel it.
 */
package cn.ralvolix.kyl.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.utils.ManageActivity;

/**
 * 所有页面的基类：在 ManageActivity 里登记，提供加载中对话框
 */
public class BaseActivity extends FragmentActivity {

	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This registration is what lets ContentActivity look up an open MainActivity,
		// ListActivity or MycollectActivity.
		ManageActivity.getInstance().add(this);
	}

	@Override
	protected void onDestroy() {
		ManageActivity.getInstance().remove(this);
		super.onDestroy();
	}

	/** 加载中对话框，返回键可以取消 */
	public void showProgressDialog() {
		showProgressDialog(true);
	}

	/** 加载中对话框，不能取消（等请求结束后 dismissProgressDialog） */
	public void showProgressDialogNoCancel() {
		showProgressDialog(false);
	}

	/**
	 * The dialog is built only on the first call. Later calls just reset whether it can be
	 * cancelled, so calling show twice never stacks two dialogs.
	 */
	private void showProgressDialog(boolean cancelable) {
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.MyDialogStyle);
			progressDialog.setContentView(R.layout.custom_progress_dialog);
		}
		progressDialog.setCancelable(cancelable);
		// Touching outside never closes it in either mode.
		progressDialog.setCanceledOnTouchOutside(false);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
