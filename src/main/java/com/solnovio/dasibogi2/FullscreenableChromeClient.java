package com.solnovio.dasibogi2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Lets the page's video go full screen: the view that the page hands over is laid over the
 * whole activity until the page takes it back.
 */
public class FullscreenableChromeClient extends WebChromeClient {
	private final Activity mActivity;
	private View mCustomView;
	private CustomViewCallback mCustomViewCallback;

	public FullscreenableChromeClient(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		mCustomView = view;
		mCustomViewCallback = callback;
		// The full-screen flag together with a MATCH_PARENT child of the decor view lays the video
		// over the status bar and all content.
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((ViewGroup) mActivity.getWindow().getDecorView()).addView(view,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView() {
		// A hide with no show before it, or a second hide, does nothing.
		if (mCustomView == null) {
			return;
		}
		((ViewGroup) mActivity.getWindow().getDecorView()).removeView(mCustomView);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mCustomView = null;
		// The page is told only after the view is gone and the flag is cleared.
		mCustomViewCallback.onCustomViewHidden();
	}
}
