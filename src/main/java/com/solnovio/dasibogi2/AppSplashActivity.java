package com.solnovio.dasibogi2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The splash screen. AdActivity brings it up over itself and finishes it through
 * appSplashActivity once the ad page has loaded.
 */
public class AppSplashActivity extends Activity {
	public static AppSplashActivity appSplashActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on every create and never cleared here, so it holds the latest splash even after
		// that one has finished.
		appSplashActivity = this;
		ImageView splash = new ImageView(this);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		splash.setImageResource(R.drawable.splash);
		setContentView(splash);
	}
}
