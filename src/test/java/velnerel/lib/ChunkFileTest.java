/*
 * Robolectric tests of the chunk files read by MSR and of the ImagePool cache. MSR opens a name
 * from the assets or the app's files folder, with or without .msr. It uses an offset table in
 * which chunk i runs from offset[i] to offset[i + 1], and loads chunks as bytes, images or movies.
 * The pool keys cached images as set << 16 | index. The tests check reuse, replacement, release,
 * and which entries survive a partial release.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import velnerel.game.ms3.Google.PNGList;
import velnerel.game.ms3.Google.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChunkFileTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// A GameView is constructed before each test and then dropped; only what its constructor
		// sets up is kept.
		new GameView(app, null);
	}

	@Test
	public void chunksFromAssets() {
		MSR m = new MSR();
		// A missing name fails again on a second try.
		assertFalse(m.openChunkFile("nothing") || m.openChunkFile("nothing"));
		assertTrue(m.openChunkFile("imgCommon"));
		assertEquals(23, m.getSize());
		byte[] d5 = m.loadData(5), d3 = m.loadData(3);
		// The length of a chunk is the gap to the next offset.
		assertEquals(m.offset[4] - m.offset[3], d3.length);
		// Opening with .msr, switching files and reopening still gives the same bytes.
		assertTrue(m.openChunkFile("imgCommon.msr") && m.openChunkFile("imgCover") && m.openChunkFile("imgCommon"));
		assertArrayEquals(d3, m.loadData(3));
		assertArrayEquals(d5, m.loadData(5));
		assertEquals(0x89, d3[0] & 0xff);
		// imgCommon has chunks 0 to 22, so 23 is past the end.
		assertNull(m.loadData(23));
		assertNull(m.loadChunkImage(23));
		float r = GameView.rX, w;
		GameView.rX = 1;
		w = m.loadChunkImage(21).width;
		GameView.rX = 2;
		try {
			// At rX 2 the image comes out half as wide. rX is shared and static, so it is always
			// restored.
			assertEquals(w / 2, m.loadChunkImage(21).width, 0.5f);
		} finally {
			GameView.rX = r;
		}
		assertTrue(m.openChunkFile("imgEvent"));
		assertEquals(8, m.loadChunkImage(0).getPointCount());
	}

	@Test
	public void chunksFromFilesFolder() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
		// A count of 2, then three offsets: 4 + 12 = 16 header bytes, so chunk 0 runs from 16 to
		// 19 ("abc") and chunk 1 from 19 to 21 ("de").
		b.putInt(2).putInt(16).putInt(19).putInt(21).put("abcde".getBytes());
		for (String n : new String[] { "mine.msr", "imgCover.msr" })
			try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), n))) {
				o.write(b.array());
			}
		MSR m = new MSR();
		assertTrue(m.openChunkFile("imgCover"));
		// Eight chunks, not the two written, so the imgCover copy in the files folder is not the
		// one read.
		assertEquals(8, m.getSize());
		assertTrue(m.openChunkFile("mine"));
		assertEquals(2, m.getSize());
		assertEquals("de", new String(m.loadData(1)));
		assertEquals("abc", new String(m.loadData(0)));
		// The file has only chunks 0 and 1.
		assertNull(m.loadChunkMovie(2));
		assertTrue(MSR.isExist("mine.msr", 21) && MSR.getModified("mine.msr") > 0 && MSR.remove("mine.msr"));
		assertFalse(MSR.isExist("mine.msr"));
		// A packed asset stream may give fewer bytes a read than asked.
		m.is = new FilterInputStream(new ByteArrayInputStream("abcde".getBytes())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, 1);
			}
		};
		// lPos says the stream already stands at offset 16, so loadData reads "abc" straight from
		// it and must keep reading until the chunk is full.
		m.lPos = m.offset[0];
		assertEquals("abc", new String(m.loadData(0)));
	}

	@Test
	public void imagePoolCache() {
		ImagePool pool = new PNGList();
		Image a = pool.prepareImages(2, 0);
		for (int i = 0; i < 9; i++)
			pool.prepareImages(2, i);
		assertSame(a, pool.prepareImages(2, 0));
		assertSame(pool.prepareImages("imgCover", 7), pool.prepareImages("imgCover", 7));
		assertSame(pool.prepareImages(-1, R.drawable.app_icon), pool.loadCachedImage(-1 << 16 | R.drawable.app_icon));
		// Nine images of set 2, one from imgCover and the app icon make 11.
		assertEquals(11, pool.nCacheSize);
		pool.storeImage(5, a);
		pool.storeImage(5, pool.prepareImages(2, 1));
		// A second store under key 5 replaces the first.
		assertSame(pool.prepareImages(2, 1), pool.loadCachedImage(5));
		pool.release(2 << 16);
		pool.releaseImage(2, 0);
		// Each release frees a single key: the bitmap of index 0 is recycled while index 8 stays
		// cached.
		assertTrue(a.bmp.isRecycled() && pool.loadCachedImage(2 << 16) == null && pool.loadCachedImage(2 << 16 | 8) != null);
		pool.releaseAllImage();
		// With nothing cached, there is nothing to release.
		assertFalse(pool.releaseSomeImage());
		Graphics g = new Graphics(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		pool.drawGeneralImage(g, 1, 0, 0, 0, 0);
		pool.drawGeneralImage(g, 1, 1, 0, 0, 0);
		pool.loadCachedImage(1 << 16);
		pool.drawGeneralImage(g, 1, 0, 20, 20, 20, 20, 0);
		assertTrue(g._bmp.getPixel(30, 30) != 0 && pool.releaseSomeImage());
		assertNotNull(pool.loadCachedImage(1 << 16));
		// The partial release keeps 1 << 16, the entry used last, and frees index 1.
		assertNull(pool.loadCachedImage(1 << 16 | 1));
	}
}
