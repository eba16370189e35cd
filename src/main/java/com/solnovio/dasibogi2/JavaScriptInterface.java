/*
 * Exposes methods that page script can call through the platform JavaScript bridge: a toast, an
 * alert dialog, and three ways to start video. A raw URL goes to any app that views video. A DM
 * request is sent as a broadcast with action MainActivity.WEB_CONTROLS_ACTION and trimmed extras
 * keyed by the DM_* and PLAY_TYPE constants. A cast request starts CastPlayerActivity with title
 * and URL extras. Every method works through the context given at construction.
 */
package com.solnovio.dasibogi2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JavaScriptInterface {
	private Context mContext;

	/** Instantiate the interface and set the context */
	JavaScriptInterface(Context c) {
		mContext = c;
	}
	
	/**
	 * Extra keys for the broadcast built by showDMMovie.
	 */
	public final static String DM_URL = "dm_url";
	public static final String DM_QUALITIES = "dm_qualities";
	public static final String PLAY_TYPE = "play_type";
	public static final String DM_TITLE = "dm_title";
	
	
	/**
	 * Extra keys under which showCastPlayer passes the movie URL and title.
	 */
	public static final String CROME_CAST_MOVIE_URL = "CROME_CAST_MOVIE_URL";
	public static final String CROME_CAST_MOVIE_TITLE = "CROME_CAST_MOVIE_TITLE";
	
	/** Show a toast from the web page */
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	
	@JavascriptInterface
	public void showAlertDialog(String title, String message) {
		new AlertDialog.Builder(mContext)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(mContext.getResources().getString(R.string.ok), null)
		.create()
		.show();
	}
	
	
	@JavascriptInterface
	public void showMP4Movie(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(uri, "video/*");
		mContext.getApplicationContext().startActivity(i);
	}

	/**
	 * Each argument is trimmed before it is stored, so a null from the page throws a
	 * NullPointerException and no broadcast is sent.
	 */
	@JavascriptInterface
	public void showDMMovie(String dm_url, String dm_qualities, String play_type, String title){
		Intent i = new Intent(MainActivity.WEB_CONTROLS_ACTION);
		i.putExtra(DM_URL,	dm_url.trim());
		i.putExtra(DM_QUALITIES,	dm_qualities.trim());
		i.putExtra(PLAY_TYPE, play_type.trim());
		i.putExtra(DM_TITLE, title.trim());
		mContext.sendBroadcast(i);
	}


    /**
     * Unlike showMP4Movie, this starts the activity from the stored context itself and sets no
     * flags.
     */
    @JavascriptInterface
    public void showCastPlayer(String title, String url){
    	Intent intent = new Intent(mContext, CastPlayerActivity.class);
    	intent.putExtra(CROME_CAST_MOVIE_URL, url);
    	intent.putExtra(CROME_CAST_MOVIE_TITLE, title);
    	mContext.startActivity(intent);
    }

}
