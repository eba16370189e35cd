/*
 * Runs the app's main screen: a web view whose start page is picked from remote configuration,
 * plus ads, push handling and video playback. When a network is present, onCreate starts
 * GetMainListJSONDataTask to read the web and ad URLs. On success that task starts GetVerXMLTask,
 * and the version outcome becomes a ResultHandler message: ask for an update, report a bad
 * network, or have PlaceholderFragment load its first page. Two XML tasks run alongside to fill
 * the fields behind optional start and close dialogs. Broadcasts with video details start
 * GetMP4UrlTask, which picks a stream URL and hands it to a player; background threads write
 * shared fields that main-thread callbacks later read.
 */
package com.solnovio.dasibogi2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solnovio.dasibogi2.ad.AdActivity;
import com.tapjoy.Tapjoy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {

	/**
	 * Built in onCreate as main_url + json_url + app_name_en; GetMainListJSONDataTask reports
	 * success only when it is non-null.
	 */
	private static String mMainUrl;
	/**
	 * Set from the "web_url" key of the main JSON; it is static so the static nested fragment can
	 * read it in goHome.
	 */
	private static String mWebUrl;

	private PlaceholderFragment mFragment;
	private CharSequence mTitle;

	/**
	 * Filled from the use_weblink resource in loadFirstWebView; only the exact text "true" makes
	 * the fragment load the server-supplied URL instead of the load_url resource.
	 */
	private static String useWebLink;

	/**
	 * Stream URL chosen by GetMP4UrlTask; cleared in its onPreExecute so a failed lookup never
	 * reuses an older URL.
	 */
	String mUrl;
	private Toast toast;
	/**
	 * Time of the back press that last showed the exit toast; starting at 0 means the first press
	 * always shows the toast instead of exiting.
	 */
	private long backKeyPressedTime = 0;

	/**
	 * Message codes sent to mHandler; handleMessage reacts to SHOULD_UPDATE, BAD_NETWORK,
	 * PASS_UPDATE and AD_DATA_LOAD_SUCCESS, and any other code falls to its default case.
	 */
	protected static final int SHOULD_UPDATE = 0;
	protected static final int BAD_NETWORK = 1;
	protected static final int PASS_UPDATE = 2;
	protected static final int SHOW_ALERT_DIALOG = 3;
	protected static final int AD_DATA_LOAD_SUCCESS = 4;
	protected static final int AD_DATA_LOAD_FAIL = 5;

	/**
	 * Filled by GetVerXMLTask from the UPDATE, TEXT, URL and TAG elements, and only when those
	 * elements come before the ON or VER element that ends parsing.
	 */
	private String mMarketURL;
	private String mLinkText;
	private String mUpdateURL;
	private String mKeyUserAgent;

	/**
	 * Start-dialog content, written by GetStartDialogXMLTask from the TITLE, MSG, YTEXT, NTEXT,
	 * CTEXT, URL and PACKAGE elements.
	 */
	private String mStartDialogTitle;
	private String mStartDialogMessage;
	private String mStartDialogPositiveButtonText;
	private String mStartDialogNagativeButtonText;
	private String mStartDialogCancelButtonText;
	private String mStartDialogUrl;
	private String mStartDialogPackageName;

	/**
	 * Close-dialog content, written by GetCloseDialogXMLTask from the same element names as the
	 * start dialog.
	 */
	private String mCloseDialogTitle;
	private String mCloseDialogMessage;
	private String mCloseDialogPositiveButtonText;
	private String mCloseDialogNagativeButtonText;
	private String mCloseDialogCancelButtonText;
	private String mCloseDialogUrl;
	private String mCloseDialogPackageName;

	/**
	 * Each flag becomes true only after its XML has a USE element with text "true" in any letter
	 * case. mIsAlreadyInstalled is set by checkAlreadyInstalled and stops onKeyDown from showing
	 * the close dialog.
	 */
	private boolean mIsUsingStartDialog = false;
	private boolean mIsUsingCloseDialog = false;
	private boolean mIsAlreadyInstalled = false;

	/**
	 * Both ads are created only in the network branch of onCreate, so they stay null when the
	 * activity started offline.
	 */
	private InterstitialAd interstitialAd;
	private AdView ad;

	/**
	 * Request details copied by showMP4Video before GetMP4UrlTask runs and read back in its
	 * onPostExecute; mQualities is in priority order.
	 */
	String[] mQualities;
	String mPlayType;
	String mMovieTitle;

	/**
	 * Optional "ad_url" from the main JSON; it is null when the key is absent, and then AdActivity
	 * is not started.
	 */
	private static String mAdUrl;

	public static final String LINE_SEPERATOR = System.getProperty("line.separator");
	/**
	 * Action the receiver registered in onCreate accepts; the registration also requires senders
	 * to hold the app's WEB_CONTROLS permission.
	 */
	public static final String WEB_CONTROLS_ACTION = "web_controls_action";

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a finished
	 * activity reachable; a message that arrives after the activity has been collected is dropped.
	 */
	private static class ResultHandler extends Handler {

		private final WeakReference<MainActivity> mActivity;

		public ResultHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Runs on the main thread. PASS_UPDATE needs mFragment to be non-null, which holds because the
	 * tasks that send messages start only in the onCreate branch that creates the fragment.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOULD_UPDATE:
			showDialogShouldUpdate(mUpdateURL);
			break;
		case BAD_NETWORK:
			Resources res = getResources();
			showDialogNoNetwork(res.getString(R.string.network_dialog_bad_network_text));
			break;
		case PASS_UPDATE:
			mFragment.loadFirstWebView(mWebUrl);
			break;
		case AD_DATA_LOAD_SUCCESS:
			Intent adIntent = new Intent(this, AdActivity.class);
			adIntent.putExtra("ad_url", mAdUrl);
			startActivity(adIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Created during construction on the main thread, so the Handler binds to that thread's looper
	 * and every message is handled there.
	 */
	private final ResultHandler mHandler = new ResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Resources res = getResources();

		IntentFilter filter = new IntentFilter(WEB_CONTROLS_ACTION);
		// Registered before the network check, so onDestroy can always unregister the receiver.
		registerReceiver(mWebControlReceiver, filter, Manifest.permission.WEB_CONTROLS, null);

		// Offline, nothing else is set up (no fragment, tasks or ads); only the dialog appears,
		// and its button finishes the activity.
		if (isNetworkStat(getApplicationContext())) {
			mTitle = res.getString(R.string.app_name);
			mFragment = PlaceholderFragment.newInstance(0);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.container, mFragment).commit();

			String key = res.getString(R.string.tapjoy_sdkKey);
			Tapjoy.connect(this, key);
			Tapjoy.setDebugEnabled(false);
			Tapjoy.setGcmSender(res.getString(R.string.gcm_project_id));

			// The main JSON is fetched first; the version check waits for its success in
			// onPostExecute.
			mMainUrl = res.getString(R.string.main_url) + res.getString(R.string.json_url) + res.getString(R.string.app_name_en);
			GetMainListJSONDataTask getMainListJSONDataTask = new GetMainListJSONDataTask();
			// executeOnExecutor with THREAD_POOL_EXECUTOR lets this request run alongside the two
			// dialog fetches instead of queuing behind them on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getMainListJSONDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMainUrl);
			} else {
				getMainListJSONDataTask.execute(mMainUrl);
			}

			// Both dialog configurations are fetched in parallel with the main JSON; they only
			// fill fields and set flags, and the start dialog is shown when its task finishes.
			new GetStartDialogXMLTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res.getString(R.string.main_url) + res.getString(R.string.start_dialog_url) + res.getString(R.string.app_name_en));
			new GetCloseDialogXMLTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res.getString(R.string.main_url) + res.getString(R.string.close_dialog_url) + res.getString(R.string.app_name_en));

			interstitialAd = new InterstitialAd(this);
			ad = findViewById(R.id.adView);
			interstitialAd.setAdUnitId(res.getString(R.string.admob_popup_ad_id));
			// One AdRequest serves both the interstitial and the banner.
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			ad.loadAd(adRequest);

		} else {
			showDialogNoNetwork(res.getString(R.string.network_dialog_no_network_text));
		}
	}

	/**
	 * Shows the interstitial only once it has finished loading; otherwise the call does nothing.
	 */
	public void showInterstitial() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// CookieSyncManager must exist before onResume and onPause call getInstance, and onStart
		// always runs before onResume.
		CookieSyncManager.createInstance(this);
		Tapjoy.onActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		CookieSyncManager.getInstance().startSync();

		if (mFragment != null) {
			// Resumes the WebView by reflection through its public no-argument onResume method.
			mFragment.callHiddenWebViewMethod("onResume");
		}
	}

	@Override
	protected void onStop() {
		// Tapjoy is told about the stop before the framework's own onStop runs.
		Tapjoy.onActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();

		CookieSyncManager.getInstance().stopSync();

		if (mFragment != null) {
			mFragment.callHiddenWebViewMethod("onPause");
			// The interstitial is attempted on every pause once the fragment exists, so leaving
			// the app can show an ad.
			showInterstitial();
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String payload = intent.getStringExtra("com.tapjoy.PUSH_PAYLOAD");
		if (payload != null && payload.startsWith("http://")) {
			Intent intentUrl = new Intent(Intent.ACTION_VIEW);
			intentUrl.addCategory(Intent.CATEGORY_BROWSABLE);
			intentUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.parse(payload);
			intentUrl.setData(uri);
			startActivity(intentUrl);
			finish();
		}
	}

	/**
	 * Round-trips the text through UTF-8 bytes and then trims surrounding whitespace. For an
	 * ordinary string the result equals str.trim(); a null input throws inside the try, so null is
	 * returned.
	 */
	public String encodeUTF(String str) {
		try {
			String ret = null;
			byte[] bytesUTF8 = str.getBytes("UTF-8");
			ret = new String(bytesUTF8, "UTF-8");
			ret = ret.trim();
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return str;
		}
	}

	@SuppressWarnings("deprecation")
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mFragment.onKeyDown(keyCode, event)) {
				return true;
			} else if (mIsUsingCloseDialog && !mIsAlreadyInstalled && (mCloseDialogTitle != null) && (mCloseDialogMessage != null) && (mCloseDialogUrl != null)
					&& (mCloseDialogPackageName != null)) {
				showCloseDialog();
			} else {
				// Example: a press at t ms shows the toast and stores t; another press before
				// t+2000 cancels the toast and lets super.onKeyDown handle back; a later press
				// shows the toast again.
				if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
					backKeyPressedTime = System.currentTimeMillis();
					showGuide();
					return true;
				} else if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
					// Hides the exit hint just before the default back handling runs.
					toast.cancel();
				}

			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showGuide() {
		toast = Toast.makeText(this, getResources().getString(R.string.finish_app), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Last dialog shown; showDialogNoNetwork cancels it first so the network dialogs do not stack.
	 */
	DialogInterface mPopupDlg = null;

	/**
	 * Not cancelable, so the only way out is the OK button, which finishes the activity.
	 */
	private void showDialogNoNetwork(String str) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		Resources res = getResources();
		ab.setTitle(res.getString(R.string.network_dialog_title));
		ab.setMessage(str).setCancelable(false).setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (mPopupDlg != null) {
			mPopupDlg.cancel();
		}
		mPopupDlg = ab.show();

	}

	/**
	 * Not cancelable; the key listener makes back finish the activity, so the user can only update
	 * or leave.
	 */
	private void showDialogShouldUpdate(final String updateUrl) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		Resources res = getResources();
		ab.setTitle(res.getString(R.string.should_update_title));
		ab.setMessage(res.getString(R.string.should_update_text)).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					finish();
					return true;
				}
				return false;
			}
		}).setPositiveButton(res.getString(R.string.should_update_posit_btn), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
				SharedPreferences.Editor spe = sp.edit();

				// While the keyguard restricts input, the market page is not opened: the flag and
				// update URL are saved in default preferences and the activity finishes. Otherwise
				// the flag is cleared and the URL is opened directly.
				if (keyguardManager.inKeyguardRestrictedInputMode()) {
					spe.putBoolean("inKeyguardRestrictedInputMode", true);
					spe.putString("market_url", updateUrl);
					spe.commit();
					finish();
				} else {
					spe.putBoolean("inKeyguardRestrictedInputMode", false);
					spe.commit();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(updateUrl));
					startActivity(intent);
					finish();
				}

			}
		});

		mPopupDlg = ab.show();

	}

	/**
	 * Returns this package's versionName, or null when the package manager cannot find it.
	 */
	public static String getVersionName(Context context) {

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reports connected when mobile, Wi-Fi or WiMAX is connected. Mobile info can be null on
	 * devices without telephony, and then only Wi-Fi and WiMAX are checked.
	 */
	public static boolean isNetworkStat(Context context) {
		boolean res = true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nwi_mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo nwi_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean blte_4g = false;
		NetworkInfo nwi_4g = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		if (nwi_4g != null)
			blte_4g = nwi_4g.isConnected();
		if (nwi_mobile != null) {
			if (nwi_mobile.isConnected() == false && nwi_wifi.isConnected() == false && blte_4g == false) {
				res = false;
			}
		} else {
			if (nwi_wifi.isConnected() == false && blte_4g == false) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the do-while runs twice because
	 * two_halfs is 0 and then 1.
	 */
	private static String convertToHex(byte[] data) {

		StringBuilder buf = new StringBuilder();

		for (byte b : data) {

			// The unsigned shift and mask give the right nibble even for negative bytes: byte 0xF0
			// (-16) gives 15 ('f') and then 0 ('0').
			int halfbyte = (b >>> 4) & 0x0F;

			int two_halfs = 0;

			do {

				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));

				halfbyte = b & 0x0F;

			} while (two_halfs++ < 1);

		}

		return buf.toString();

	}

	/**
	 * Returns the 40-character lowercase hex SHA-1 of the text. ISO-8859-1 yields one byte per
	 * char, so text.length() covers every encoded byte.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest md = MessageDigest.getInstance("SHA-1");

		md.update(text.getBytes("iso-8859-1"), 0, text.length());

		byte[] sha1hash = md.digest();

		return convertToHex(sha1hash);

	}

	/**
	 * Tries the telephony device ID first and falls back to ANDROID_ID; exceptions such as a
	 * missing permission are ignored, so the result can be null.
	 */
	public String getDeviceId_2() {
		String result = null;
		try {
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			result = manager.getDeviceId();
		} catch (Exception ignore) {
		}

		if (result == null) {
			try {
				result = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception ignore) {
			}
		}
		return result;
	}

	public static void trackEventToTapjoy(String eventString) {
		Tapjoy.trackEvent(eventString);
	}

	public static void trackEventToTapjoy(String category, String url, String eventString, String numValue) {
		Tapjoy.trackEvent(category, url, eventString, numValue);
	}

	/**
	 * The elements are read in document order, and the first ON or VER element ends parsing.
	 * "success" means the installed versionName differs from VER (ignoring case); "pass" means ON
	 * is not "true", the versions match, or the version name is null. Anything else, including
	 * errors or a document without VER, gives "fail".
	 */
	private class GetVerXMLTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			mMarketURL = null;
			mLinkText = null;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... Urls) {
			try {

				URL url = new URL(Urls[0]);
				URLConnection conn = url.openConnection();
				// Connect and read are each limited to 4000 ms; a timeout surfaces as an
				// IOException and yields "fail".
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				InputStream is = conn.getInputStream();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				String startTag;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:

						startTag = parser.getName();
						if (startTag.equals("TAG")) {
							mKeyUserAgent = parser.nextText();
						} else if (startTag.equals("UPDATE")) {
							mMarketURL = parser.nextText();
						} else if (startTag.equals("URL")) {
							mUpdateURL = parser.nextText();
						} else if (startTag.equals("TEXT")) {
							mLinkText = parser.nextText();
						} else if (startTag.equals("ON")) {
							String isOn = parser.nextText();
							if (!"true".equalsIgnoreCase(isOn)) {
								is.close();
								return "pass";
							}
						} else if (startTag.equals("VER")) {
							String appVer = getVersionName(getApplicationContext());
							// Example: installed "1.2" and VER "1.3" give "success" and the update
							// dialog; VER "1.2" gives "pass" and the page loads.
							if (appVer != null && !appVer.equalsIgnoreCase(parser.nextText())) {
								is.close();
								return "success";
							}
							is.close();
							return "pass";
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}
					eventType = parser.next();
				}
				is.close();
			} catch (MalformedURLException e) {
				return "fail";
			} catch (XmlPullParserException e) {
				return "fail";
			} catch (ConnectTimeoutException e) {
				return "fail";
			} catch (NumberFormatException e) {
				return "fail";
			} catch (IOException e) {
				return "fail";
			}
			// Reached when the document ends without an ON or VER element that decides the
			// outcome, which is reported as a bad network.
			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			// Converts the result string into a handler message so the UI reaction goes through
			// ResultHandler.
			if ("success".equals(result)) {
				mHandler.sendEmptyMessage(SHOULD_UPDATE);
			} else if ("fail".equals(result)) {
				mHandler.sendEmptyMessage(BAD_NETWORK);
			} else if ("pass".equals(result)) {
				mHandler.sendEmptyMessage(PASS_UPDATE);
			}
		}
	}

	/**
	 * onPreExecute clears the fields the dialog displays. A USE element that is not "true" stops
	 * parsing with "pass"; otherwise the remaining elements fill the fields in document order.
	 */
	private class GetStartDialogXMLTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			mIsUsingStartDialog = false;
			mStartDialogTitle = null;
			mStartDialogMessage = null;
			mStartDialogPositiveButtonText = null;
			mStartDialogNagativeButtonText = null;
			mStartDialogCancelButtonText = null;
			mIsAlreadyInstalled = false;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... Urls) {
			try {

				URL url = new URL(Urls[0]);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				InputStream is = conn.getInputStream();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				String startTag;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						startTag = parser.getName();
						if (startTag.equals("USE")) {
							String isUsing = parser.nextText();
							if (!"true".equalsIgnoreCase(isUsing)) {
								mIsUsingStartDialog = false;
								is.close();
								return "pass";
							}
							mIsUsingStartDialog = true;
						} else if (startTag.equals("TITLE")) {
							mStartDialogTitle = parser.nextText();
						} else if (startTag.equals("MSG")) {
							mStartDialogMessage = parser.nextText();
						} else if (startTag.equals("YTEXT")) {
							mStartDialogPositiveButtonText = parser.nextText();
						} else if (startTag.equals("NTEXT")) {
							mStartDialogNagativeButtonText = parser.nextText();
						} else if (startTag.equals("CTEXT")) {
							mStartDialogCancelButtonText = parser.nextText();
						} else if (startTag.equals("URL")) {
							mStartDialogUrl = parser.nextText();
						} else if (startTag.equals("PACKAGE")) {
							mStartDialogPackageName = parser.nextText();
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}

					eventType = parser.next();
				}
				is.close();
			} catch (MalformedURLException e) {
				return "fail";
			} catch (XmlPullParserException e) {
				return "fail";
			} catch (ConnectTimeoutException e) {
				return "fail";
			} catch (NumberFormatException e) {
				return "fail";
			} catch (IOException e) {
				return "fail";
			}
			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			// Showing depends only on the USE flag, not on the result string, so a fetch that
			// fails after USE=true still shows the dialog.
			if (mIsUsingStartDialog) {
				showStartDialog();
				checkAlreadyInstalled();
			}
		}
	}

	private void showStartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		WebView wv = new WebView(this);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(false);
		ws.setDisplayZoomControls(false);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links outside main_url open in an external browser and finish the activity;
				// links under main_url load inside the dialog's WebView.
				if (!url.startsWith(getResources().getString(R.string.main_url))) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					startActivity(intent);
					finish();
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		wv.setWebChromeClient(new WebChromeClient());
		wv.loadUrl(mStartDialogMessage);

		if (mStartDialogMessage.startsWith("http://")) {
			builder.setView(wv);
		} else {
			builder.setMessage(mStartDialogMessage);
		}
		builder.setTitle(mStartDialogTitle);
		builder.create();

		if (!"null".equalsIgnoreCase(mStartDialogPositiveButtonText)) {
			// The positive button opens mStartDialogUrl in a browser and finishes the activity,
			// while the neutral button only finishes it.
			builder.setPositiveButton(mStartDialogPositiveButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Resources res = getResources();
					MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title), res.getString(R.string.tapjoy_category_closing_dialog_ad_click), mCloseDialogUrl, null);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					Uri uri = Uri.parse(mStartDialogUrl);
					intent.setData(uri);
					startActivity(intent);
					finish();
				}
			});
		}
		if (!"null".equalsIgnoreCase(mStartDialogNagativeButtonText)) {
			builder.setNeutralButton(mStartDialogNagativeButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Resources res = getResources();
					MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title), res.getString(R.string.tapjoy_category_closing_dialog_finish_click), null, null);
					finish();
				}
			});
		}
		if (!"null".equalsIgnoreCase(mStartDialogCancelButtonText)) {
			// The negative button only records the event; the dialog closes and the app keeps
			// running.
			builder.setNegativeButton(mStartDialogCancelButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Resources res = getResources();
					MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title), res.getString(R.string.tapjoy_category_closing_dialog_cancel_click), null, null);
				}
			});
		}
		builder.show();
	}

	/**
	 * Built like the start dialog but from the close-dialog fields; onKeyDown calls it only when
	 * the title, message, URL and package are all non-null.
	 */
	private void showCloseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		WebView wv = new WebView(this);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(false);
		ws.setDisplayZoomControls(false);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(getResources().getString(R.string.main_url))) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					startActivity(intent);
					finish();
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		wv.setWebChromeClient(new WebChromeClient());
		wv.loadUrl(mCloseDialogMessage);

		if (mCloseDialogMessage.startsWith("http://")) {
			builder.setView(wv);
		} else {
			builder.setMessage(mCloseDialogMessage);
		}
		builder.setTitle(mCloseDialogTitle);
		builder.create();

		if (!"null".equalsIgnoreCase(mCloseDialogPositiveButtonText)) {
			// Records the click along with mCloseDialogUrl, opens that URL in a browser and
			// finishes the activity.
			builder.setPositiveButton(mCloseDialogPositiveButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Resources res = getResources();
					MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title), res.getString(R.string.tapjoy_category_closing_dialog_ad_click), mCloseDialogUrl, null);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					Uri uri = Uri.parse(mCloseDialogUrl);
					intent.setData(uri);
					startActivity(intent);
					finish();
				}
			});
		}
		if (!"null".equalsIgnoreCase(mCloseDialogNagativeButtonText)) {
			builder.setNeutralButton(mCloseDialogNagativeButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Resources res = getResources();
					MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title), res.getString(R.string.tapjoy_category_closing_dialog_finish_click), null, null);
					finish();
				}
			});
		}
		if (!"null".equalsIgnoreCase(mCloseDialogCancelButtonText)) {
			builder.setNegativeButton(mCloseDialogCancelButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Resources res = getResources();
					MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_closing_dialog_title), res.getString(R.string.tapjoy_category_closing_dialog_cancel_click), null, null);
				}
			});
		}
		builder.show();
	}

	/**
	 * Same parsing as the start-dialog task but writes the close-dialog fields; no dialog is shown
	 * here, because onKeyDown decides when to show it.
	 */
	private class GetCloseDialogXMLTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			mIsUsingCloseDialog = false;
			mCloseDialogTitle = null;
			mCloseDialogMessage = null;
			mCloseDialogPositiveButtonText = null;
			mCloseDialogNagativeButtonText = null;
			mCloseDialogCancelButtonText = null;
			mIsAlreadyInstalled = false;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... Urls) {
			try {

				URL url = new URL(Urls[0]);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				InputStream is = conn.getInputStream();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				String startTag;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						startTag = parser.getName();
						if (startTag.equals("USE")) {
							String isUsing = parser.nextText();
							if (!"true".equalsIgnoreCase(isUsing)) {
								mIsUsingCloseDialog = false;
								is.close();
								return "pass";
							}
							mIsUsingCloseDialog = true;
						} else if (startTag.equals("TITLE")) {
							mCloseDialogTitle = parser.nextText();
						} else if (startTag.equals("MSG")) {
							mCloseDialogMessage = parser.nextText();
						} else if (startTag.equals("YTEXT")) {
							mCloseDialogPositiveButtonText = parser.nextText();
						} else if (startTag.equals("NTEXT")) {
							mCloseDialogNagativeButtonText = parser.nextText();
						} else if (startTag.equals("CTEXT")) {
							mCloseDialogCancelButtonText = parser.nextText();
						} else if (startTag.equals("URL")) {
							mCloseDialogUrl = parser.nextText();
						} else if (startTag.equals("PACKAGE")) {
							mCloseDialogPackageName = parser.nextText();
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}

					eventType = parser.next();
				}
				is.close();
			} catch (MalformedURLException e) {
				return "fail";
			} catch (XmlPullParserException e) {
				return "fail";
			} catch (ConnectTimeoutException e) {
				return "fail";
			} catch (NumberFormatException e) {
				return "fail";
			} catch (IOException e) {
				return "fail";
			}
			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			// The install check runs after both "success" and "fail"; only "pass", meaning USE was
			// not "true", skips it.
			if (!"pass".equalsIgnoreCase(result)) {
				checkAlreadyInstalled();
			}
		}
	}

	/**
	 * Scans every installed package for mCloseDialogPackageName, ignoring case. It can only set
	 * the flag to true, and the tasks' onPreExecute resets it; a null name never matches.
	 */
	private void checkAlreadyInstalled() {
		final PackageManager pm = getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String strPackageName = packageInfo.packageName;
			if (strPackageName.equalsIgnoreCase(mCloseDialogPackageName)) {
				mIsAlreadyInstalled = true;
			}
		}
	}

	/**
	 * Reads only the first line of the response, so the whole JSON object must be on that line.
	 * "web_url" is required (a missing key gives "error") and "ad_url" is optional.
	 */
	private class GetMainListJSONDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... datas) {
			try {
				URL url = new URL(datas[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(4000);
				urlConnection.setReadTimeout(4000);
				urlConnection.connect();
				// Any status other than 200 is treated as a failure without reading the body.
				if (urlConnection.getResponseCode() == 200) {
					InputStream is = urlConnection.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);
					String str = reader.readLine();
					reader.close();
					if (str != null) {
						JSONObject jObject = new JSONObject(str);
						mWebUrl = jObject.getString("web_url");
						mAdUrl = jObject.optString("ad_url", null);
						if (mMainUrl != null) {
							return "success";
						} else {
							return "fail";
						}
					} else {
						return "fail";
					}
				} else {
					return "fail";
				}
			} catch (MalformedURLException e) {
				// These exceptions are only logged; control falls through to the final "fail".
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				return "error";
			}
			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			if ("success".equals(result)) {
				Resources res = getResources();
				// The version check starts only after the web URL is known, because its "pass"
				// outcome loads mWebUrl.
				new GetVerXMLTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res.getString(R.string.main_url) + res.getString(R.string.ver_url) + res.getString(R.string.app_name_en));
				if (mAdUrl != null) {
					mHandler.sendEmptyMessage(AD_DATA_LOAD_SUCCESS);
				}
			} else if ("fail".equals(result) || "error".equals(result)) {
				// Failure and a JSON error both lead to the bad-network dialog.
				mHandler.sendEmptyMessage(BAD_NETWORK);
			}
		}
	}

	/**
	 * Asks for gzip and unzips only when the response says it is gzip-encoded. Each line is read
	 * as a JSON object; the first quality in mQualities whose value is not the literal "null"
	 * wins. A missing quality key throws JSONException and gives "fail".
	 */
	private class GetMP4UrlTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			mUrl = null;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... datas) {
			try {
				boolean isFound = false;
				URL url = new URL(datas[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(4000);
				urlConnection.setReadTimeout(4000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.connect();
				if (urlConnection.getResponseCode() == 200) {
					InputStream is = urlConnection.getInputStream();
					if ("gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"))) {
						is = new GZIPInputStream(is);
					}
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(isr);
					String str = "";
					while ((str = reader.readLine()) != null) {
						JSONObject obj = (JSONObject) new JSONTokener(str).nextValue();
						for (int i = 0; i < mQualities.length; i++) {
							String mp4Url = obj.getString(mQualities[i]);
							if (!"null".equalsIgnoreCase(mp4Url)) {
								mUrl = mp4Url;
								isFound = true;
								break;
							}
						}
						if (isFound) {
							break;
						}
					}
					is.close();
					// A stream that ends without a usable entry reaches the final "fail".
					if (isFound) {
						return "success";
					}
				} else {
					return "fail";
				}
			} catch (NumberFormatException e) {
				return "fail";
			} catch (IOException e) {
				return "fail";
			} catch (JSONException e) {
				return "fail";
			}
			return "fail";
		}

		@Override
		protected void onPostExecute(String result) {
			if ("fail".equals(result)) {
				// The runnable runs on mHandler's main-thread looper, so the toast is shown from
				// the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_load_media_failed), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else if ("success".equals(result)) {
				mHandler.post(new Runnable() {
					public void run() {
						// Play type "normal" (any letter case) goes to an external video app; any
						// other value goes to CastPlayerActivity with the title.
						if ("normal".equalsIgnoreCase(mPlayType)) {
							showOnMoviePlayer(mUrl);
						} else {
							showOnCastPlayer(mMovieTitle, mUrl);
						}
					}
				});
			}
		}
	}

	/**
	 * Pulls the URL, quality list, play type and title from the broadcast extras and starts a
	 * video lookup; a broadcast without extras is ignored.
	 */
	private BroadcastReceiver mWebControlReceiver = new BroadcastReceiver() {

		private static final String TAG = "WebControlReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (WEB_CONTROLS_ACTION.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String url = bundle.getString(JavaScriptInterface.DM_URL);
					String qualities = bundle.getString(JavaScriptInterface.DM_QUALITIES);
					String play_type = bundle.getString(JavaScriptInterface.PLAY_TYPE);
					String title = bundle.getString(JavaScriptInterface.DM_TITLE);
					showMP4Video(url, qualities, play_type, title); 
				}
			}
		}
	};

	/**
	 * The split takes a regex, so the pipe is escaped to split on a literal '|': "hd|sd" gives
	 * ["hd","sd"]. The fields are shared, so a second call before the first task finishes
	 * overwrites the values that task reads.
	 */
	public void showMP4Video(String url, String qualities, String play_type, String title) {
		GetMP4UrlTask getMP4UrlTask = new GetMP4UrlTask();
		mQualities = qualities.split("\\|");
		mPlayType = play_type;
		mMovieTitle = title;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getMP4UrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			getMP4UrlTask.execute(url);
		}
	}

	/**
	 * The application context is used to start the activity, which is why FLAG_ACTIVITY_NEW_TASK
	 * is set.
	 */
	public void showOnMoviePlayer(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "video/*");
		getApplicationContext().startActivity(intent);

	}

	public void showOnCastPlayer(String movieTitle, String movieUrl) {
		Intent castPlayerIntent = new Intent(this, CastPlayerActivity.class);
		castPlayerIntent.putExtra(JavaScriptInterface.CROME_CAST_MOVIE_URL, movieUrl);
		castPlayerIntent.putExtra(JavaScriptInterface.CROME_CAST_MOVIE_TITLE, movieTitle);
		startActivity(castPlayerIntent);
	}

	/**
	 * Hosts the main CustomWebView. goHome, loadUrl and reload do nothing until loadFirstWebView
	 * has set mIsSuccessPass.
	 */
	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";
		public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
		public static final String INTENT_PROTOCOL_END = ";end;";
		public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
		public static final String INTENT_PROTOCOL_START = "intent:";

		/**
		 * Stores the section number in the arguments bundle, which the framework keeps when it
		 * recreates the fragment.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		private CustomWebView mWebView;
		private ProgressBar mLoadProgressBar = null;
		private String mHomeUrl;
		public boolean mIsSuccessPass = false;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			initWebView(rootView);

			return rootView;
		}

		private void initWebView(View rootView) {
			mLoadProgressBar = rootView.findViewById(R.id.loaderProgressBar);

			if (mLoadProgressBar != null) {
				mLoadProgressBar.setProgress(0);
			}

			mWebView = rootView.findViewById(R.id.webView);
			if (mWebView != null) {
				WebSettings ws = mWebView.getSettings();
				ws.setJavaScriptEnabled(true);
				// Pinch zoom works but the on-screen zoom buttons stay hidden.
				ws.setBuiltInZoomControls(true);
				ws.setDisplayZoomControls(false);
				ws.setCacheMode(WebSettings.LOAD_DEFAULT);
				ws.setLoadWithOverviewMode(true);
				ws.setUseWideViewPort(true);
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Resources res = getResources();
						if (url.startsWith(INTENT_PROTOCOL_START)) {
							final int customUrlStartIndex = INTENT_PROTOCOL_START.length();
							final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
							// An intent: URL without "#Intent;" is returned unhandled, so the
							// WebView tries to load it itself.
							if (customUrlEndIndex < 0) {
								return false;
							} else {
								final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl)));
									MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_external_click), res.getString(R.string.tapjoy_category_external_click), customUrl, null);
								} catch (ActivityNotFoundException e) {
									// When nothing handles the custom URL, the Play Store is
									// opened for the package named between "#Intent;" and ";end;".
									// The "package=" prefix is removed only when it comes first in
									// that segment; otherwise the whole segment is used.
									final int packageStartIndex = customUrlEndIndex + INTENT_PROTOCOL_INTENT.length();
									final int packageEndIndex = url.indexOf(INTENT_PROTOCOL_END);
									String packageName = url.substring(packageStartIndex, (packageEndIndex < 0) ? url.length() : packageEndIndex);
									if (packageName.startsWith("package=")) {
										packageName = packageName.substring("package=".length());
									}
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName)));
									MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_external_click), res.getString(R.string.tapjoy_category_external_click), GOOGLE_PLAY_STORE_PREFIX + packageName, null);
								}
								return true;
							}
						} else {
							return super.shouldOverrideUrlLoading(view, url);
						}
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						Resources res = getResources();
						// Every page start is recorded with its URL and makes the progress bar
						// visible.
						MainActivity.trackEventToTapjoy(res.getString(R.string.tapjoy_category_url_click), res.getString(R.string.tapjoy_category_url_click), url, null);
						mLoadProgressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						mLoadProgressBar.setVisibility(View.INVISIBLE);
						// After a plugin popup-close page finishes, the view goes home and clears
						// its history, so back cannot return to the popup.
						if (url.startsWith("http") && url.contains("facebook.com") && url.contains("plugins/close_popup")) {
							goHome();
							mWebView.clearHistory();
						}
						// Pushes cookies to persistent storage after each page load.
						CookieSyncManager.getInstance().sync();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}

				});
				mWebView.setWebChromeClient(new FullscreenableChromeClient(getActivity()) {
					public void onProgressChanged(WebView view, int newProgress) {
						// A load that reaches 100 resets the bar to 0, so the next load starts
						// from empty.
						if (newProgress >= 100) {
							mLoadProgressBar.setProgress(0);
						} else {
							mLoadProgressBar.setProgress(newProgress);
						}
						super.onProgressChanged(view, newProgress);
					}
				});
				// Exposes JavaScriptInterface to page scripts under the name "Android".
				mWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "Android");
			}
		}

		/**
		 * Called only on PASS_UPDATE, after the view exists. Marking the fragment as loaded here
		 * enables the other navigation methods.
		 */
		public void loadFirstWebView(String homeUrl) {
			useWebLink = getResources().getString(R.string.use_weblink);
			if ("true".equals(useWebLink)) {
				mWebView.loadUrl(homeUrl);
			} else {
				String loadUrl = getResources().getString(R.string.load_url);
				mWebView.loadUrl(loadUrl);
			}
			mIsSuccessPass = true;
		}

		/**
		 * Returns to the server-supplied web_url, even when the first page came from the load_url
		 * resource.
		 */
		public void goHome() {
			if (mIsSuccessPass) {
				mWebView.loadUrl(mWebUrl);
			}
		}

		public void loadUrl(String openUrl) {
			if (mIsSuccessPass) {
				mWebView.loadUrl(openUrl);
			}
		}

		public void reload() {
			if (mIsSuccessPass) {
				mWebView.reload();
			}
		}

		/**
		 * Returns true only when the web view had history and went back; otherwise the BACK case
		 * falls through to default and returns false so the activity handles the key.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mWebView != null) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
				}
			default:
				break;
			}
			return false;
		}

		/**
		 * Looks up a public no-argument WebView method by name and calls it on mWebView; lookup or
		 * call failures are only logged.
		 */
		public void callHiddenWebViewMethod(String name) {
			if (mWebView != null) {
				try {
					Method method = WebView.class.getMethod(name);
					method.invoke(mWebView);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered unconditionally, since onCreate registers the receiver before checking the
		// network.
		unregisterReceiver(mWebControlReceiver);
		// the ad view is only set up when a network was available in onCreate
		if (ad != null) {
			ad.destroy();
		}
		super.onDestroy();
	}
}
