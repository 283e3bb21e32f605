package com.ixdavio.SwipeBack;

/**
 * Contract for activities that support swipe-to-close.
 */
public interface SwipeBackActivityBase {

	SwipeBackLayout getSwipeBackLayout();

	void setSwipeBackEnable(boolean enable);

	/**
	 * Scroll out contentView and finish the activity
	 */
	void scrollToFinishActivity();
}
