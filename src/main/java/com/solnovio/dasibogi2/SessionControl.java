/*
 * Keeps one process-wide web view in a static field, created on the first getWebView call with
 * that caller's context, plus a static cookie list.
 */
package com.solnovio.dasibogi2;

import android.content.Context;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class SessionControl {
	public static CustomWebView webview = null;

	public static CustomWebView getWebView(Context context){
		if(webview==null){
			setWebView(new CustomWebView(context));
		}
		return webview;
	}

	public static void setWebView(CustomWebView webview){
		SessionControl.webview = webview;
	}

	public static List<Cookie> cookies;

}
