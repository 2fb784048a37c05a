// Stand-in for JazzyListView's FlipEffect: the row starts turned about its horizontal middle line and the animator turns it flat.
package com.twotoasters.jazzylistview.effects;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.twotoasters.jazzylistview.JazzyEffect;

public class FlipEffect implements JazzyEffect {
	private static final float INITIAL_ROTATION_ANGLE = 90f;

	@Override
	public void initView(View item, int position, int scrollDirection) {
		ViewHelper.setPivotX(item, item.getWidth() / 2f);
		ViewHelper.setPivotY(item, item.getHeight() / 2f);
		ViewHelper.setRotationX(item, INITIAL_ROTATION_ANGLE * scrollDirection);
	}

	@Override
	public void setupAnimation(View item, int position, int scrollDirection,
			ViewPropertyAnimator animator) {
		animator.rotationX(0f);
	}
}
