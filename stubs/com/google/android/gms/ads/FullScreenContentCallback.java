// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the SDK itself.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

	/** The ad was dismissed. */
	public void b() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}
}
