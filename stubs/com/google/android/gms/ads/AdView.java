/*
 * Stand-in for the Google Mobile Ads SDK's banner view: a plain view that activity_main inflates
 * where the banner goes. No ad network is reached here, so no banner is ever filled in.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here; the SDK's loadAd requests and shows a banner.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
