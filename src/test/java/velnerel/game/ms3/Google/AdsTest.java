/*
 * Robolectric tests that drive MainActivity's banner, interstitial, plus-one button, rewarded
 * videos and share, then check the resulting views, private fields and started intents. Each test
 * begins with ads unblocked and a fully set-up activity whose main looper has been idled once.
 * MS3.bBlockAds is static, so the after step clears it again to keep a blocking test from
 * affecting later tests.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velnerel.lib.GameView;
import velnerel.lib.MSNetwork;
import velnerel.lib.VideoInterstitials;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	MainActivity act;

	@Before
	public void start() {
		MS3.bBlockAds = false;
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		next();
	}

	@After
	public void unblock() {
		MS3.bBlockAds = false;
	}

	/**
	 * Runs work posted to the main looper within 100 ms, then pops the next activity intent the
	 * activity started, or null if none; tests call it both to let UI changes land and to see what
	 * was opened.
	 */
	Intent next() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(act).getNextStartedActivity();
	}

	/**
	 * getDeclaredField looks only at c itself, so c must be the class that declares the field.
	 */
	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void bannerShowsAtTopHidesAndIsTakenAwayWhenBlocked() throws Exception {
		// A one-element array lets the lambda record the load result.
		boolean[] loaded = { false };
		act.ShowBanner(true, r -> loaded[0] = r);
		next();
		AdView ad = act.mAdView;
		assertTrue(loaded[0]);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertSame(act.findViewById(android.R.id.content), ad.getParent());
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
		// A 960x1600 surface makes one game unit two pixels: the 50 px banner is 25 units high.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> null);
		((GLSurfaceView.Renderer) field(MainActivity.mGameView, GameView.class, "renderer"))
				.onSurfaceChanged(gl, 960, 1600);
		assertEquals(25f, MainActivity.getBannerHeight(), 0.01f);
		act.ShowBanner(false, null);
		next();
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(0f, MainActivity.getBannerHeight(), 0f);
		act.ShowBanner(true, null);
		next();
		// Showing again reuses the hidden banner rather than making a new one.
		assertSame(ad, act.mAdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Blocking wins over a request to show: the banner is dropped, hidden and takes no height.
		MS3.bBlockAds = true;
		act.ShowBanner(true, null);
		next();
		assertNull(act.mAdView);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(0f, MainActivity.getBannerHeight(), 0f);
	}

	@Test
	public void interstitialLoadsAndShowsOnce() throws Exception {
		act.showFullScreenAds();
		next();
		// With nothing prepared, showing leaves no interstitial behind.
		assertNull(field(act, MainActivity.class, "interstitialAdmob"));
		act.prepareNextInterstitial();
		next();
		Object ad = field(act, MainActivity.class, "interstitialAdmob");
		assertNotNull(ad);
		act.prepareNextInterstitial();
		next();
		// A second prepare keeps the loaded ad instead of loading another.
		assertSame(ad, field(act, MainActivity.class, "interstitialAdmob"));
		act.showFullScreenAds();
		next();
		// Showing uses up the prepared ad.
		assertNull(field(act, MainActivity.class, "interstitialAdmob"));
		MS3.bBlockAds = true;
		act.prepareNextInterstitial();
		next();
		// While ads are blocked, prepare loads nothing.
		assertNull(field(act, MainActivity.class, "interstitialAdmob"));
	}

	@Test
	public void plusButtonShowsAndHides() {
		act.ShowPlusButton(true);
		next();
		ViewGroup content = act.findViewById(android.R.id.content);
		View plus = content.getChildAt(content.getChildCount() - 1);
		assertTrue(plus instanceof PlusOneButton);
		assertEquals(View.VISIBLE, plus.getVisibility());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) plus.getLayoutParams()).gravity);
		plus.performClick();
		assertEquals("http://market.android.com/details?id=velnerel.game.ms3.Google", next().getDataString());
		act.ShowPlusButton(false);
		next();
		assertEquals(View.GONE, plus.getVisibility());
		act.ShowPlusButton(true);
		next();
		assertEquals(View.VISIBLE, plus.getVisibility());
		// Showing again reuses the same button, still the last child of the content view.
		assertSame(plus, content.getChildAt(content.getChildCount() - 1));
	}

	@Test
	public void watchedRewardedVideoOpensRewardPage() {
		act.initVideoAds();
		next();
		VideoInterstitials vi = MainActivity.myVI;
		// None of these is a finished video: a skip, another zone, an error, a close without
		// reward and a failure, so no page opens.
		vi.onZoneVideoFinished("rewardedVideoZone", true);
		vi.onZoneVideoFinished("otherZone", false);
		vi.onZoneVideoError("no fill");
		vi.onUnitVideoClosed();
		vi.onUnitVideoFailed(3);
		assertNull(next());
		// The reward page is battlenet_url followed by "/reward".
		String reward = act.getString(R.string.battlenet_url) + "/reward";
		vi.onZoneVideoFinished("rewardedVideoZone", false);
		assertEquals(reward, next().getDataString());
		vi.onUnitVideoRewarded();
		vi.onUnitVideoClosed();
		assertEquals(reward, next().getDataString());
		// The reward flag was cleared by the previous close, so this close opens nothing.
		vi.onUnitVideoClosed();
		assertNull(next());
	}

	@Test
	public void shareSendsLinkWithInstallIdThroughChooser() {
		act.Share();
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(act.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link's referrer is the install id that MSNetwork.UUID stores in the preferences.
		assertEquals("https://play.google.com/store/apps/details?id=velnerel.game.ms3.Google&referrer="
				+ MSNetwork.UUID(act), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
