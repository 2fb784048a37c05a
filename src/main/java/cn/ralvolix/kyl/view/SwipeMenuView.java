/*
 * Builds the button row for one swipe menu. The constructor turns every SwipeMenuItem, in order,
 * into a vertical, centred cell of fixed width. Each cell holds an optional icon over an optional
 * title, and the constructor adds up the cell widths as it goes. A tap on a cell is forwarded with
 * its index to whichever listener is set at tap time, so the listener may be attached after
 * construction. The owning row is attached later through setLayout, and the listener reads it back
 * to find the row that was tapped.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one SwipeMenu side by side, each as wide as its item says. A tap on button i
 * reports (this, menu, i) to the listener; the row it belongs to is getLayout().
 */
public class SwipeMenuView extends LinearLayout {

	public interface OnSwipeItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}

	private SwipeMenu mMenu;
	private SwipeMenuLayout mLayout;
	private OnSwipeItemClickListener onItemClickListener;
	private int mMenuWidth;

	public SwipeMenuView(SwipeMenu menu) {
		super(menu.getContext());
		mMenu = menu;
		setOrientation(LinearLayout.HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			// The loop index is captured by the click handler, so a button's reported index always
			// matches the position of its item in the menu.
			addItem(items.get(i), i);
		}
	}

	/**
	 * 添加一个菜单按钮：背景、图标在上、标题在下，居中
	 * 
	 * @param item
	 * @param index
	 */
	private void addItem(SwipeMenuItem item, final int index) {
		Context context = getContext();
		LinearLayout parent = new LinearLayout(context);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setGravity(Gravity.CENTER);
		parent.setBackgroundDrawable(item.getBackground());
		parent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps made before a listener is set are ignored.
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(SwipeMenuView.this, mMenu,
							index);
				}
			}
		});
		// The item's width is used as-is in pixels, while the height fills the row.
		addView(parent, new LinearLayout.LayoutParams(item.getWidth(),
				LayoutParams.MATCH_PARENT));
		// This running sum feeds getMenuWidth; items of 120 and 90 give 210. A menu with no items
		// stays at 0, and XListView's checkSwipe then never starts a horizontal swipe on that row.
		mMenuWidth += item.getWidth();

		if (item.getIcon() != null) {
			ImageView icon = new ImageView(context);
			icon.setImageDrawable(item.getIcon());
			parent.addView(icon, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// A null or empty title adds no text view, so an icon-only button keeps its icon centred
		// alone.
		if (!TextUtils.isEmpty(item.getTitle())) {
			TextView title = new TextView(context);
			title.setText(item.getTitle());
			title.setGravity(Gravity.CENTER);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
			title.setTextColor(item.getTitleColor());
			parent.addView(title, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * 菜单总宽度（各按钮宽度之和），单位px
	 */
	public int getMenuWidth() {
		return mMenuWidth;
	}

	public SwipeMenuLayout getLayout() {
		return mLayout;
	}

	void setLayout(SwipeMenuLayout layout) {
		mLayout = layout;
	}

	public void setOnSwipeItemClickListener(
			OnSwipeItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

}
