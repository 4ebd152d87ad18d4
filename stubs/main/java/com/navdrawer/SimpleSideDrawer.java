/*
 * Stand-in for the SimpleSideDrawer library (com.navdrawer), which no registry serves. Written from
 * this app's calls only: the constructor, setLeftBehindContentView(int) and toggleLeftDrawer().
 * The menu layout goes into the activity's window over the content, hidden until toggled, so the
 * activity's findViewById finds its views.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SimpleSideDrawer {
	private final Activity mActivity;
	private View mLeftBehindView;

	public SimpleSideDrawer(Activity activity) {
		mActivity = activity;
	}

	public View setLeftBehindContentView(int layoutId) {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		mLeftBehindView = LayoutInflater.from(mActivity).inflate(layoutId, content, false);
		mLeftBehindView.setVisibility(View.GONE);
		content.addView(mLeftBehindView);
		return mLeftBehindView;
	}

	public void toggleLeftDrawer() {
		if (mLeftBehindView.getVisibility() == View.VISIBLE) {
			mLeftBehindView.setVisibility(View.GONE);
		} else {
			mLeftBehindView.setVisibility(View.VISIBLE);
			mLeftBehindView.bringToFront();
		}
	}
}
