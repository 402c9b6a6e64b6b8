// Stand-in for com.google.android.gms.ads.AdError of the Google Mobile Ads SDK (not served here):
// only the type the app names. A plain stand-in: no ad service behind it.
package com.google.android.gms.ads;

public class AdError {
}
