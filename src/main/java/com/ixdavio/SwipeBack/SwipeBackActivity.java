package com.ixdavio.SwipeBack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity whose content can be dragged off to the right from the left edge to close it. Its
 * theme must be translucent so the screen below shows while dragging.
 */
public class SwipeBackActivity extends AppCompatActivity implements SwipeBackActivityBase {

	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The content is set in onCreate, so it can be wrapped here.
		mSwipeBackLayout = new SwipeBackLayout(this);
		mSwipeBackLayout.attachToActivity(this);
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackLayout.setEnableGesture(enable);
	}

	@Override
	public void scrollToFinishActivity() {
		mSwipeBackLayout.scrollToFinishActivity();
	}
}
