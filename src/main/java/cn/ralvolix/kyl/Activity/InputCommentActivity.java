/*
 * Collects one comment and returns it to the caller through setResult. Send trims the text,
 * refuses an empty one with a toast, and otherwise finishes with the result. Back and the back key
 * close the screen with a slide-down animation and set no result, so the caller gets the default
 * cancelled code.
 */
package cn.ralvolix.kyl.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralvolix.kyl.R;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Comment input: returns result code 1 with the typed text under "comment" to the screen that asked for it
 * (CommentDZActivity with request code 2, ImageTextFragment 3, CartoonFragment 4); the caller posts
 * it. An empty comment is refused here and nothing is returned.
 */
public class InputCommentActivity extends Activity {

	@ViewInject(R.id.edittext_commemt)
	private EditText edittext_commemt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		ViewUtils.inject(this);
		edittext_commemt.requestFocus();
	}

	@OnClick({ R.id.back_text, R.id.send })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			goBack();
			break;
		case R.id.send:
			// Because of the trim, input made only of spaces counts as empty.
			String comment = edittext_commemt.getText().toString().trim();
			if (comment.length() == 0) {
				Toast.makeText(this, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("comment", comment);
			// The code is 1, not RESULT_OK (-1), so callers must test for 1.
			setResult(1, data);
			goBack();
			break;
		default:
			break;
		}
	}

	private void goBack() {
		finish();
		// Called after finish so this animation replaces the default close transition.
		overridePendingTransition(R.anim.activity_up, R.anim.activity_up_close);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_up, R.anim.activity_up_close);
	}
}
