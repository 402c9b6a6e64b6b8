/*
 * Checks that a purchase the dialog fails on resets the network timeout exactly once, and that
 * closing the proxy afterward does not reset it again.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnerel.game.ms3.Google.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MSStoreProxyTest {
	@Test
	public void failedPurchaseResetsNetworkTimeout() {
		Robolectric.buildActivity(MainActivity.class).setup();
		int[] resets = { 0 };
		MSStoreProxy p = new MSStoreProxy();
		p.NL = new MSNetwork() {
			@Override
			public void resetTimeout() {
				resets[0]++;
			}
		};
		p.strPID = "gold";
		GameView.showPurchaseDialog(p);
		// Runs whatever showPurchaseDialog posted to the main thread, so its outcome is set before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.bSuccess);
		assertEquals(1, resets[0]);
		p.onClose(true);
		assertEquals(1, resets[0]);
	}
}
