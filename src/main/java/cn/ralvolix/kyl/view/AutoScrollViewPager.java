/*
 * Turns a ViewPager's pages on a timer. startAutoScroll posts scrollTask on the view's Handler,
 * and each run turns one page and then posts itself again interval ms later, for as long as
 * isAutoScroll holds. stopAutoScroll clears the flag and removes the pending post.
 * dispatchTouchEvent calls this pair around a touch, and isStopByTouch makes sure a lift restarts
 * only what the touch itself paused. The constructor replaces ViewPager's scroller with
 * FactorScroller through reflection, and setScrollDurationFactor depends on that replacement
 * having run.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that turns to the next page every interval ms once startAutoScroll() is called, and
 * from the last page back to the first, until stopAutoScroll(). With setStopScrollWhenTouch(true)
 * a finger on the pager pauses it until the finger is lifted. Each turn's animation lasts
 * ViewPager's own duration times the scroll duration factor.
 */
public class AutoScrollViewPager extends ViewPager {

	/**
	 * Delay between turns in ms. It is read each time the task is posted, so an already pending
	 * turn keeps the old delay and the new one applies from the next post.
	 */
	private long interval = 1500;
	private boolean isAutoScroll = false;
	private boolean stopScrollWhenTouch = true;
	/**
	 * True only between a down event that paused a running auto scroll and the up or cancel that
	 * follows it, so a touch never starts scrolling that was not running.
	 */
	private boolean isStopByTouch = false;
	private FactorScroller scroller;
	private final Handler handler = new Handler();

	private Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			// Posting again only while the flag holds ends the chain once stopAutoScroll has
			// cleared it.
			if (isAutoScroll) {
				scrollOnce();
				sendScrollMessage(interval);
			}
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setViewPagerScroller();
	}

	/**
	 * 开始自动切换，第一次切换在interval之后
	 */
	public void startAutoScroll() {
		isAutoScroll = true;
		sendScrollMessage(interval);
	}

	/**
	 * 停止自动切换
	 */
	public void stopAutoScroll() {
		isAutoScroll = false;
		handler.removeCallbacks(scrollTask);
	}

	/**
	 * 切换时间间隔，单位毫秒
	 * 
	 * @param interval
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * 切换动画时间系数，值越大，时间越长
	 * 
	 * @param scrollDurationFactor
	 */
	public void setScrollDurationFactor(double scrollDurationFactor) {
		scroller.factor = scrollDurationFactor;
	}

	/**
	 * 手指触摸时是否暂停切换
	 * 
	 * @param stopScrollWhenTouch
	 */
	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		this.stopScrollWhenTouch = stopScrollWhenTouch;
	}

	/**
	 * 切换到下一页，最后一页之后回到第一页
	 */
	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		// A missing adapter counts as zero pages. With zero or one page nothing turns, but the
		// task still posts itself again.
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 1)
			return;
		int next = getCurrentItem() + 1;
		// With count 3 on page 2, next is 3, which is not a valid page, so the pager animates back
		// to page 0.
		if (next >= count) {
			setCurrentItem(0, true);
		} else {
			setCurrentItem(next, true);
		}
	}

	private void sendScrollMessage(long delayTimeInMills) {
		// Removing first leaves at most one pending task. Without it, calling startAutoScroll
		// twice would start two chains and turn pages twice per interval.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, delayTimeInMills);
	}

	/**
	 * ViewPager keeps its Scroller in the private field mScroller; it is replaced by one that
	 * stretches each turn by the factor.
	 */
	private void setViewPagerScroller() {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			// sInterpolator is static, so it is read with a null target, and the new scroller
			// keeps ViewPager's own easing. Any reflective failure becomes an
			// IllegalStateException, so the view fails when it is built rather than running
			// without the factor.
			scroller = new FactorScroller(getContext(), (Interpolator) interpolatorField.get(null));
			scrollerField.set(this, scroller);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (stopScrollWhenTouch) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
				isStopByTouch = true;
				stopAutoScroll();
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					&& isStopByTouch) {
				// Restarted before the event goes on, so a click on a page that stops the
				// turning (it runs after this) has the last word.
				isStopByTouch = false;
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Scroller whose startScroll lasts factor times the duration asked for.
	 */
	private static class FactorScroller extends Scroller {
		double factor = 1;

		FactorScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Every startScroll the pager makes is stretched, including the settle after a user's
			// swipe. For example, 600 ms with factor 2.5 becomes 1500 ms, and the int cast drops
			// any fraction.
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
