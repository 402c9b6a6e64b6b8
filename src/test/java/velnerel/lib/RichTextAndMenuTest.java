package velnerel.lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichTextAndMenuTest {
	/** The game canvas, noting the strings drawn and the place and background of the last one. */
	static class Rec extends GLGraphics {
		String drawn = "";
		float lastX;
		int lastBg;

		Rec() {
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			GameView.mGameCanvas = this;
		}

		@Override
		public float drawString(String s, float x, float y, int anchor) {
			drawn += s;
			lastX = x;
			lastBg = getFontBgColor();
			return super.drawString(s, x, y, anchor);
		}
	}

	@Test
	public void menuLowOnScreenPaintsOnlyTheRowsItHolds() {
		Rec g = new Rec();
		// Two 64 px rows fit in 128; one item a row.
		new CtrlMenu("A/B/C/D//", 1, CtrlMenu.TYPE_TEXT, 0, 600, 200, 128).OnPaint(g);
		assertEquals("AB", g.drawn);
		// Two 100 px items fill a 200 px line exactly, as painting lays them out.
		CtrlMenu m = new CtrlMenu("A/B/C/D//", 2, CtrlMenu.TYPE_TEXT, 0, 0, 200, 128);
		assertEquals(2 * m.LINE_HEIGHT, m.getActualHeight(), 0);
	}

	@Test
	public void richTextDrawsGreaterThanAndTabStops() {
		Rec g = new Rec();
		CtrlRichTextBox box = new CtrlRichTextBox(0, 0, 400, 200, false);
		box.addString(CtrlRichTextBox.makeSafeString("a>b") + "&t&c");
		box.OnPaint(g);
		assertEquals("a>bc", g.drawn);
		assertEquals(4 * g.HANFONT_WIDTH, g.lastX, 0);
	}

	@Test
	public void colorStringRestoresTheOldBackground() {
		Rec g = new Rec();
		g.setFontColor(0xffffff, 0x123456);
		CtrlRichTextBox.drawColorString(g, "a&B3&b&B99&c", 0, 0, 0);
		assertEquals(0x123456, g.lastBg);
		// A negative register is a font size in percent.
		g.setFontSize(20);
		CtrlRichTextBox.drawColorString(g, "a&F-150&b", 0, 0, 0);
		assertEquals(30, g.getFontSize(), 0);
	}

	@Test
	public void makeStringReadsEachArgumentIndex() {
		assertEquals("42 and 7", CtrlRichTextBox.makeString("%d0% and %d1%", new int[] { 42, 7 }, null));
	}
}
