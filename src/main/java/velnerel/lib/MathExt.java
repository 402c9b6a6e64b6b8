/*
 * Provides fixed-point trigonometry in whole degrees, with results scaled by 1024, together with
 * small numeric helpers. cos reads a quarter-wave table and folds other angles onto it, sin is
 * derived from cos, and atan binary-searches a tangent table. RvX and RvY use cos and sin to
 * rotate a point and shift the scale back out. The rest covers an approximate vector length,
 * directed angle differences, ceiling division, easing steps, inclusive sums and bit access.
 */
package velnerel.lib;

public class MathExt {
	// variable declaration
	static short[] rawCos = { (short) (1024 * 1.000000), (short) (1024 * 0.999848), (short) (1024 * 0.999391),
			(short) (1024 * 0.998630), (short) (1024 * 0.997564), (short) (1024 * 0.996195), (short) (1024 * 0.994522),
			(short) (1024 * 0.992546), (short) (1024 * 0.990268), (short) (1024 * 0.987688), (short) (1024 * 0.984808),
			(short) (1024 * 0.981627), (short) (1024 * 0.978148), (short) (1024 * 0.974370), (short) (1024 * 0.970296),
			(short) (1024 * 0.965926), (short) (1024 * 0.961262), (short) (1024 * 0.956305), (short) (1024 * 0.951057),
			(short) (1024 * 0.945519), (short) (1024 * 0.939693), (short) (1024 * 0.933580), (short) (1024 * 0.927184),
			(short) (1024 * 0.920505), (short) (1024 * 0.913545), (short) (1024 * 0.906308), (short) (1024 * 0.898794),
			(short) (1024 * 0.891007), (short) (1024 * 0.882948), (short) (1024 * 0.874620), (short) (1024 * 0.866025),
			(short) (1024 * 0.857167), (short) (1024 * 0.848048), (short) (1024 * 0.838671), (short) (1024 * 0.829038),
			(short) (1024 * 0.819152), (short) (1024 * 0.809017), (short) (1024 * 0.798635), (short) (1024 * 0.788011),
			(short) (1024 * 0.777146), (short) (1024 * 0.766044), (short) (1024 * 0.754710), (short) (1024 * 0.743145),
			(short) (1024 * 0.731354), (short) (1024 * 0.719340), (short) (1024 * 0.707107), (short) (1024 * 0.694658),
			(short) (1024 * 0.681998), (short) (1024 * 0.669131), (short) (1024 * 0.656059), (short) (1024 * 0.642788),
			(short) (1024 * 0.629320), (short) (1024 * 0.615661), (short) (1024 * 0.601815), (short) (1024 * 0.587785),
			(short) (1024 * 0.573576), (short) (1024 * 0.559193), (short) (1024 * 0.544639), (short) (1024 * 0.529919),
			(short) (1024 * 0.515038), (short) (1024 * 0.500000), (short) (1024 * 0.484810), (short) (1024 * 0.469472),
			(short) (1024 * 0.453990), (short) (1024 * 0.438371), (short) (1024 * 0.422618), (short) (1024 * 0.406737),
			(short) (1024 * 0.390731), (short) (1024 * 0.374607), (short) (1024 * 0.358368), (short) (1024 * 0.342020),
			(short) (1024 * 0.325568), (short) (1024 * 0.309017), (short) (1024 * 0.292372), (short) (1024 * 0.275637),
			(short) (1024 * 0.258819), (short) (1024 * 0.241922), (short) (1024 * 0.224951), (short) (1024 * 0.207912),
			(short) (1024 * 0.190809), (short) (1024 * 0.173648), (short) (1024 * 0.156434), (short) (1024 * 0.139173),
			(short) (1024 * 0.121869), (short) (1024 * 0.104528), (short) (1024 * 0.087156), (short) (1024 * 0.069756),
			(short) (1024 * 0.052336), (short) (1024 * 0.034899), (short) (1024 * 0.017452), (short) (1024 * 0.000000) };

	/**
	 * atan's search treats entry k as the tangent of k degrees, scaled by 1024, for k from 0 to
	 * 45.
	 */
	static short[] tanData = { 0, 17, 35, 53, 71, 89, 107,
			125, 143, 162, 180, 199, 217, 236, 255,
			274, 293, 313, 332, 352, 372, 393, 413,
			434, 455, 477, 499, 521, 544, 567, 591,
			615, 639, 664, 690, 717, 743, 771, 800,
			829, 859, 890, 922, 954, 988, 1024 };

	// function declaration

	public static int cos(int nDegree)
	{
		// Folds negative angles through cos(-x) = cos(x). For example, -30 reads rawCos[30], and
		// 200 returns -rawCos[20].
		nDegree = Math.abs(nDegree % 360);

		if (nDegree <= 90)
			return rawCos[nDegree];
		else if (nDegree <= 180)
			return -rawCos[180 - nDegree];
		else if (nDegree <= 270)
			return -rawCos[nDegree - 180];
		else
			return rawCos[360 - nDegree];
	}

	public static int sin(int nDegree)
	{
		// sin(30) becomes cos(60), which is 512.
		return cos(90 - nDegree);
	}

	public static int atan(int nX1, int nY1)
	{
		int nLower = 0;
		int nUpper = 45;
		int nOver = 0;
		int nReal = 45;

		// The axes are handled directly. A vector of (0, 0) falls into the y-not-positive branch
		// and gives 270.
		if (nX1 == 0)
		{
			if (nY1 > 0)
			{
				nReal = 90;
			}
			else
			{
				nReal = 270;
			}
			return (nReal);
		}
		if (nY1 == 0)
		{
			if (nX1 > 0)
			{
				nReal = 0;
			}
			else
			{
				nReal = 180;
			}
			return (nReal);
		}


		int nAbsX = Math.abs(nX1);
		int nAbsY = Math.abs(nY1);
		if (nAbsX != nAbsY)
		{
			int nTan = 0;
			if( nAbsX > nAbsY )
			{
				// The smaller component over the larger, times 1024, keeps the ratio within the
				// table's 0 to 45 degree range.
				nTan = (nAbsY << 10) / nAbsX;
			} else {
				nTan = (nAbsX << 10) / nAbsY;
			}

			// tanData에서 이진 탐색
			int i = 0;
			// Six halvings at most. The result is the last midpoint tried. For (100, 50), nTan is
			// 512, and the midpoints 22, 33, 27, 24, 25 and 26 leave 26 degrees.
			while (i < 6)
			{
				int nPos = (nLower + nUpper) >> 1;

				if (nUpper - nLower <= 1)
				{
					break;
				}
				else
				{
					nOver = nPos;
					if (nTan > tanData[nPos])
					{
						nLower = nPos;
					}
					else
					{
						nUpper = nPos;
					}
				}
				i++;
			}
			// When y dominates, the ratio was x/y, so the angle is measured from 90.
			if (nAbsY > nAbsX)
				nReal = 90 - nOver;
			else
				nReal = nOver;
		}
		// Maps onto the other quadrants, so (-10, -10) goes 45 to 135 to 225.
		if (nX1 < 0)
			nReal = 180 - nReal;
		if (nY1 < 0)
			nReal = 360 - nReal;
		return (nReal);
	}

	public static int RvX(int nDir, int nX1, int nY1)
	{
		// Rotates (x, y) by nDir and removes the 1024 scale. At 90 degrees, (10, 0) gives RvX 0
		// and RvY 10.
		return (cos(nDir) * nX1 - sin(nDir) * nY1) >> 10;
	}

	public static int RvY(int nDir, int nX1, int nY1)
	{
		return ((sin(nDir) * nX1) + (cos(nDir) * nY1)) >> 10;
	}

	public static int getLength(int nDX, int nDY)
	{
		nDX = Math.abs(nDX);
		nDY = Math.abs(nDY);
		int nJinWeight = nDX + nDY;
		if (nDX + nDY == 0)
		{
			return (0);
		}

		// Approximates the length without a square root. (3, 4) gives 4 × (18 − 32/7) / 10 = 4 ×
		// 14 / 10 = 5, and (10, 0) gives 10.
		int nLen = nDX > nDY ? (nDX * (18 - ((nDX << 3) / nJinWeight))) : (nDY * (18 - ((nDY << 3) / nJinWeight)));

		return (nLen / 10);
	}

	public static int getRadLength(int nReal, int nDir, boolean bDir)
	{
		int nRealLen;

		nReal = nReal % 360;
		nDir = nDir % 360;

		if (nReal < 0)
		{
			nReal += 360;
		}
		if (nDir < 0)
		{
			nDir += 360;
		}

		// Both angles are normalised to 0 to 359 first. With bDir set, the result is the positive
		// turn from nReal to nDir: 350 to 10 gives 20, and equal angles give 360. Otherwise it is
		// the negative turn: 10 to 350 gives -20.
		if (bDir)
		{
			nRealLen = (nDir > nReal) ? nDir - nReal : nDir - nReal + 360;
		}
		else
		{
			nRealLen = (nReal > nDir) ? nDir - nReal : nDir - nReal - 360;
		}

		return (nRealLen);
	}

	public static int OverDivide(int len1, int len2)
	{
		int nRemainder;

		// For positive operands, 7 and 2 give 4. A len2 of 0 throws ArithmeticException.
		nRemainder = len1 % len2;
		len1 /= len2;
		if (nRemainder != 0)
			len1++; // same operation with ceil(len1/len2)
		return len1;
	}

	public static float approach(float fCurr, float fDest, float fNear, float fLevel)
	{
		// fNear outside (0, 1] becomes 1, which jumps straight to fDest. Easing from 0 towards 10
		// with 0.5 gives 5.
		if( fNear > 1 || fNear <= 0 ) fNear = 1;
		float fValue = fCurr + ((fDest - fCurr) * fNear);

		// snap to the target when close enough
		if((Math.abs(fValue - fDest) < fLevel))
		{
			fValue = fDest;
		}	
		
		return fValue;
	}
	
	public static float approach2(float a_Curr, float a_Dest, float a_Level)
	{
		float calc = a_Curr;

		// Steps by a_Level towards a_Dest and snaps when within a_Level. For example, 10.5 towards
		// 10 with a level of 3 goes to 7.5, back to 10.5, then snaps to 10.
		if (calc > a_Dest)
			calc -= a_Level;
		if (calc < a_Dest)
			calc += a_Level;

		if (Math.abs(calc - a_Dest) < a_Level)
			calc = a_Dest;

		return calc;
	}

	public static int	Sigma(int nStart, int nLast)
	{
		int	nResult = 0;

		// Inclusive sum, so Sigma(1, 4) is 10 and a start after the last gives 0.
		while(nStart <= nLast)
		{
			nResult += nStart++;
		}

		return nResult;
	}

	public static boolean getBit(int nValue, int bitPos)
	{
		return (nValue & (0x01 << bitPos)) != 0;
	}

	public static int	intMost(float fNum)
	{
		int nNum = (int)fNum;

		// Rounds up: 2.3 gives 3, 2.0 stays 2, and -1.5 gives -1.
		if((fNum - nNum) > 0)
		{
			nNum += 1; 
		}

		return nNum;
	}

	public static int setBit	(int nValue, int bitPos, boolean bFlag)
	{
		return	(bFlag ? (nValue | (0x01 << bitPos)) : (nValue & ~(0x01 << bitPos)));
	}
}
