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
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
	MainActivity act;
	MS3 view;
	GLSurfaceView.Renderer r;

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
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 480, 800);
		frames(30);
		root.setBounds(0, 0, 480, 800);
	}

	CtrlCanvas2GL root = new CtrlCanvas2GL();

	void paint(int n) {
		while (n-- > 0) {
			root.paint(GameView.mGameCanvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	/** Presses (and with up releases) the root at x, y, keys packed as GameView does. */
	void press(int x, int y, boolean up) {
		root.onInput(0x02000000 | y << 12 | x);
		if (up)
			root.onInput(0x08000000 | y << 12 | x);
	}

	static MSTextFile text(String s) {
		MSTextFile t = new MSTextFile();
		t.create();
		t.setText(s, false);
		t.readScene(1);
		return t;
	}

	void frames(int n) {
		while (n-- > 0) {
			r.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
	}

	void tap(CtrlBase c, float x, float y) {
		for (; c != null; c = c.getParent()) {
			x += c.xOrg;
			y += c.yOrg;
		}
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		frames(30);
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
		assertEquals("Domestic,Military,Diplomacy,Nation,", titles());
		Bitmap f = GameView.mGameCanvas._bmp;
		assertNotEquals(0xff000000, f.getPixel(100, 12)); // status box
		assertNotEquals(0xff000000, f.getPixel(120, 400)); // first menu button
	}

	@Test
	public void menuTapOpensSubMenuAndBackReturns() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		ArrayList<ShadowMediaPlayer> fx = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> fx.add(s));
		CtrlBase b = view.menu.getChildByIndex(0);
		tap(b, b.width / 2, b.height / 2);
		assertEquals("Build,Farm,Taxes,Trade,", titles());
		assertEquals("Domestic", shadowOf((TextToSpeech) field(GameView.class, "mTts", null)).getLastSpokenText());
		act.onBackPressed();
		frames(30);
		assertEquals("Domestic,Military,Diplomacy,Nation,", titles());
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
		assertEquals(act.getString(R.string.battlenet_url) + "//1001", i.getDataString());
	}

	@Test
	public void referrerIsKeptAsFriend() {
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ms3://a?referrer=F1"))).setup();
		MainActivity.strFriendUUID = "";
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("F1", MainActivity.strFriendUUID);
	}

	@Test
	public void buildKeepsSlidersWithinTurnsAndLand() {
		NationInfo.nLeftTurn = 5;
		NationInfo.nLand = 100;
		// Per building: count, units a turn, slider maximum; 80 land used, 20 waste.
		MSTextFile txt = text("<1+0+10+5+100+20+5+100+30+10+100+20+10+100+1+1+10>\n");
		CtrlBuild b = (CtrlBuild) root.addChild(new CtrlBuild(txt, 480, 0, true)).setBounds(0, 0, 480, 400);
		assertNull(b.toString());
		press(469, 28, true); // farm: the 20 waste land caps it before the turns do
		press(469, 140, true); // barracks: no waste land left
		press(469, 252, true); // castle takes no land: the one turn left
		assertEquals("30,20,30,20,2", b.toString());
		assertEquals(5, b.nUsingTurn);
		assertEquals(0, b.nWasteLand);
		assertEquals("농장 30\n(30%)", b.getChildByID(10).strTitle);
		b.close();
		b = (CtrlBuild) root.addChild(new CtrlBuild(txt, 480, 0, false)).setBounds(0, 0, 480, 400);
		assertNull(b.bar[4]);
		press(191, 84, true); // village never below 10
		press(191, 28, true); // farm: 3 turns left, 5 a turn
		assertEquals("0,10,30,20", b.toString());
		assertEquals(40, b.nWasteLand);
	}

	@Test
	public void textShowScrollsPausesAndRevealsImages() {
		CtrlImageShow cis = (CtrlImageShow) root.addChild(new CtrlImageShow()).setBounds(0, 0, 480, 330);
		CtrlTextShow ts = new CtrlTextShow(text("<20>\nOne\n&e화계 성공&Fire\n&e태수&Three\n"));
		root.addChild(ts).setBounds(0, 330, 480, 300);
		ts.setImageHandler(cis);
		ts.addScrollPan();
		ts.setSpeed(false);
		ts.tmStart -= 1390; // 1.39 s at one line (30) a second
		paint(1);
		assertEquals(42, ts.fScrollPos, 1);
		assertEquals("One", root.getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES).strTitle);
		ts.tmStart -= 1000;
		paint(1);
		assertEquals("Fire", root.getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES + 1).strTitle);
		assertTrue(cis.nMaxScene > 0);
		float at = ts.fScrollPos;
		press(100, 500, false); // held: the text waits, the images go on
		ts.tmStart -= 1000;
		paint(80);
		assertEquals(at, ts.fScrollPos, 0);
		assertNull(cis.imgNext);
		root.onInput(0x08000000 | 500 << 12 | 100);
		ts.tmStart -= 1000;
		paint(1); // an event tag
		assertEquals("Three", root.getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES + 2).strTitle);
		assertTrue(cis.nMaxScene > 0);
	}

	@Test
	public void infoButtonCountsDownAndShowsHelp() {
		CtrlInfoButton b = new CtrlInfoButton("War");
		root.addChild(b).setBounds(0, 0, 100, 80);
		NationInfo.nUsedTurn = 5;
		b.UpdateData(1, 0, 12, 8, 0, 0);
		assertEquals("3 turns", b.strInfo);
		long now = NationInfo.getServerTime() / 1000;
		b.UpdateData(1, 0, 12, 8, now - 100, now + 36100);
		assertEquals("10 hours", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now - 100, now + 129700);
		assertEquals("1.5 days", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now + 172700, now + 200000);
		assertEquals("D-2 days", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now + 7300, now + 9000);
		assertEquals("-2 hours", b.strInfo);
		b.UpdateData(1, 0, 12, 8, now - 100, now - 10); // time over: the turns again
		assertEquals("3 turns", b.strInfo);
		NationInfo.nUsedTurn = 8;
		b.UpdateData(1, 0, 12, 8, 0, 0);
		assertEquals(CtrlInfoButton.NONE, b.nInfoType);
		b.strHelp = "War help";
		press(50, 40, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("War help", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationScrollsNewsAndDropsExpired() {
		CtrlNotification n = new CtrlNotification();
		root.addChild(n).setBounds(0, 0, 480, 40);
		n.addNews("Old news");
		n.addNews("New news");
		paint(10);
		assertTrue(n.sc > 0);
		assertTrue(n.news.getFirst().bShow);
		n.news.getFirst().tmExpired = 0; // its three minutes are over
		for (int i = 0; i < 5000 && n.news.size() > 1; i++)
			root.paint(GameView.mGameCanvas);
		assertEquals(1, n.news.size());
		assertEquals("New news", n.news.getFirst().str);
	}

	@Test
	public void rtbListRowOpensAndCloses() {
		CtrlRTBList l = new CtrlRTBList(400, 300);
		root.addChild(l).setBounds(0, 0, 400, 300);
		l.addLine("Row one", "Text one");
		l.addLine("Row two", "Text two");
		paint(2);
		assertEquals(80, l.getActualHeight(), 0);
		press(50, 20, true);
		paint(30);
		assertEquals(0, l.nSelect);
		assertTrue(l.getActualHeight() > 100);
		press(50, 20, true);
		paint(2);
		assertEquals(-1, l.nSelect);
		assertEquals(80, l.getActualHeight(), 0);
	}

	@Test
	public void wmButtonFliesInAndShowsBadge() {
		CtrlWMButton b = new CtrlWMButton(null, "Go");
		root.addChild(b).setBounds(100, 100, 80, 80);
		b.setRect(true, 0, 0, 480, 800);
		b.step(0);
		assertEquals(480, b.width, 0);
		b.step(175); // eases in: a quarter of the way at half the time
		assertEquals(380, b.width, 0);
		b.step(350);
		assertEquals(80, b.width, 0);
		assertEquals(0, badge());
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
