// Stand-in for the Google Mobile Ads SDK, which no registry here serves: not the SDK itself.
package com.google.android.gms.ads;

import android.content.Context;

/** A size in dp. */
public final class AdSize {

	/** A 300 x 250 rectangle. */
	public static final AdSize e = new AdSize(300, 250);

	final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** A banner of the given width, 50 high. */
	public static AdSize a(Context context, int width) {
		return new AdSize(width, 50);
	}
}
