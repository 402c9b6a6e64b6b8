/*
 * Tests Graphics drawing onto bitmap-backed Images: virtual-to-surface scaling in a full frame,
 * anchor flags, font save and restore, clipping and colour mixing. ink() returns the bounds of
 * every pixel that differs from the corner and then clears the bitmap. Because of that, each
 * drawing step on a shared canvas is measured on its own.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static velnerel.lib.Graphics.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	static Graphics canvas() {
		return Image.createImage(200, 120, Bitmap.Config.ARGB_8888).getGraphics();
	}

	/** Bounds of the pixels unlike the top-left one; then clears the bitmap. */
	static Rect ink(Bitmap bmp) {
		// With no differing pixel the result is Rect(9999, 9999, -1, -1); right and bottom are
		// exclusive, hence x + 1 and y + 1.
		int bg = bmp.getPixel(0, 0), l = 9999, t = 9999, r = -1, b = -1;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, y) != bg) {
					l = Math.min(l, x);
					t = Math.min(t, y);
					r = Math.max(r, x + 1);
					b = Math.max(b, y + 1);
				}
		// Clears to the background so the next drawing is measured alone.
		bmp.eraseColor(bg);
		return new Rect(l, t, r, b);
	}

	@Test
	public void frameShowsWhatOnDrawPainted() {
		Set<String> calls = new HashSet<>();
		// A GL10 that records each method name called on it and returns 0, false or null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> {
					calls.add(m.getName());
					return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
				});
		Image[] grab = new Image[1];
		GameView view = new GameView(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())) {
			@Override
			public synchronized void OnDraw(Graphics g) {
				g.setColor(0xff0000);
				g.translate(10, 20);
				g.fillRect(0, 0, 30, 40);
				// Copies the translated 30x40 area just painted.
				grab[0] = Image.createImage(g, 0, 0, 30, 40);
			}
		};
		// The virtual screen is 480x800, whatever the surface size.
		GameView.ASW = 480;
		GameView.ASH = 800;
		GameView.bRunLock = false;
		view.renderer.onSurfaceCreated(gl, null);
		view.renderer.onSurfaceChanged(gl, 720, 1600);
		view.renderer.onDrawFrame(gl);
		// 1.5 x 2 pixels per virtual unit: virtual 10..40 x 20..60.
		assertEquals(new Rect(15, 40, 60, 120), ink(GameView.mGameCanvas._bmp));
		// The frame reached GL through glDrawArrays.
		assertTrue(calls.contains("glDrawArrays"));
		// createImage finds the translated rect through orgX/orgY and rX/rY.
		assertEquals(30f, grab[0].width, 0.01f);
		assertEquals(Color.RED, grab[0].bmp.getPixel(0, 0));
		// The grab holds surface pixels: 30 x 1.5 = 45 wide and 40 x 2 = 80 high, so (44, 79) is
		// its last pixel.
		assertEquals(Color.RED, grab[0].bmp.getPixel(44, 79));
	}

	@Test
	public void anchorsPlaceStringsAndImages() {
		Graphics g = canvas();
		Image img = Image.createImage(2, 2, Bitmap.Config.ARGB_8888);
		img.bmp.eraseColor(Color.RED);
		// Draws the 2x2 bitmap as 20x10.
		img.forceSize(20, 10);
		g.drawImage(img, 100, 60, HCENTER | VCENTER);
		// Centred on (100, 60): 100 ± 10 across and 60 ± 5 down.
		assertEquals(new Rect(90, 55, 110, 65), ink(g._bmp));
		g.drawImage(img, 100, 60, RIGHT | BOTTOM);
		// RIGHT|BOTTOM ends the image at the point; TOP|LEFT starts it there.
		assertEquals(new Rect(80, 50, 100, 60), ink(g._bmp));
		g.drawImage(img, 100, 60, TOP | LEFT);
		assertEquals(new Rect(100, 60, 120, 70), ink(g._bmp));
		// A string fills a line box of its returned width by FNT_HEIGHT (drawColorString's rule).
		float w = g.drawString("Ag", 100, 60, TOP | LEFT);
		int h = g.FNT_HEIGHT;
		Rect r = ink(g._bmp);
		// The text must stay inside its box, allowing 1 px either side horizontally.
		assertTrue(r.toString(), r.left >= 99 && r.right <= 101 + w && r.top >= 60 && r.bottom <= 60 + h);
		g.drawString("Ag", 100 + w, 60 + h, RIGHT | BOTTOM);
		// Anchored at the box's bottom-right corner, and below at its centre, the text must ink
		// exactly the same pixels.
		assertEquals(r, ink(g._bmp));
		g.drawString("Ag", 100 + w / 2, 60 + h / 2f, HCENTER | VCENTER);
		assertEquals(r, ink(g._bmp));
	}

	@Test
	public void restoreBringsFontBack() {
		Graphics g = canvas();
		g.setFontSize(20);
		g.setFontColor(0xff0000, 0x00ff00);
		// The line height and character width derived from size 20, for comparison after restore.
		int h = g.FNT_HEIGHT, w = g.ENGFONT_WIDTH;
		g.save();
		g.setFontSize(40);
		g.setFontColor(0x0000ff, -1);
		g.restore();
		// restore brings back the font size, its metrics and both colours set before save.
		assertEquals(20f, g.getFontSize(), 0);
		assertEquals(h, g.FNT_HEIGHT);
		assertEquals(w, g.ENGFONT_WIDTH);
		assertEquals(0xff0000, g.getFontFgColor());
		assertEquals(0x00ff00, g.getFontBgColor());
	}

	@Test
	public void clipTakesWidthHeightAndIsRecovered() {
		Graphics g = canvas();
		g.setColor(0xff0000);
		g.reserveClip();
		// The last two arguments are width and height: 20 + 40 = 60 and 30 + 50 = 80.
		g.clipRect(20, 30, 40f, 50f);
		g.fillRect(0, 0, 200, 120);
		assertEquals(new Rect(20, 30, 60, 80), ink(g._bmp));
		g.recoverClip();
		g.fillRect(1, 1, 150, 100);
		// After recoverClip the fill reaches past the old clip, to the whole canvas.
		assertEquals(new Rect(1, 1, 151, 101), ink(g._bmp));
	}

	@Test
	public void getRGBMixesEachChannel() {
		// The halves of 255 are not equal in integers: the expected red is 0x80 (128) and the blue
		// 0x7f (127).
		assertEquals(0x80007f, Graphics.getRGB(50, 0xff0000, 0x0000ff));
	}
}
