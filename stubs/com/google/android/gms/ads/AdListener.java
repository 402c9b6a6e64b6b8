// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (not served here):
// the banner's listener, with the one callback the app uses.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
