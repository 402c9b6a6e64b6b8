// Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (not served here):
// a banner height in dp; SMART_BANNER is the full width at 50 dp.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
