/*
 * Splash screen that requests consent information, then starts ads and opens MainActivity after
 * one second. If the request succeeds, control goes to the form step; if it fails, it goes
 * straight to loadAds. After the form, ads load only if c() allows it, but either path sets the
 * shared typeface and posts the delayed launch. Banners, the interstitial manager and the font are
 * kept in static fields so MainActivity can reuse them.
 */
package com.alrotra.archery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import e.a.a.b.c_2;
import e.a.a.b.d_2;
import e.a.a.b.e_2;
import e.a.a.b.f_2;

public class IntroActivity extends Activity {

	static AdView bannerAd;
	static AdView secondBannerAd;
	/**
	 * Incremented by every banner and interstitial load result, whether it succeeds or fails.
	 */
	static int adEventCount = 0;
	static c_2 consentInformation;
	
	static Typeface typeface;
	static InterstitialManager interstitial;
	Handler handler = new Handler();
	Runnable launchMainRunnable = new Runnable() {
		@Override
		public void run() {
			Intent myIntent = new Intent(
					IntroActivity.this, com.alrotra.archery.MainActivity.class);
			IntroActivity.this.startActivity(myIntent);
			IntroActivity.this.finish();
		}
	};
	
	private AdSize buildAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// Screen width in dp: 1080 px at density 2.75 gives 392.7, which is truncated to 392.
		int adWidth = (int) (widthPixels / density);

		return AdSize.a(this, adWidth);
	}

	/**
	 * Valid only after onCreate has set consentInformation; before that, the call throws a
	 * NullPointerException.
	 */
	public static boolean isConsentRequired() {
		return consentInformation.a() == c_2.c_3.REQUIRED;
	}

	/**
	 * Ads start here only when c() returns true; without them the font is still created and the
	 * delayed launch still posted.
	 */
	private void onConsentFormDismissed(e_2 formError) {
		boolean canRequestAds = consentInformation.c();
		if (canRequestAds) {
			loadAds();
		} else {
			typeface = Typeface.createFromAsset(getAssets(), "NanumBarunGothicBold.ttf");
			handler.postDelayed(launchMainRunnable, 1000);
		}
	}

	private void showConsentFormIfRequired() {
		f_2.b(
				this,
				formError -> onConsentFormDismissed(formError));
	}

	private void onConsentFailed(e_2 formError) {

		loadAds();
	}

	public void loadAds() {
		typeface = Typeface.createFromAsset(getAssets(), "NanumBarunGothicBold.ttf");
		interstitial = new InterstitialManager(this);
		
		bannerAd = new AdView(this);
		bannerAd.setAdUnitId(getString(R.string.banner_id));
		bannerAd.setAdSize(buildAdSize());
		bannerAd.loadAd(new AdRequest.Builder().build());
		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				adEventCount++;
			}
			
			@Override
			public void h() {
				adEventCount++;
			}
		});
		
		// Built the same way as the first banner, but sized with AdSize.e instead of the width
		// from buildAdSize.
		secondBannerAd = new AdView(IntroActivity.this);
		secondBannerAd.setAdUnitId(getString(R.string.banner_id));
		secondBannerAd.setAdSize(AdSize.e);
		secondBannerAd.loadAd(new AdRequest.Builder().build());
		secondBannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				adEventCount++;
			}
			
			@Override
			public void h() {
				adEventCount++;
			}
		});

		// A fresh Handler replaces the field before the post, so onBackPressed removes the launch
		// from the same handler that posted it.
		handler = new Handler();
		handler.postDelayed(launchMainRunnable, 1000);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Cancels the pending launch so that MainActivity does not open after the user has backed
		// out of the splash.
		handler.removeCallbacks(launchMainRunnable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.intro_activity);

// Define ConsentRequestParameters
		d_2 params = new d_2
				.a()
				.b(false)
				.a();

		// The same consentInformation instance is later read by isConsentRequired and
		// onConsentFormDismissed.
		consentInformation = f_2.a(this);
		consentInformation.b(
				this,
				params,
				() -> {
					showConsentFormIfRequired();
				},
				requestConsentError -> {
					onConsentFailed(requestConsentError);
				});
	}

}
