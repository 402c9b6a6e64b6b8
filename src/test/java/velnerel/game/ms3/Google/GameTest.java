/*
 * End-to-end Robolectric tests that drive the running game as a player would. The setup starts
 * MainActivity and takes the MS3 view's private renderer. It feeds the renderer a fake GL10 and a
 * 480 by 800 surface, then draws frames while advancing the main looper, so animations, posted
 * tasks and timers all run. tap() turns control-local points into screen touches, and open() walks
 * the menu level by level. The tests then check menus, help links, the build sliders, the battle
 * report, the info countdowns, the news bar, the hero list and button animation, mostly through
 * public fields and painted pixels.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.GameView;
import velnerel.lib.MSTextFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * Every GL call answers 0, false or null by return type, so the renderer runs with no real GL
	 * context.
	 */
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
	MainActivity act;
	MS3 view;
	GLSurfaceView.Renderer r;

	/**
	 * Reads a private field by reflection; passing null for o reads a static field, as done for
	 * mTts.
	 */
	static Object field(Class<?> c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Before
	public void start() throws Exception {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (MS3) MainActivity.mGameView;
		r = (GLSurfaceView.Renderer) field(GameView.class, "renderer", view);
		// Created before changed, the same order a real surface gives; 30 frames then let startup
		// animations settle.
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 480, 800);
		frames(30);
		root.setBounds(0, 0, 480, 800);
	}

	/**
	 * A standalone root of the same 480 by 800 size, for controls tested outside the game screen.
	 */
	CtrlCanvas2GL root = new CtrlCanvas2GL();

	void frames(int n) {
		while (n-- > 0) {
			// One draw, then 40 ms of looper time, so 30 frames come to about 1.2 s.
			r.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	void tap(CtrlBase c, float x, float y) {
		// Each ancestor's xTobe and yTobe is added, from the control up to the root, to reach
		// screen coordinates.
		for (; c != null; c = c.getParent()) {
			x += c.xTobe;
			y += c.yTobe;
		}
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same spot and time count as a single tap; the 30 frames let the
		// resulting transition finish.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		frames(30);
	}

	/** Taps the menu's items, one level after another. */
	void open(int... items) {
		// Each tap replaces the menu with the chosen submenu, so the next index refers to that
		// level; open(0, 0) taps Domestic and then Build.
		for (int k : items) {
			CtrlBase b = view.menu.getChildByIndex(k);
			tap(b, b.width / 2, b.height / 2);
		}
	}

	String titles() {
		String s = "";
		for (CtrlBase c = view.menu.getChildByIndex(0); c != null; c = c.getNext())
			s += c.strTitle + ",";
		return s;
	}

	@Test
	public void startShowsMenuAndStatusPanel() {
		assertTrue(view.screen.getChildByIndex(0) instanceof CtrlLeft);
		assertEquals("Domestic,Military,Nation,", titles());
		Bitmap f = GameView.mGameCanvas._bmp;
		assertNotEquals(0xff000000, f.getPixel(100, 12)); // status box
		assertNotEquals(0xff000000, f.getPixel(120, 400)); // first menu button
		GameView.showWaitCursor(true);
		frames(1);
		assertEquals(0xffffd900, f.getPixel(240, 400)); // the spinner
		GameView.showWaitCursor(false);
		// The wait progress is static, so it is reset here to keep it from carrying over.
		GameView.fWaitProgress = 0;
	}

	@Test
	public void menuTapOpensSubMenuAndBackReturns() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		ArrayList<ShadowMediaPlayer> fx = new ArrayList<>();
		// Each sound source reports a 10 ms length and no preparation delay. The listener records
		// the players in creation order, so fx.get(0) is the first sound played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> fx.add(s));
		CtrlBase b = view.menu.getChildByIndex(0);
		tap(b, b.width / 2, b.height / 2);
		assertEquals("Build,Demolish,", titles());
		assertEquals("Domestic", shadowOf((TextToSpeech) field(GameView.class, "mTts", null)).getLastSpokenText());
		// The first back leaves the submenu. The second, at the top level, finishes the activity.
		act.onBackPressed();
		frames(30);
		assertEquals("Domestic,Military,Nation,", titles());
		assertEquals(R.raw.fx_click, fx.get(0).getSourceResId());
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void helpButtonOpensItsPage() {
		CtrlBase b = view.screen.getChildByIndex(0).getChildByID(1001);
		tap(b, b.width / 2, b.height / 2);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The help link is battlenet_url, then "//", then the button ID.
		assertEquals(act.getString(R.string.battlenet_url) + "//1001", i.getDataString());
		// Nation, then its second item, opens help page 1403 in the browser rather than a panel.
		open(2, 1);
		assertEquals(act.getString(R.string.battlenet_url) + "//1403", shadowOf(act).getNextStartedActivity().getDataString());
		assertNull(view.panel);
	}

	@Test
	public void referrerIsKeptAsFriend() {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ms3://a?referrer=F1"))).setup();
		// The static is cleared, so the plain launch that follows can only get F1 back from what
		// the first launch stored.
		MainActivity.strFriendUUID = "";
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("F1", MainActivity.strFriendUUID);
	}

	@Test
	public void buildKeepsSlidersWithinTurnsAndLand() {
		open(0, 0);
		CtrlBuild b = (CtrlBuild) view.panel.getChildByIndex(0);
		// toString stays null until a slider has changed.
		assertNull(b.toString());
		// The placeholder nation: 5 turns, 100 land; per building count, units a turn, slider
		// maximum; 80 land used, 20 waste.
		CtrlBase farm = b.getChildByID(0);
		tap(farm, farm.width - 1, 28); // the 20 waste land caps it before the turns do
		tap(b.getChildByID(2), farm.width - 1, 28); // barracks: no waste land left
		tap(b.getChildByID(4), farm.width - 1, 28); // castle takes no land: the one turn left
		// The selections of the five sliders, in order.
		assertEquals("30,20,30,20,2", b.toString());
		assertEquals(5, b.nUsingTurn);
		assertEquals(0, b.nWasteLand);
		assertEquals("농장 30\n(30%)", b.getChildByID(10).strTitle);
		long t = SystemClock.uptimeMillis();
		// Back goes through dispatchKeyEvent as a key down and up. It closes the panel but leaves
		// the menu on its current level.
		act.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		act.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		frames(2);
		assertNull(view.panel);
		assertEquals("Build,Demolish,", titles());
		open(1); // the menu is still on Build, Demolish
		b = (CtrlBuild) view.panel.getChildByIndex(0);
		// The demolish panel has no fifth slider.
		assertNull(b.bar[4]);
		tap(b.getChildByID(1), 1, 28); // village never below 10
		tap(b.getChildByID(0), 1, 28); // farm: 3 turns left, 5 a turn
		assertEquals("0,10,30,20", b.toString());
		assertEquals(40, b.nWasteLand);
	}

	@Test
	public void battleReportScrollsPausesAndRevealsImages() {
		open(1, 0);
		CtrlImageShow cis = (CtrlImageShow) view.panel.getChildByIndex(0);
		CtrlTextShow ts = (CtrlTextShow) view.panel.getChildByIndex(1);
		float from = ts.fScrollPos;
		ts.setSpeed(false); // from here: 1.39 s at one line (30) a second
		// Moving the start time back makes the next frame see 1.39 s passed, and 1.39 times 30 is
		// about 42, within the tolerance of 1.
		ts.tmStart -= 1390;
		frames(1);
		assertEquals(from + 42, ts.fScrollPos, 1);
		assertEquals("Dawn. The enemy crosses the river.", line(0));
		ts.tmStart -= 1000;
		frames(1);
		assertEquals("Our fire attack burns their camp.", line(1));
		assertTrue(cis.nMaxScene > 0);
		long t = SystemClock.uptimeMillis();
		// Holding a touch at (100, 700) pauses the text scroll until the touch is released.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
		frames(1);
		float at = ts.fScrollPos;
		ts.tmStart -= 1000; // held: the text waits, the images go on
		frames(80);
		// Zero tolerance: while the touch is held, the scroll does not move at all.
		assertEquals(at, ts.fScrollPos, 0);
		// Over the 80 frames (about 3.2 s) any pending image has been taken up.
		assertNull(cis.imgNext);
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
		frames(1);
		ts.tmStart -= 2000;
		frames(1); // an event tag
		assertEquals("The governor's troops join the fight.", line(3));
		assertTrue(cis.nMaxScene > 0);
	}

	String line(int i) {
		// Line controls use consecutive IDs that start at CTRLTEXTSHOW_ID_LINES.
		return view.panel.getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES + i).strTitle;
	}

	@Test
	public void infoButtonCountsDownAndShowsHelp() {
		CtrlInfoButton b = (CtrlInfoButton) view.screen.getChildByID(MS3.ID_INFO);
		assertEquals("28 turns", b.strInfo); // turn 40 of the placeholder, 12 used
		// The second button counts down from 2:00, and may already show 1:59 if a second has
		// passed since start.
		assertTrue(((CtrlInfoButton) view.screen.getChildByID(MS3.ID_INFO + 1)).strInfo.matches("(2:00|1:59):\\d\\d"));
		NationInfo.nUsedTurn = 5;
		b.UpdateData(1, 0, 12, 8, 0, 0);
		// 8 less the 5 used turns leaves 3.
		assertEquals("3 turns", b.strInfo);
		long now = NationInfo.getServerTime() / 1000;
		b.UpdateData(1, 0, 12, 8, now - 100, now + 36100);
		// 36100 s is just over 10 hours to the end.
		assertEquals("10 hours", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now - 100, now + 129700);
		// 129700 s is just over 36 hours, shown as 1.5 days.
		assertEquals("1.5 days", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now + 172700, now + 200000);
		// The start is 172700 s ahead, just under 48 hours, so the time shown is counted to the
		// start and carries a D- prefix.
		assertEquals("D-2 days", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now + 7300, now + 9000);
		// A start 7300 s ahead, about 2 hours, shows with a minus sign.
		assertEquals("-2 hours", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now - 100, now - 10); // time over: the turns again
		assertEquals("3 turns", b.strInfo);
		NationInfo.nUsedTurn = 8;
		b.UpdateData(1, 0, 12, 8, 0, 0);
		// With all 8 turns used, the button has nothing to show.
		assertEquals(CtrlInfoButton.NONE, b.nInfoType);
		tap(b, 50, 40);
		// The toast is posted to the main looper and appears only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Turns left until the truce ends.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsScrollWithInfoButtonsMovedDownAndExpire() {
		CtrlNotification n = view.news;
		CtrlBase info = view.screen.getChildByID(MS3.ID_INFO);
		assertTrue(n.sc > 0);
		assertTrue(n.news.getFirst().bShow);
		// While news is showing, the info button sits lower, at y 50.
		assertEquals(50, info.yTobe, 0);
		n.news.getFirst().tmExpired = 0; // its three minutes are over
		// Painting the screen is what moves news along and drops expired items. The loop stops
		// after 5000 paints at most.
		for (int i = 0; i < 5000 && n.news.size() > 1; i++)
			view.screen.paint(GameView.mGameCanvas);
		assertEquals(1, n.news.size());
		assertEquals("A wandering hero asks to join your court.", n.news.getFirst().str);
		n.news.clear();
		frames(1);
		// With the news gone, one frame moves the button back up to y 5.
		assertEquals(5, info.yTobe, 0);
	}

	@Test
	public void heroRowOpensAndCloses() {
		open(2, 0);
		CtrlRTBList l = (CtrlRTBList) view.panel.getChildByIndex(0);
		assertEquals(120, l.getActualHeight(), 0);
		// The first tap selects row 0 and expands it. A second tap on the same row clears the
		// selection and collapses it again.
		tap(l, 50, 20);
		assertEquals(0, l.nSelect);
		assertTrue(l.getActualHeight() > 140);
		tap(l, 50, 20);
		assertEquals(-1, l.nSelect);
		assertEquals(120, l.getActualHeight(), 0);
	}

	@Test
	public void wmButtonFliesInAndShowsBadge() {
		CtrlWMButton b = new CtrlWMButton(null, "Go");
		root.addChild(b).setBounds(100, 100, 80, 80);
		// The button starts out covering the whole 480 by 800 rect and shrinks to its 80 wide
		// bounds.
		b.setRect(true, 0, 0, 480, 800);
		b.step(0);
		assertEquals(480, b.width, 0);
		b.step(175); // eases in: a quarter of the way at half the time
		assertEquals(380, b.width, 0);
		b.step(350);
		// 350 ms is where the animation ends.
		assertEquals(80, b.width, 0);
		assertEquals(0, badge());
		// The badge is drawn only when nSelect is non-zero.
		b.nSelect = 3;
		assertTrue(badge() > 20);
	}

	/** Counts the badge's orange pixels at the button's top right. */
	int badge() {
		GameView.mGameCanvas.clear(0);
		root.paint(GameView.mGameCanvas);
		int n = 0;
		for (int y = 100; y < 130; y++)
			for (int x = 155; x < 175; x++)
				n += GameView.mGameCanvas._bmp.getPixel(x, y) == 0xffea4c06 ? 1 : 0;
		return n;
	}
}
