/*
 * Hosts the game screen. onCreate marks the activity as running and loads SavedData on a
 * background task. When loading finishes, the task swaps in the game layout, moves the intro
 * banner into the ad container and starts two loops that run while running is true. One loop
 * writes savedData to disk every 1.5 seconds; the other shows or hides the ad container by network
 * state once a minute. Pause and resume stop and restart the surface view's timer and ambient
 * sound through its static fields.
 */
package com.alrotra.archery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MainActivity extends Activity {
	
	static boolean running = false;
	
	static MainSurfaceView surfaceView;
	FrameLayout adContainer;
	
	static LinearLayout loadingView;
	static SavedData savedData;
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which is treated as
		// disconnected.
		return ni != null && ni.isConnected();
	}
	
	@SuppressLint("StaticFieldLeak")
	public class LoadDataTask extends AsyncTask<Void, Integer, Void> 
	{
		@Override
	    protected void onPreExecute() 
	    {
	    }

	    @Override
	    protected Void doInBackground(Void... args) 
	    {
	    	savedData = new SavedData();
	    	if (DataFileStore.fileExists(getBaseContext(), "savedData.dat")) {
	    		// readObject returns null when both the main file and the old_ copy fail, so a
	    		// fresh SavedData is used instead.
	    		if ((savedData = (SavedData)DataFileStore.readObject(getBaseContext(), "savedData.dat")) == null) {
	    			savedData = new SavedData();
	    		}
	    	}
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute(final Void unused) 
	    {
	        setContentView(R.layout.main_activity);
			surfaceView = findViewById(R.id.mainSurfaceView);
	        loadingView = findViewById(R.id.loading);
			adContainer = findViewById(R.id.ad_view_container);
			if (IntroActivity.bannerAd != null) {
				// A view can have only one parent, so the banner is detached from any earlier
				// container before it is added here.
				if (IntroActivity.bannerAd.getParent() != null)
					((ViewGroup)IntroActivity.bannerAd.getParent()).removeView(IntroActivity.bannerAd);
				adContainer.addView(IntroActivity.bannerAd);
			}
			// Periodically persist the saved data while the activity is running
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (running) {
						if (savedData != null)
							DataFileStore.writeObject(getBaseContext(), "savedData.dat", savedData);
						try {
							Thread.sleep(1500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			// Hide the ad container while there is no network connection
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (running) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adContainer.setVisibility(!isNetworkConnected() ? View.GONE : View.VISIBLE);
							}
						});
						try {
							Thread.sleep(60000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
	    }
	}
	
	@Override
	public void onBackPressed() {
		Intent myIntent = new Intent(this, PauseActivity.class);
	    startActivity(myIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Started without the intro having run: restart the app from its launcher activity
		if (IntroActivity.typeface == null) {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
			// System.exit ends the process, so none of the setup below runs without the static
			// fields that the intro sets.
			System.exit(0);
		}
		// Must be set before the load task starts, because the loops started in onPostExecute run
		// only while this flag is true.
		running = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    new LoadDataTask().execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Does nothing until onPostExecute has assigned surfaceView.
		if (running && surfaceView != null) {
			MainSurfaceView.paused = true;
			CountDownTimer timer = MainSurfaceView.timer;
			if (timer != null)
				timer.cancel();
			if (surfaceView.ambientPlayer.isPlaying())
			surfaceView.ambientPlayer.pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (running && surfaceView != null) {
			MainSurfaceView.paused = false;
			long timeLeft = MainSurfaceView.timeLeft;
			// A negative timeLeft leaves the timer stopped on resume.
			if (timeLeft >= 0) {
				surfaceView.startTimer(timeLeft);
			}
			if (!surfaceView.ambientPlayer.isPlaying())
				surfaceView.ambientPlayer.start();
		}
	}
	
}
