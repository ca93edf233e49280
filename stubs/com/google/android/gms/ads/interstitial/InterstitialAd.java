// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the SDK itself.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandIn;

/** An interstitial that shows nothing: showing it reports its dismissal. */
public class InterstitialAd {

	private FullScreenContentCallback callback;

	public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
		StandIn.later(() -> {
			if (StandIn.online(context))
				loadCallback.onAdLoaded(new InterstitialAd());
			else
				loadCallback.onAdFailedToLoad(new LoadAdError());
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	/**
	 * Shows nothing and only reports dismissal later, unlike the SDK, which displays a full-screen
	 * ad.
	 */
	public void show(Activity activity) {
		StandIn.later(() -> {
			if (callback != null)
				callback.b();
		});
	}
}
