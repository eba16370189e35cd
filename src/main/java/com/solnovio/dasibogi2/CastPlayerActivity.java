/*
 * Plays one movie across the whole activity. The starting intent's extras give the window title
 * and the video address, which a VideoView loads and starts as soon as the activity is created.
 */
package com.solnovio.dasibogi2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the movie given in CROME_CAST_MOVIE_URL on the phone, under CROME_CAST_MOVIE_TITLE.
 */
public class CastPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(JavaScriptInterface.CROME_CAST_MOVIE_TITLE));
		VideoView videoView = new VideoView(this);
		// Gives the user play, pause and seek controls.
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(JavaScriptInterface.CROME_CAST_MOVIE_URL)));
		setContentView(videoView);
		videoView.start();
	}
}
