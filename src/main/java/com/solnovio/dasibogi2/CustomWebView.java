/*
 * Extends the platform web view with a horizontal scroll-limit check, and declines key-down events
 * instead of handling them.
 */
package com.solnovio.dasibogi2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
	public CustomWebView(Context context) {
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	/**
	 * Returns false when there is no horizontal overflow (range 0), when moving left at offset 0
	 * or less, or when moving right within one pixel of the end; for example, range 500, offset
	 * 499 and direction 1 give false.
	 */
	public boolean canScrollHor(int direction) {
		boolean result = true;
		final int offset = computeHorizontalScrollOffset();
		final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range == 0) result = false;
		else if (direction < 0) {
			if (offset <= 0) {
				result = false;
			}
		} else if (offset >= range - 1) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Returning false without calling super skips the web view's own key handling and reports the
	 * event as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}


}
