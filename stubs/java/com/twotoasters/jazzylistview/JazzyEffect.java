// Stand-in for JazzyListView's JazzyEffect: the two steps of a list row's entrance animation, on nineoldandroids.
package com.twotoasters.jazzylistview;

import android.view.View;

import com.nineoldandroids.view.ViewPropertyAnimator;

public interface JazzyEffect {

	/** Puts the row where the animation starts from. scrollDirection is 1 (down) or -1 (up). */
	void initView(View item, int position, int scrollDirection);

	/** Adds to the animator what brings the row back to rest; the caller starts it. */
	void setupAnimation(View item, int position, int scrollDirection, ViewPropertyAnimator animator);
}
