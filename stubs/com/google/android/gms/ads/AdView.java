// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the SDK itself.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A banner that, once loaded, shows as a plain grey block of its ad size. */
public class AdView extends View {

	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The ad unit id is ignored here, unlike the SDK's AdView.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		StandIn.later(() -> {
			boolean loaded = StandIn.online(getContext());
			if (loaded)
				setBackgroundColor(Color.GRAY);
			if (adListener == null)
				return;
			if (loaded)
				adListener.h();
			else
				adListener.onAdFailedToLoad(new LoadAdError());
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}
}
