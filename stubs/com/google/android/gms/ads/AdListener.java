// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the SDK itself.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}

	/** The ad has loaded. */
	public void h() {
	}
}
