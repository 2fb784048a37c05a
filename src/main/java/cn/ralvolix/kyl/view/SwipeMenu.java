/*
 * Keeps a row's menu items in the order they were added, together with the Context they belong to.
 * getMenuItems returns this same list, so changes made through it change the menu.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu a row shows when it is swiped left. XListView makes one per row and hands it to its
 * SwipeMenuCreator, which fills it with SwipeMenuItems; the index of an item is its place here.
 */
public class SwipeMenu {

	private Context mContext;
	private List<SwipeMenuItem> mItems;

	public SwipeMenu(Context context) {
		mContext = context;
		mItems = new ArrayList<SwipeMenuItem>();
	}

	public Context getContext() {
		return mContext;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}

}
