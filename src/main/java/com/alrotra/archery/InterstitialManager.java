/*
 * Loads one interstitial ad at a time and shows it on request. The constructor initializes the ads
 * library and starts the first load. The load callback stores the ad in the ad field, or clears it
 * on failure, and each outcome increments IntroActivity.adEventCount. showAd displays a loaded ad;
 * otherwise it only starts another load, so that call shows nothing.
 */
package com.alrotra.archery;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialManager {
	Context context;
	InterstitialAd ad;
	
	public InterstitialManager(Context context) {
		this.context = context;
		MobileAds.initialize(context, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		loadAd();
	}
	
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(context, context.getString(R.string.interstitial_id), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						IntroActivity.adEventCount++;
						ad = interstitialAd;
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void b() {
								// When b() is called back on a shown ad, the next ad is requested
								// so that later showAd calls can have one ready.
								loadAd();
							}
							
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								ad = null;
							}
						});
					}
					
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						IntroActivity.adEventCount++;
						ad = null;
					}
				});
	}
	
	public void showAd() {
		// The cast requires the context given to the constructor to be an Activity; IntroActivity
		// passes itself.
		if (ad != null)
			ad.show((Activity) context);
		else
			loadAd();
	}
}
