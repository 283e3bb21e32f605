package com.ixdavio.SwipeBack;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content. A drag from the left edge moves the content with the finger; let
 * go past a third of the width, or with a fling, and it slides out and the activity finishes,
 * else it slides back.
 */
public class SwipeBackLayout extends FrameLayout {

	private final ViewDragHelper mDragHelper;
	private Activity mActivity;
	private View mContent;
	private boolean mEnable = true;

	public SwipeBackLayout(Context context) {
		super(context);
		mDragHelper = ViewDragHelper.create(this, new DragCallback());
		mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	/**
	 * Moves the activity's content view into this layout, which takes its place.
	 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = parent.getChildAt(0);
		parent.removeView(mContent);
		addView(mContent);
		parent.addView(this);
	}

	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	public void scrollToFinishActivity() {
		mDragHelper.smoothSlideViewTo(mContent, getWidth(), 0);
		settle();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mEnable && mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnable) return false;
		mDragHelper.processTouchEvent(event);
		return true;
	}

	//每一帧推进滑动，停下后若已滑出则关闭
	private void settle() {
		if (mDragHelper.continueSettling(false)) {
			ViewCompat.postOnAnimation(this, new Runnable() {
				@Override
				public void run() {
					settle();
				}
			});
		} else if (mContent.getLeft() >= getWidth() && !mActivity.isFinishing()) {
			mActivity.finish();
			mActivity.overridePendingTransition(0, 0);
		}
	}

	class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only a drag from the edge moves the content.
			return false;
		}

		@Override
		public void onEdgeDragStarted(int edgeFlags, int pointerId) {
			mDragHelper.captureChildView(mContent, pointerId);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return getWidth();
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.min(getWidth(), Math.max(0, left));
		}

		@Override
		public void onViewReleased(View child, float xvel, float yvel) {
			boolean fling = xvel > 1000 * getResources().getDisplayMetrics().density;
			int left = (fling || child.getLeft() > getWidth() / 3) ? getWidth() : 0;
			mDragHelper.settleCapturedViewAt(left, 0);
			settle();
		}
	}
}
