// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play Services (not served
// here): only the SUCCESS code.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
