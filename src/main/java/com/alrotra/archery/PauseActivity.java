/*
 * Inflates the pause layout, puts the shared second banner into it, and wires resume to finish
 * only this activity and quit to clear MainActivity.running before finishAffinity.
 */
package com.alrotra.archery;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pause screen that Back opens over the game. Resume and Back return to the game; Quit ends the
 * game's loops and closes the app. It shows the second banner created by the intro.
 */
public class PauseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pause_activity);
		FrameLayout adContainer = findViewById(R.id.pause_ad_container);
		if (IntroActivity.secondBannerAd != null) {
			// addView throws for a view that still has a parent, so the shared banner is first
			// detached from the container it was last shown in.
			if (IntroActivity.secondBannerAd.getParent() != null)
				((ViewGroup) IntroActivity.secondBannerAd.getParent()).removeView(IntroActivity.secondBannerAd);
			adContainer.addView(IntroActivity.secondBannerAd);
		}
		findViewById(R.id.resume).setOnClickListener(v -> finish());
		findViewById(R.id.quit).setOnClickListener(v -> {
			MainActivity.running = false;
			finishAffinity();
		});
	}
}
