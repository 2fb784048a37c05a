/*
 * Shows one content item and steps to the next one. onCreate reads the "Bundle" extra and hands
 * the item to showContent. showContent turns any of four item classes into a type, id, ids string,
 * page URL and offline flag, then either reuses the fragment already shown for that type or
 * replaces it. The next button finds the source list screen through ManageActivity and asks it for
 * the following item, so it works only while that screen is still open. currentType links
 * showContent to onKeyDown, which passes back presses to the image-text fragment first.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.fragment.CartoonFragment;
import cn.ralvolix.kyl.fragment.CategoryFragment;
import cn.ralvolix.kyl.fragment.DuanziFragment;
import cn.ralvolix.kyl.fragment.ImageTextFragment;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.ContentType;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DeviceCategoryContentResp;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.utils.ManageActivity;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * Shows one item in the fragment of its content type (1 image-text in ImageTextFragment, 2 jokes in
 * DuanziFragment, 3 comics in CartoonFragment). The Bundle "Bundle" carries "from" (1 main feed,
 * 2 a category, 3 my collections, 4 my comments) and "Content", the item of that list; from a
 * category also "Conttype", "Conttypename" and "color". The next control asks the list the item
 * came from for its following item.
 */
public class ContentActivity extends BaseActivity {

	@ViewInject(R.id.content_type)
	private TextView content_type;
	@ViewInject(R.id.cartoon_page)
	private TextView cartoon_page;
	@ViewInject(R.id.tool_next)
	private TextView tool_next;

	/** The category name of the shown item; CartoonView keeps it in a collect record. */
	public String conttypeName;

	/**
	 * Read once in onCreate; getNextContent uses it to choose which list screen to ask.
	 */
	private int from;
	/**
	 * Set only when opened from a category. It stays 0 otherwise, and 0 leaves the colour of
	 * content_type unchanged.
	 */
	private int mColor;
	/**
	 * Set only when from is 2; showContent takes the content type of category items from it.
	 */
	private ContentType conttype;
	/** Content type id of the fragment now shown, 0 before the first one. */
	private int currentType = 0;

	private ImageTextFragment twFragment;
	private DuanziFragment dzFragment;
	private CartoonFragment mhFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		ViewUtils.inject(this);
		Bundle b = getIntent().getBundleExtra("Bundle");
		from = b.getInt("from");
		if (from == 2) {
			conttype = (ContentType) b.getSerializable("Conttype");
			conttypeName = b.getString("Conttypename");
			mColor = b.getInt("color");
		}
		// My comments have no list to step on through.
		if (from == 4) {
			tool_next.setVisibility(View.GONE);
		}
		showContent(b.getSerializable("Content"));
	}

	/**
	 * Starts LoginActivity with an upward slide animation in place of the default transition.
	 */
	public void OpenLog() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_up_open, R.anim.activity_up);
	}

	@OnClick({ R.id.back_text, R.id.tool_next })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			finish();
			break;
		case R.id.tool_next:
			// getNextContent returns null both at the end of a list and when the source screen has
			// closed, so the toast shows in either case.
			Object next = getNextContent();
			if (next != null) {
				showContent(next);
			} else {
				Toast.makeText(this, "已经是最后一条了！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The following item of the list this screen was opened from, or null when that list has no
	 * more (yet) or is no longer open.
	 */
	private Object getNextContent() {
		switch (from) {
		case 1:
			// Uses the first registered MainActivity; its GetNextContent decides which item comes
			// next.
			List<?> mains = ManageActivity.getInstance().getActivities(MainActivity.class);
			if (!mains.isEmpty()) {
				return ((MainActivity) mains.get(0)).GetNextContent();
			}
			break;
		case 2:
			List<?> lists = ManageActivity.getInstance().getActivities(ListActivity.class);
			if (!lists.isEmpty()) {
				// The next item comes from the category fragment on the ViewPager's current page,
				// so it follows whichever category the list screen is showing now.
				ListActivity listActivity = (ListActivity) lists.get(0);
				return ((CategoryFragment) listActivity.mAdapter.getItem(
						listActivity.mViewPager.getCurrentItem())).GetNextContent();
			}
			break;
		case 3:
			List<?> collects = ManageActivity.getInstance().getActivities(MycollectActivity.class);
			if (!collects.isEmpty()) {
				return ((MycollectActivity) collects.get(0)).getNext();
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Works out the content type, ids, page and offline state of an item of any of the four lists
	 * and shows it.
	 */
	private void showContent(Object content) {
		// Starts with snapType "info" and type 0. The switch below treats an unknown type like 0
		// as image-text.
		int type = 0;
		int id = 0;
		String ids = null;
		String webUrl = null;
		String snapType = "info";
		boolean isoff = false;
		// Starts from the colour passed in; a main feed item replaces it with its own category
		// colour.
		int color = mColor;
		if (content instanceof DeviceMainContentResp) {
			DeviceMainContentResp main = (DeviceMainContentResp) content;
			// A main item carries its content type as a JSON string. When that parses to null, the
			// item is shown as image-text (type 1).
			ContentType ct = JSON.parseObject(main.getContentType(), ContentType.class);
			type = ct != null ? ct.getId() : 1;
			id = main.getId();
			// Main items keep their own ids string. Every other item falls back below to its
			// single id as text, e.g. id 42 gives "42".
			ids = main.getIds();
			// A main feed item is a snap: its page is the snap's page, as the offline copy names it.
			snapType = "snap";
			webUrl = "http://www.funapp.example/content/snap_detail/" + id + "?client=android";
			// The item counts as offline only when it is both marked for offline and finished
			// downloading.
			isoff = main.isOffline() && main.isOfffinish();
			conttypeName = main.getCategoryName();
			// A colour string that is missing or cannot be parsed falls back to 0, which keeps the
			// current text colour.
			try {
				color = Color.parseColor(main.getCategoryColor());
			} catch (Exception e) {
				color = 0;
			}
		} else if (content instanceof DeviceCategoryContentResp) {
			DeviceCategoryContentResp cat = (DeviceCategoryContentResp) content;
			type = conttype.getId();
			id = cat.getId();
		} else if (content instanceof DbCollectData) {
			DbCollectData collect = (DbCollectData) content;
			type = collect.getContentType();
			id = collect.getContentId();
			// Collected from the main feed ("snap") or from a category or a comic ("info").
			if (collect.getType() != null && !collect.getType().equals("")) {
				snapType = collect.getType();
			}
			conttypeName = collect.getCategoryName();
		} else if (content instanceof CommentData) {
			CommentData comment = (CommentData) content;
			type = comment.getContentType();
			id = comment.getContentId();
		} else {
			// Any other object shows nothing and leaves the current fragment and currentType as
			// they were.
			return;
		}
		if (ids == null) {
			ids = String.valueOf(id);
		}
		if (webUrl == null) {
			webUrl = "http://www.funapp.example/content/" + snapType + "_detail/" + id + "?client=android";
		}
		// conttypeName is a field, so an item that sets no name of its own keeps the name already
		// shown. Only an empty name is replaced: type 2 gives 段子, 3 gives 漫画, anything else 图文.
		if (conttypeName == null || conttypeName.equals("")) {
			conttypeName = type == 2 ? "段子" : (type == 3 ? "漫画" : "图文");
		}
		content_type.setText(conttypeName);
		if (color != 0) {
			content_type.setTextColor(color);
		}
		// The page counter is visible only for comics. It starts empty until the comic pager
		// reports through setCartoonPage.
		cartoon_page.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
		cartoon_page.setText("");

		switch (type) {
		case 2:
			// The joke fragment is reused only when it is the one now shown and its view exists;
			// clear() empties the old item before setContent. Otherwise a new instance replaces
			// the container.
			if (currentType == 2 && dzFragment != null && dzFragment.getView() != null) {
				dzFragment.clear();
				dzFragment.setContent(ids, id, isoff);
			} else {
				dzFragment = DuanziFragment.newInstance(ids, color, id, isoff);
				showFragment(dzFragment, DuanziFragment.TAG);
			}
			break;
		case 3:
			// The comic fragment is updated in place without a clear() call.
			if (currentType == 3 && mhFragment != null && mhFragment.getView() != null) {
				mhFragment.setContent(ids, id, isoff);
			} else {
				mhFragment = CartoonFragment.newInstance(ids, id, isoff);
				showFragment(mhFragment, CartoonFragment.TAG);
			}
			break;
		default:
			// Any type other than 2 or 3, including 0, is shown as image-text.
			if (currentType == 1 && twFragment != null && twFragment.getView() != null) {
				twFragment.clear();
				twFragment.setWebUrl(webUrl, id, snapType, isoff);
			} else {
				twFragment = ImageTextFragment.newInstance(webUrl, id, snapType, isoff);
				showFragment(twFragment, ImageTextFragment.TAG);
			}
			// Normalises type to 1 so that currentType matches the reuse check above and the check
			// in onKeyDown.
			type = 1;
			break;
		}
		currentType = type;
	}

	/**
	 * replace removes whichever fragment was in the container. The commit is asynchronous, which
	 * is why the reuse checks test getView() for null.
	 */
	private void showFragment(Fragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fargment_container, fragment, tag).commit();
	}

	/**
	 * The comic pager reports its page here, shown as "2/5" beside the category name.
	 */
	public void setCartoonPage(int page, int count) {
		// A count of 0 or less clears the text rather than showing something like "0/0".
		if (count > 0) {
			cartoon_page.setText(page + "/" + count);
		} else {
			cartoon_page.setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An image-text page that has followed a link goes back in its own history first.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentType == 1 && twFragment != null
				&& twFragment.getView() != null) {
			// The fragment returns true when it used the key. Otherwise the activity handles back
			// as usual and finishes.
			if (twFragment.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
