/*
 * Tests GameView's touch dispatch, sound effects, music, speech, game-state stack and platform
 * helpers against Robolectric's shadow services. setUp gives every media source a 100 ms length,
 * so idling the main looper past that lets a track finish. idle() advances that looper. surface()
 * and touch() stand in for the renderer's host and the touch screen. tearDown clears the static
 * dragging anchor, which would otherwise carry over into the next test.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import velnerel.game.ms3.Google.MainActivity;
import velnerel.game.ms3.Google.R;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	ActivityController<MainActivity> ctl;
	MainActivity act;
	GameView v;

	@Before
	public void setUp() {
		// Every data source reports a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		act = ctl.get();
		v = MainActivity.mGameView;
	}

	@After
	public void tearDown() {
		GameView.setDraggingAnchor(null);
	}

	static void idle(long ms) {
		// Runs the main looper's tasks that fall due within ms and moves its clock forward by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void surface(GameView g, int w, int h) {
		g.renderer.onSurfaceCreated(Launcher.gl, null);
		g.renderer.onSurfaceChanged(Launcher.gl, w, h);
	}

	static void touch(GameView g, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		g.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static State state(MediaPlayer m) {
		return shadowOf(m).getState();
	}

	@Test
	public void touchesReachAnchorOrKeyPressedAndHeldPressIsLong() {
		List<Integer> keys = new ArrayList<>(), anchored = new ArrayList<>();
		// Records the codes that reach keyPressed; the view gets no handler.
		GameView g = new GameView(act, null) {
			@Override
			public void keyPressed(int k) {
				keys.add(k);
			}
		};
		surface(g, 960, 1600);
		GameView.setDraggingAnchor(new CtrlBase() {
			@Override
			public boolean onInput(int k) {
				anchored.add(k);
				// Returns true only for codes whose bits above 25 equal 2. Of the four codes here,
				// that is the move (0x04...), which therefore never reaches keyPressed.
				return k >> 25 == 2;
			}
		});
		// a 960x1600 surface halves the pointer: (200,400) is (100,200), the anchor takes moves
		touch(g, MotionEvent.ACTION_DOWN, 200, 400);
		touch(g, MotionEvent.ACTION_MOVE, 202, 400);
		Launcher.frames(g, 1);
		idle(500);
		// The 500 ms wait between frames turns the held press into a long-press code (0x10...).
		Launcher.frames(g, 1);
		touch(g, MotionEvent.ACTION_UP, 202, 400);
		idle(600);
		Launcher.frames(g, 2);
		// Each code carries x in its low 12 bits (0x064 = 100, then 0x065 = 101 after the move)
		// and y in the next 12 (0x0C8 = 200), with the event kind above them.
		assertEquals(List.of(0x020C8064, 0x040C8065, 0x100C8065, 0x080C8065), anchored);
		assertEquals(List.of(0x020C8064, 0x100C8065, 0x080C8065), keys);
	}

	@Test
	public void effectsByIdAndName() {
		// The list is static, so it is emptied before counting the players started here.
		GameView.playedMP.clear();
		v.playEffect(0);
		// Neither id 0 nor an unknown name starts a player.
		v.playEffect("no_such_fx");
		assertTrue(GameView.playedMP.isEmpty());
		// The name is trimmed and resolved to the raw resource fx_click.
		v.playEffect(" fx_click ");
		v.volFX = 20;
		v.playEffect(R.raw.fx_drum);
		MediaPlayer a = GameView.playedMP.get(0), b = GameView.playedMP.get(1);
		assertEquals(R.raw.fx_click, shadowOf(a).getSourceResId());
		assertEquals(State.STARTED, state(a));
		// volFX is a percentage: 20 becomes a player volume of 0.2.
		assertEquals(0.2f, shadowOf(b).getLeftVolume(), 0);
		idle(200);
		// 200 ms is past the 100 ms length, so the finished players are released and taken out of
		// the list.
		assertTrue(GameView.playedMP.isEmpty());
		assertEquals(State.END, state(a));
	}

	@Test
	public void musicRepeatPauseVolumeStop() {
		v.playMMFRaw("fx_click", true);
		MediaPlayer m = v.mp;
		v.playMMFRaw(R.raw.fx_click, true);
		// Asking again for the same track, by name or by id, keeps the player already running.
		assertSame(m, v.mp);
		idle(300);
		// 300 ms is well past its 100 ms length, but a repeating track keeps playing.
		assertEquals(State.STARTED, state(m));
		v.setVolume(80);
		assertEquals(0.8f, shadowOf(m).getLeftVolume(), 0);
		v.MidiPause(true);
		assertEquals(State.PAUSED, state(m));
		v.MidiPause(false);
		assertEquals(State.STARTED, state(m));
		v.playMMFRaw(null, false);
		// A null track stops and releases the player and clears mp.
		assertNull(v.mp);
		assertEquals(State.END, state(m));
	}

	@Test
	public void queuedSequencePlaysInOrderAfterReleasingTheLast() {
		v.playMMFRaw(R.raw.fx_click, false);
		MediaPlayer first = v.mp;
		// a second stop of the released player throws here
		shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		v.AddMMFSeq(R.raw.fx_drum);
		v.AddMMFSeq(R.raw.fx_zzing);
		idle(150);
		// 150 ms ends the first 100 ms track; it is released, and the first queued track takes its
		// place.
		assertEquals(State.END, state(first));
		assertEquals(R.raw.fx_drum, v.ridLast);
		idle(150);
		// After another 150 ms the next queued track is playing.
		assertEquals(R.raw.fx_zzing, v.ridLast);
		// A track ends with none queued; asking for it again, now to repeat, starts it anew.
		v.playMMFRaw(R.raw.fx_zzing, false);
		shadowOf(v.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		idle(150);
		v.playMMFRaw(R.raw.fx_zzing, true);
		assertEquals(State.STARTED, state(v.mp));
	}

	@Test
	public void resumeUnderKeyguardKeepsMusicPaused() {
		v.playMMFRaw(R.raw.fx_click, true);
		MediaPlayer m = v.mp;
		// Pausing the activity pauses the music.
		ctl.pause();
		assertEquals(State.PAUSED, state(m));
		shadowOf(act.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		ctl.resume();
		// While input is restricted by the keyguard, resuming keeps the music paused.
		assertEquals(State.PAUSED, state(m));
		v.playMMFRaw(R.raw.fx_drum, false);
		// A request for another track in this state keeps the same player.
		assertSame(m, v.mp);
		shadowOf(act.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
		ctl.pause().resume();
		// With the keyguard gone, the next resume restarts the music.
		assertEquals(State.STARTED, state(m));
	}

	@Test
	public void speechQueueStopAndHelpMessages() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		ctl.destroy();
		v.initVoiceEngine();
		ShadowTextToSpeech s = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("hi", GameView.doSpeech("hi", true));
		// true adds the text to the speech queue; false flushes the queue first.
		assertEquals(TextToSpeech.QUEUE_ADD, s.getQueueMode());
		GameView.doSpeech("yo", false);
		assertEquals(TextToSpeech.QUEUE_FLUSH, s.getQueueMode());
		// The text is returned, yet it is absent from the spoken list checked below.
		assertEquals("x", GameView.doSpeech("x", Locale.JAPAN, true));
		GameView.stopSpeech();
		assertTrue(s.isStopped());
		surface(v, 480, 800);
		GameView.AddHelpMessage("first");
		GameView.AddHelpMessage(R.string.app_name);
		Launcher.frames(v, 1);
		assertEquals("first", ShadowToast.getTextOfLatestToast());
		Launcher.frames(v, 1);
		// Help messages are shown as toasts one per frame, in the order they were added, and are
		// also spoken.
		assertEquals("MS3", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("hi", "yo", "first", "MS3"), s.getSpokenTextList());
		s.getOnInitListener().onInit(TextToSpeech.ERROR);
		// An init error shuts the engine down; after that doSpeech adds nothing to the spoken
		// list.
		assertTrue(s.isShutdown());
		GameView.doSpeech("gone", true);
		assertEquals(4, s.getSpokenTextList().size());
	}

	@Test
	public void stateStack() {
		v.resetState(1);
		v.callState(2);
		v.callState(3);
		assertFalse(v.isRoot());
		// callState pushes, returnState goes back one level: from 3 back to 2.
		v.returnState();
		assertEquals(2, v.nGameState);
		v.jumpState(4, false);
		// jumpState(4, false) replaced 2 on the stack, so returning goes to 1.
		v.returnState();
		assertEquals(1, v.nGameState);
		assertTrue(v.isRoot());
		v.returnState();
		// Returning from the root gives 512.
		assertEquals(512, v.nGameState);
		v.callState(5);
		v.jumpState(6, true);
		// jumpState with true leaves the stack at root.
		assertTrue(v.isRoot());
		v.callState(7);
		// resetState also empties the stack and sets the new state.
		v.resetState(8);
		assertTrue(v.isRoot());
		assertEquals(8, v.nGameState);
	}

	@Test
	public void adIntervalRestartsWhenExpired() {
		assertTrue(v.isAdExpired(30));
		// The first check reports expired and restarts the interval, so an immediate second check
		// does not.
		assertFalse(v.isAdExpired(30));
		act.getSharedPreferences(act.getPackageName() + ".AdInfo", 0).edit()
				.putLong("Last Shown", System.currentTimeMillis() - 1860000).commit();
		assertTrue(v.isAdExpired(30));
	}

	static RunningAppProcessInfo proc(String name) {
		// Process name, pid 1, and a package list holding just that name.
		return new RunningAppProcessInfo(name, 1, new String[] { name });
	}

	@Test
	public void processChecksAndMacroWarning() throws Exception {
		var am = shadowOf(act.getSystemService(ActivityManager.class));
		am.setProcesses(List.of(proc("com.x.MacroBot"), proc("com.y.game")));
		// The name matches as a case-insensitive substring; null matches nothing.
		assertTrue(GameView.isNamedProcessRunning("macrobot"));
		assertFalse(GameView.isNamedProcessRunning("clicker"));
		assertFalse(GameView.isNamedProcessRunning(null));
		GameView.killBackgroundProcess(null, List.of("macro"));
		// The shadow keeps the last package handed to killBackgroundProcesses.
		assertEquals("com.x.MacroBot", am.getBackgroundPackage());
		GameView.killBackgroundProcess(List.of("macro", "game"), List.of("y."));
		assertEquals("com.y.game", am.getBackgroundPackage());
		ArmActivity.resMsg = null;
		// The list is static; it is cleared again after the check so it cannot affect other tests.
		GameView.blockingMacro.add("MACRO");
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		// Waits up to about 30 s, sleeping and running the looper, until the warning result is set
		// after the touch.
		for (int i = 0; ArmActivity.resMsg == null && i < 3000; i++) {
			Thread.sleep(10);
			idle(0);
		}
		GameView.blockingMacro.clear();
		assertEquals(act.getString(R.string.warning_macro),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void locationAndCountry() throws Exception {
		var lm = shadowOf(act.getSystemService(LocationManager.class));
		// With no provider enabled there is no location.
		assertNull(GameView.getLocation());
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		assertSame(l, GameView.getLocation());
		Address a = new Address(Locale.FRANCE);
		a.setCountryName("France");
		a.setCountryCode("FR");
		GameView.m_Geocoder = new Geocoder(act);
		// Every reverse lookup by this geocoder returns the France address.
		shadowOf(GameView.m_Geocoder).setFromLocation(List.of(a));
		assertEquals("France", GameView.getAddress(150, 45));
		assertEquals("FR", GameView.getCountryCode(150, 45));
		assertEquals("", GameView.getAddress(0, 100));
		// (0, 100) gives an empty name and the code KR instead.
		assertEquals("KR", GameView.getCountryCode(0, 100));
	}

	@Test
	public void versionStringsPackagesAndVibration() {
		assertEquals("1.0", GameView.getVersionName());
		assertEquals("1", GameView.getVersionCode());
		assertEquals("MS3", GameView.getString(R.string.app_name));
		assertEquals("MS3", GameView.getString("app_name"));
		// An empty name gives an empty string.
		assertEquals("", GameView.getString(""));
		assertEquals(R.string.app_name, GameView.findID("app_name"));
		assertEquals("The server did not answer.", GameView.getStringArray(R.array.ms_msg_NetworkError)[1]);
		assertTrue(GameView.isInstalledPackage(act.getPackageName()));
		assertFalse(GameView.isInstalledPackage("no.such.app"));
		GameView.doVibration(200);
		// The vibrator shadow records the requested length in milliseconds.
		assertEquals(200, shadowOf(act.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void waitCursorEasesInAndOut() {
		surface(v, 480, 800);
		GameView.showWaitCursor(true);
		Launcher.frames(v, 1);
		// Showing the cursor adds 10 per frame to the progress, which stops at 100.
		assertEquals(10f, GameView.fWaitProgress, 0.01);
		Launcher.frames(v, 30);
		assertEquals(100f, GameView.fWaitProgress, 0);
		GameView.showWaitCursor(false);
		Launcher.frames(v, 1);
		// Hiding it takes 10 per frame away, down to 0.
		assertEquals(90f, GameView.fWaitProgress, 0.01);
		Launcher.frames(v, 30);
		assertEquals(0f, GameView.fWaitProgress, 0);
	}
}
