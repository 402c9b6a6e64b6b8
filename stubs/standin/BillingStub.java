/**
 * Stand-in for an in-app billing service (the store's purchase flow), which is not available
 * here. It is not the real library: every purchase answers unpaid.
 */
package standin;

import android.util.Log;

public class BillingStub {
	public static boolean purchase(String strProductId) {
		Log.i("BillingStub", "no billing service: " + strProductId + " not paid");
		return false;
	}
}
