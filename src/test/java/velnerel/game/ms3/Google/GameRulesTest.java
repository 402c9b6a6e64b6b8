/*
 * Robolectric tests that check single game rules in isolation. They cover a join link's uuid
 * replacing a stored friend, an &-marked span being cut from a text line, the status panel
 * painting with a non-default help ID base, and the build sliders keeping their range over
 * repeated drags. The helpers start MainActivity through its full setup with a chosen intent and
 * wrap a string as an MSTextFile, so each test builds only the controls it checks.
 */
package velnerel.game.ms3.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velnerel.lib.CtrlBase;
import velnerel.lib.GLGraphics;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MSTextFile text(String s) {
		MSTextFile txt = new MSTextFile();
		txt.create();
		txt.setText(s, false);
		return txt;
	}

	@Test
	public void linkUuidIsKeptWithoutReferrer() {
		// A friend is already stored, so the assert shows that the link's uuid replaces it when
		// the link has no referrer.
		Misc.SetMyFriend(RuntimeEnvironment.getApplication(), "OLD");
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("ms3://join?uuid=ABC")));
		assertEquals("ABC", MainActivity.strFriendUUID);
	}

	@Test
	public void textShowKeepsTextBeforeImageTag() throws Exception {
		Constructor<GLGraphics> canvas = GLGraphics.class.getDeclaredConstructor(Bitmap.class);
		canvas.setAccessible(true);
		// A GLGraphics over a 32 by 32 bitmap is built through its declared constructor and made
		// the shared canvas. addNextLine is then handed this canvas.
		GameView.mGameCanvas = canvas.newInstance(Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565));
		CtrlBase plate = new CtrlBase();
		CtrlTextShow show = new CtrlTextShow(text("<20\n전투 &e화계 성공& 시작\n"));
		plate.addChild(show);
		show.setBounds(0, 0, 480, 300);
		show.addScrollPan();
		show.addNextLine(GameView.mGameCanvas, 0);
		// Everything between the two & marks is removed and the spaces on both sides of it stay,
		// which gives the double space.
		assertEquals("전투  시작", plate.getChildByID(CtrlTextShow.CTRLTEXTSHOW_ID_LINES).strTitle);
	}

	@Test
	public void statusPanelPaintsWithAnyHelpBase() {
		start(new Intent(Intent.ACTION_MAIN));
		// Base 1100 skips the help buttons of slots 0, 2 and 4.
		CtrlLeft left = new CtrlLeft(new BattleNet(), 1100);
		left.setBounds(0, 0, 200, 300);
		// The bitmap matches the 200 by 300 bounds. The test passes only if this paint completes
		// and no child carries ID 1100.
		left.OnPaint(new Graphics(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
		assertNull(left.getChildByID(1100));
	}

	/** Press, drag and release (GameView's packed keys) at x on the first slider. */
	static void drag(CtrlBuild build, int x) {
		// y of 10 goes above bit 12 and x fills the low 12 bits, so x must stay under 4096.
		int at = 10 << 12 | x;
		build.onInput(0x02000000 | at);
		build.onInput(0x04000000 | at);
		build.onInput(0x08000000 | at);
	}

	@Test
	public void buildRangeStaysAfterDrag() {
		start(new Intent(Intent.ACTION_MAIN));
		NationInfo.nLeftTurn = 2;
		NationInfo.nLand = 1000;
		// Per type: current count, units a turn, slider maximum.
		MSTextFile txt = text("<1+0+50+10+200+0+1+9+0+1+9+0+1+9+0+1+9\n");
		txt.readScene(1);
		CtrlBuild build = new CtrlBuild(txt, 480, 0, true);
		// At the right end: the range stays 50 + 2 turns * 10.
		drag(build, 469);
		drag(build, 469);
		assertEquals(70, build.getChildByID(0).nSelect);
		// Land caps it: 100 land, 50 built, so 50-100, and a drag to 80 keeps that range.
		NationInfo.nLeftTurn = 5;
		NationInfo.nLand = 100;
		build = new CtrlBuild(txt, 480, 0, true);
		drag(build, 304);
		assertEquals(80, build.getChildByID(0).nSelect);
		drag(build, 469);
		assertEquals(100, build.getChildByID(0).nSelect);
	}
}
