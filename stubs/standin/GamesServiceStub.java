/**
 * Stand-in for a games service (leaderboards / achievements), which is not available here. It is
 * not the real library: updates are accepted and dropped.
 */
package standin;

import android.util.Log;

public class GamesServiceStub {
	public static void update(Object data) {
		Log.i("GamesServiceStub", "no games service: update dropped");
	}
}
