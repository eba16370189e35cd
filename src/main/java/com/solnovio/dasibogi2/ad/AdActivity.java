/*
 * Shows a full-screen web ad over a splash screen and then closes itself. onCreate brings
 * AppSplashActivity forward and reads the ad_url extra. Without a URL it schedules its own finish
 * after 500 ms. With one, it posts a message through a weakly held handler, which builds the web
 * view and a close button and then loads the URL. When an ad page finishes loading, the splash
 * activity is finished 100 ms later. Links outside the main site open externally and close the ad;
 * the back key and the close button also finish it, and onDestroy tears down the web view.
 */
package com.solnovio.dasibogi2.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solnovio.dasibogi2.AppSplashActivity;
import com.solnovio.dasibogi2.CustomWebView;
import com.solnovio.dasibogi2.R;

import java.lang.ref.WeakReference;

public class AdActivity extends Activity{
	private String mAdUrl;
	CustomWebView mWebView;
	
	// AD (광고)
	/**
	 * 앱 시작시에만 나오기
	 */
	public static final int AD_TYPE_BEGIN = 1;
	/**
	 * 앱 종료시에만 나오기
	 */
	public static final int AD_TYPE_END = 2;
	/**
	 * 앱 시작시 <b>또는</b> 앱 종료시에만 나오기
	 */
	public static final int AD_TYPE_ALL = AD_TYPE_BEGIN | AD_TYPE_END; // AD_TYPE_BEGIN(1) | AD_TYPE_END(2)
	/**
	 * 광고 안나오기
	 */
	public static final int AD_TYPE_NONE = 0;
	
	private RelativeLayout mMainLayout = null;
	public int mAdType = AD_TYPE_NONE;
    /**
     * Message codes for mHandler; only AD_DATA_LOAD_SUCCESS is sent in this class, and
     * AD_DATA_LOAD_FAIL is received as a no-op.
     */
    protected static final int AD_DATA_LOAD_SUCCESS = 3;
    protected static final int AD_DATA_LOAD_FAIL = 4;
    
	/**
	 * Holds the activity only through a weak reference, so pending messages do not keep it
	 * reachable; messages that arrive after it is collected are dropped.
	 */
	private final ResultHandler mHandler = new ResultHandler(this);
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainLayout = new RelativeLayout(this);
		setContentView(mMainLayout);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        // The splash is started before the ad view exists; splashFinish later closes it through
        // AppSplashActivity.appSplashActivity.
        Intent intent = new Intent(AdActivity.this, AppSplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        AdActivity.this.startActivity(intent);
		Bundle bundle = getIntent().getExtras();
		// With no extras, or no ad_url value, mAdUrl stays null and the activity finishes itself
		// after 500 ms.
		if(bundle!=null) {
			mAdUrl = bundle.getString("ad_url", null);
		}
		if(mAdUrl==null){
			AdActivityFinish();
		}else{
			// Building the web view is deferred to a handler message, so it runs after onCreate
			// has returned.
			mHandler.sendEmptyMessage(AD_DATA_LOAD_SUCCESS);
		}
    }

	/**
	 * Builds a full-size web view with JavaScript, wide viewport and overview mode on and zoom
	 * off, then adds the close button, whose setup starts the ad load.
	 */
	private void addAdWebView(RelativeLayout view){
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mWebView = new CustomWebView(AdActivity.this);
		mWebView.setLayoutParams(lp2);
		if (mWebView != null) {
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(false);
			settings.setDisplayZoomControls(false);
			settings.setCacheMode( WebSettings.LOAD_DEFAULT);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setSupportZoom(false);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					final boolean ret ;
					// Links leaving the main site open in an external browser
					if( !url.startsWith( getResources().getString(R.string.main_url) ) ) {
						// Any URL without the main_url prefix goes to a browsable ACTION_VIEW
						// intent; the ad closes even when no app can open it, and returning true
						// keeps the web view from loading it.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						Uri uri = Uri.parse(url);
						i.setData(uri);
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						AdActivity.this.finish();
						ret = true;
					}else{
						// URLs under the main site keep the default loading behavior.
						ret = super.shouldOverrideUrlLoading(view, url);
					}
					return ret;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					super.onPageStarted(view, url, favicon);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Each finished page load schedules a splash close, so a later load, such as a
					// followed in-site link, calls finish on the splash again.
					splashFinish(AdActivity.this);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
		                String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
			
			mWebView.setWebChromeClient(new WebChromeClient());
			view.addView(mWebView);
			addAdCloseView(view);
		}

	}
	

    /**
     * Waits 100 ms on the main thread, then finishes the activity held in
     * AppSplashActivity.appSplashActivity; the context argument is not read.
     */
    private void splashFinish(final Context context){
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppSplashActivity.appSplashActivity.finish();
			}
		}, 100);
    }

    
    /**
     * Finishes this activity 500 ms later through a handler on the main thread.
     */
    private void AdActivityFinish(){
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AdActivity.this.finish();
			}
		}, 500);
    }

	
	/**
	 * Pins a close image to the top-right corner; it is added after the web view, so it is drawn
	 * above it, and tapping it finishes the activity. loadAd runs here, so loading starts only
	 * once both views are in the layout.
	 */
	private void addAdCloseView(RelativeLayout view){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		ImageView imgview = new ImageView(this);
		imgview.setLayoutParams(lp);
		imgview.setImageDrawable(getResources().getDrawable(R.drawable.close_ad));
		
		imgview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AdActivity.this.finish();
			}
		});
		view.addView(imgview);
		loadAd();
	}
	
	
	/**
	 * mAdUrl is non-null on this path, because it starts only from the success message that
	 * onCreate sends after finding an ad URL.
	 */
	private void loadAd(){
		if(mWebView!=null){
			mWebView.loadUrl(mAdUrl);
		}
	}
	
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event is still passed on to the default handler.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	AdActivity.this.finish();
            break;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Stops loading and destroys the web view before the reference is dropped, so no page
		// callbacks reach a destroyed activity and the web view's resources are released.
		if(mWebView!=null){
			mWebView.stopLoading();
			mWebView.clearView();
			mMainLayout.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * SUCCESS builds the ad view; FAIL and any other code do nothing.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what){
		case AD_DATA_LOAD_SUCCESS:
			addAdWebView(mMainLayout);
			break;
		case AD_DATA_LOAD_FAIL:
			break;
		}
	}
	
	
	
	/**
	 * Static, so it holds no implicit reference to the activity; each message is forwarded to the
	 * activity's private handleMessage only while the activity is still reachable.
	 */
	private static class ResultHandler extends Handler {
		private final WeakReference<AdActivity> mActivity;

		public ResultHandler(AdActivity activity) {
			mActivity = new WeakReference<AdActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AdActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

}
