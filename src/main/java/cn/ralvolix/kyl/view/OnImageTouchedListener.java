/*
 * Callback fired when an image is touched, and it passes no arguments.
 */
package cn.ralvolix.kyl.view;

/**
 * 类名称：OnImageTouchedListener
 */
public interface OnImageTouchedListener {
	void onImageTouched();
}
