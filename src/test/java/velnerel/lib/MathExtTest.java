/*
 * Tests MathExt's integer trigonometry, where sine and cosine are scaled so 1 is 1024 and angles
 * are whole degrees. It also covers the rotation, distance and angle-difference helpers, and the
 * division, sum, bit and easing helpers.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static velnerel.lib.MathExt.*;

import org.junit.Test;

public class MathExtTest {
	@Test
	public void tableAndTrig() {
		assertArrayEquals(new int[] { 1024, 512, 512, -512, -512, 512, 0, 512, -1024 },
				new int[] { cos(0), cos(60), cos(-60), cos(120), cos(240), cos(300), sin(0), sin(30), sin(270) });
		// atan takes x first, then y. For example, atan(0, 5) points along +y and gives 90, while
		// atan(-1, 1) gives 135.
		assertArrayEquals(new int[] { 135, 0, 180, 90, 270, 315, 26, 64, 244 },
				new int[] { atan(-1, 1), atan(1, 0), atan(-3, 0), atan(0, 5), atan(0, -5), atan(1, -1), atan(2, 1), atan(1, 2), atan(-1, -2) });
		// getRadLength counts from the first angle to the second. It counts upward when the flag
		// is true, giving 350 to 10 as 20, and downward as a negative when the flag is false.
		// Equal angles give a full turn of 360 or -360.
		assertArrayEquals(new int[] { 0, 5, -5, 0, 5, 14, 0, 20, -20, 360, -360, 20 },
				new int[] { RvX(90, 5, 0), RvY(90, 5, 0), RvX(180, 5, 0), RvY(180, 5, 0), getLength(3, -4), getLength(10, 10), getLength(0, 0),
						getRadLength(350, 10, true), getRadLength(10, 350, false), getRadLength(7, 7, true), getRadLength(7, 7, false), getRadLength(-10, 370, true) });
	}

	@Test
	public void helpers() {
		// OverDivide rounds up (7/2 gives 4) and Sigma(1, 4) sums 1 through 4 to get 10, but an
		// empty range such as Sigma(5, 4) gives 0. intMost rounds toward positive infinity: 2.1
		// gives 3 and -1.5 gives -1.
		assertArrayEquals(new int[] { 4, 3, 10, 0, 7, 4, 3, -1, 2 },
				new int[] { OverDivide(7, 2), OverDivide(6, 2), Sigma(1, 4), Sigma(5, 4), setBit(5, 1, true), setBit(5, 0, false), intMost(2.1f), intMost(-1.5f), intMost(2f) });
		assertTrue(getBit(5, 2) && !getBit(5, 1) && getBit(-1, 31));
		// approach moves by the gap times the third argument, never past the target: 0 toward 10
		// at 0.5 gives 5. A step below the fourth argument snaps to the target, so 9 at 0.5 gives
		// 10.
		assertEquals(5f, approach(0, 10, 0.5f, 0.1f), 0);
		assertEquals(10f, approach(0, 10, 2f, 0.1f), 0);
		assertEquals(10f, approach(9, 10, 0.5f, 1f), 0);
		assertEquals(3f, approach2(0, 10, 3), 0);
		assertEquals(7f, approach2(10, 0, 3), 0);
		assertEquals(10f, approach2(9, 10, 3), 0);
	}
}
