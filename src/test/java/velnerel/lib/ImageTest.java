/*
 * Tests Image loading from PNG bytes, from a "pngx" wrapper that adds points, from resources,
 * files, URIs and areas of a Graphics. It also covers JPEG Base64, pixel signatures, sizing, hit
 * tests and destroy. png() supplies one small known image whose left half is red and right half
 * transparent, so each check can name the colour expected at a pixel. Before each test a GameView
 * is built over the application.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import velnerel.game.ms3.Google.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Only the construction matters; the instance is not kept.
		new GameView(app, null);
	}

	/** PNG bytes of a 20x10 image: left half red, right half transparent. */
	static byte[] png() {
		int[] px = new int[200];
		for (int i = 0; i < 200; i++)
			px[i] = i % 20 < 10 ? 0xffff0000 : 0;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, 20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	@Test
	public void fromPngAndPngxBytes() {
		byte[] p = png();
		// Plain PNG data carries no points.
		Image i = Image.createImage(p, 0, p.length);
		assertEquals(20f, i.width, 0);
		assertEquals(0, i.getPointCount());
		byte[] x = new byte[3 + 16 + p.length];
		// The data starts at offset 3. After "pngx" come a little-endian count of 2, then 16-bit
		// pairs (4, -1) and (7, 3); the PNG follows.
		System.arraycopy(new byte[] { 'p', 'n', 'g', 'x', 2, 0, 0, 0, 4, 0, -1, -1, 7, 0, 3, 0 }, 0, x, 3, 16);
		System.arraycopy(p, 0, x, 19, p.length);
		i = Image.createImage(x, 3, x.length - 3);
		assertEquals(2, i.getPointCount());
		PointF pt = new PointF();
		i.forceSize(40, 10).getPoint(1, pt);
		// forceSize doubles the width, so point 1 (7, 3) becomes (14, 3) and point 0 becomes (8,
		// -1).
		assertEquals(new PointF(14, 3), pt);
		i.getPoint(0, pt);
		assertEquals(new PointF(8, -1), pt);
		i.getPoint(2, pt);
		// Index 2 is past the two points and gives the centre of the 40x10 image.
		assertEquals(new PointF(20, 5), pt);
		assertNull(Image.createImage(new byte[] { 1, 2, 3, 4 }, 0, 4));
	}

	@Test
	public void fromResourceFileUriAndGraphics() throws Exception {
		Image i = Image.createImage(R.drawable.app_icon);
		assertTrue(i.width > 0 && i.height == i.bmp.getHeight());
		byte[] p = png();
		// write2File saves into the app's files folder, where the name and the URI below find it.
		assertTrue(Image.createImage(p, 0, p.length).write2File("t.png"));
		i = Image.createImage("t.png");
		assertEquals(0xffff0000, i.bmp.getPixel(9, 9));
		assertEquals(0, i.bmp.getPixel(10, 0));
		assertNull(Image.createImage("none.png"));
		Uri u = Uri.fromFile(new File(app.getFilesDir(), "t.png"));
		assertEquals(20f, Image.createImage(u).width, 0);
		i = Image.createImage(u, 10, 10);
		// The requested 10x10 sets the drawn width, not the bitmap's width.
		assertEquals(20, i.bmp.getWidth());
		assertEquals(10f, i.width, 0);
		assertEquals(0xffff0000, i.bmp.getPixel(5, 10));
		assertEquals(0, i.bmp.getPixel(15, 10));
		Files.write(new File(app.getFilesDir(), "bad.png").toPath(), new byte[] { 1, 2, 3, 4 });
		u = Uri.fromFile(new File(app.getFilesDir(), "bad.png"));
		assertNull(Image.createImage(u));
		// Bytes that are not an image give null for both URI forms.
		assertNull(Image.createImage(u, 10, 10));
		i = Image.createImage(100, 100, Bitmap.Config.ARGB_8888);
		// A white pixel marks the spot the grab must start from.
		i.bmp.setPixel(9, 0, -1);
		Graphics g = i.getGraphics();
		g.rX = g.rY = 2;
		g.translate(-20, 0);
		i = Image.createImage(g, 38, 0, 20, 40);
		assertEquals(new PointF(20, 40), new PointF(i.width, i.height));
		assertEquals(-1, i.bmp.getPixel(0, 0));
		// With rX = rY = 2 and the -20 shift, virtual x 38 lands on bitmap pixel 9: the white one
		// is first, and its neighbour is clear.
		assertEquals(0, i.bmp.getPixel(1, 0));
		assertEquals(20f, Image.createImage(g, 200, 0, 100, 2).width, 0);
		// From x 200 the area is cut at the bitmap's edge to 20 wide; from x 220 nothing is left,
		// so the result is null.
		assertNull(Image.createImage(g, 220, 0, 10, 10));
	}

	@Test
	public void base64AndSignature() {
		byte[] p = png();
		Image i = Image.createImage(p, 0, p.length);
		String s = i.getBase64(90);
		byte[] j = Base64.decode(s, Base64.URL_SAFE);
		// The decoded bytes begin with the JPEG start marker FF D8, and the text uses the URL-safe
		// alphabet with no line breaks.
		assertTrue(j[0] == -1 && j[1] == -40 && !s.matches(".*[+/\\s].*"));
		assertEquals(i.getSignature(), Image.createImage(p, 0, p.length).getSignature());
		// The same pixels give equal signatures; a blank image of the same size gives a different
		// one.
		assertNotEquals(i.getSignature(), Image.createImage(20, 10, Bitmap.Config.ARGB_8888).getSignature());
	}

	@Test
	public void sizesHitTestAndDestroy() {
		byte[] p = png();
		Image i = Image.createImage(p, 0, p.length);
		// A -1 side follows the aspect ratio of 20x10, and 0, 0 returns to the bitmap's size.
		assertEquals(new PointF(100, 50), size(i.forceSize(-1, 50)));
		assertEquals(new PointF(40, 20), size(i.forceSize(40, -1)));
		assertEquals(new PointF(20, 10), size(i.forceSize(0, 0)));
		// ensureSize fits the image within 10x10; zoom scales from the bitmap's size, giving 20 x
		// 1 and 10 x 1.5.
		assertEquals(new PointF(10, 5), size(i.ensureSize(10, 10)));
		assertEquals(new PointF(20, 15), size(i.zoom(1, 1.5f)));
		assertEquals(20f, i.bmpWidth, 0);
		// Only opaque pixels hit: x 11 is in the transparent half, and y 15 is just below the 15
		// px height.
		assertTrue(i.hitTest(9, 14, 0) && !i.hitTest(11, 1, 0) && !i.hitTest(-1, 1, 0) && !i.hitTest(9, 15, 0));
		// With 8|32 the image ends at the point, over -20..0 by -15..0; -11 is bitmap x 9, which
		// is red.
		assertTrue(i.hitTest(-11, -1, 8 | 32) && !i.hitTest(-9, -1, 8 | 32) && !i.hitTest(-11, 0, 8 | 32));
		// With 1|2 it is centred, over -10..10 by -7.5..7.5.
		assertTrue(i.hitTest(-1, -7, 1 | 2) && !i.hitTest(1, 0, 1 | 2) && !i.hitTest(-1, 8, 1 | 2));
		Bitmap b = i.bmp;
		i.destroy();
		// Destroy recycles the bitmap and drops it; nothing is left to write.
		assertTrue(b.isRecycled() && i.bmp == null && !i.write2File("d.png"));
	}

	static PointF size(Image i) {
		return new PointF(i.width, i.height);
	}
}
