/*
 * Plays a video whose title and address come from the intent. It sends an HTTP Basic Authorization
 * header built from the stored online login and password. The URI and headers are passed through a
 * setVideoURI(Uri, Map) method found by reflection, and the loading indicator is hidden once the
 * player is prepared. onPause saves the playback position and onResume seeks back to it.
 */
package com.talvafen.android.video;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talvafen.android.R;

import base.BaseActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerActivity extends BaseActivity {
	
	public VideoView videoView;
	public String title;
	public String videoUrl;
	/**
	 * Playback position in milliseconds, which is 0 on the first onResume, so playback starts at
	 * the beginning.
	 */
	public int savedPosition;
	public LinearLayout progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		
		videoView = findViewById(R.id.VideoView);
		videoView.setKeepScreenOn(true);
		
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		
		title = getIntent().getStringExtra("videoTitle");
		videoUrl = getIntent().getStringExtra("videoUrl");

		progressBar = findViewById(R.id.progressBar);
		
		TextView titleTV = findViewById(R.id.title);
		titleTV.setText(title);
		
		Uri video = Uri.parse(videoUrl);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String login = sp.getString("online_login", "");
        String password = sp.getString("online_password", "");
        
        try {
    		// If the method lookup, encoding or call throws, the stack trace is printed and no URI
    		// is ever set, so nothing loads and the progress bar stays visible.
    		Method setVideoURIMethod = videoView.getClass().getMethod("setVideoURI", Uri.class, Map.class);
    		HashMap<String, String> headers = new HashMap<String, String>();
    		// For login "a" and password "b", the string "a:b" encodes to "Basic YTpi". NO_WRAP
    		// keeps line breaks out of the header value.
    		String authorization = String.format("Basic %s", Base64.encodeToString((login+":"+password).getBytes("UTF-8"), Base64.NO_WRAP));
    		headers.put("Authorization", authorization);
    		setVideoURIMethod.invoke(videoView, video, headers);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {
                	progressBar.setVisibility(View.GONE);
                }
        });
	}
	
	@Override
	public void onPause() {
		super.onPause();
		savedPosition = videoView.getCurrentPosition();
		videoView.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so this seek and start is what begins playback
		// the first time.
		videoView.seekTo(savedPosition);
		videoView.start();
	}
}
