/*
 * Tests MSTextFile in three areas: finding files by type and number, jumping between tagged
 * scenes, wrapping text to a pixel width, and reading a byte stream with character escapes. All
 * tests share the one txt instance, and the text helper loads a fresh string into it.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import android.graphics.Paint;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // Paint measures one unit a character
public class MSTextFileTest {
	MSTextFile txt = new MSTextFile();

	/**
	 * Re-creates txt before setting s, so each call starts from empty text on the same instance.
	 */
	MSTextFile text(String s) {
		txt.create();
		txt.setText(s, false);
		return txt;
	}

	@Test
	public void filesByTypeAndTagAndScenes() {
		new GameView(RuntimeEnvironment.getApplication(), null);
		assertFalse(txt.read(MSTextFile.TYPE_DLG, 1));
		assertTrue(txt.read(MSTextFile.TYPE_MISC, 1));
		assertTrue(txt.readScene(1000));
		assertEquals(2, txt.nParamCount);
		assertEquals(2, txt.getIntArg(1));
		// Index 5 lies past the two parameters of scene 1000 and reads as 0.
		assertEquals(0, txt.getIntArg(5));
		String s = "";
		// Each readNextScene steps to the next scene after 1000. The expected string shows
		// arguments 0 and 2 of each scene, followed by its first line.
		while (txt.readNextScene())
			s += txt.getIntArg(0) + "," + txt.getIntArg(2) + txt.readNextLine() + ";";
		assertEquals("1100,10Domestic;1200,11Military;1400,6Nation;", s);
		assertTrue(txt.readScene(1400) && txt.readNextScene() && "Heroes".equals(txt.readNextLine()));
		assertFalse(txt.readScene(9999));
		// A negative id is accepted, yet no line follows it.
		assertTrue(txt.readScene(-2));
		assertNull(txt.readNextLine());
		// Without quick search, one of the scenes with the id is picked.
		txt.bQuickSearch = false;
		assertTrue(text("<1>\na\n<2>\nb\n<1>\na\n").readScene(1));
		assertEquals("a", txt.readNextLine());
	}

	@Test
	public void autoLineFeedWrapsToWidth() {
		Paint p = new Paint();
		// Without the fifth flag the line count is still 2 but no break is written. Ten one-unit
		// characters "aaaa bbbb " fill width 10, so cccc starts line two. Text after the <1> tag
		// stays unwrapped.
		assertEquals(2, text("aaaa bbbb cccc\n<1>\nzz zz zz\n").doAutoLineFeed(p, 10, 1, 0, false, false));
		assertEquals("aaaa bbbb cccc\n<1>\nzz zz zz\n", txt.toString());
		assertEquals(2, txt.doAutoLineFeed(p, 10, 1, 0, true, false));
		assertEquals("aaaa bbbb \ncccc\n<1>\nzz zz zz\n", txt.toString());
		// The &n& code becomes a real break, giving three lines split after aaaa.
		assertEquals(3, text("&W50&aaaa bbbb&n&cc\n").doAutoLineFeed(p, 10, 1, 0, true, true));
		assertEquals("&W50&aaaa \nbbbb\ncc\n", txt.toString());
		// A word with no break point in the last 8 characters is split, and the dash ends the line.
		text("x bbbbbbbbbbbb\n").doAutoLineFeed(p, 12, 1, 0, true, false);
		assertEquals("x bbbbbbbbbb-\nbb\n", txt.toString());
	}

	@Test
	public void readStreamWithReplacementsAndRemoveLine() {
		byte[] b = "a;b&#59&c&#47&d&#60&e\r\nf".getBytes();
		// The length given is five bytes past the data, and reading ends with the data. With the
		// last flag set, ';' ends a line, &#59&, &#47& and &#60& become ';', '/' and '<', and the
		// CR LF pair is dropped, which joins e and f.
		txt.read(new ByteArrayInputStream(b), b.length + 5, false, true);
		assertEquals("a\nb;c/d<ef\n", txt.toString());
		txt.read(new ByteArrayInputStream(b), b.length, false, false);
		assertEquals("a;b&#59&c&#47&d&#60&e\r\nf\n", txt.toString());
		// removeLine(2) drops the first two lines, and reading then restarts at the first line
		// left.
		text("1\n2\n3\n4").removeLine(2);
		assertEquals("3\n4\n", txt.toString());
		assertEquals("3", txt.readNextLine());
	}
}
