/*
 * Passes each scroll of the ScrollView to a single listener, after ScrollView's own handling. x
 * and y are the new scroll offsets, and oldx and oldy the previous ones. Setting a listener
 * replaces the earlier one, and null stops the reports.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll to its ScrollViewListener, so its owner can tell when the
 * bottom is reached (y + height == the child's measured height) and load more.
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ObservableScrollView scrollView, int x, int y,
				int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Calling super first means the listener sees the view after ScrollView has handled the
		// change.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

}
