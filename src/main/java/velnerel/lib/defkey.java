package velnerel.lib;

/**
 * Build constants.
 */
public class defkey {
	/** The market this build is for; 4 is Google Play (see MainActivity). */
	public static final int TargetMarket = 4;
	public static final int FONT_SIZE = 20;
	/** Half the side of the square a finger touch covers. */
	public static final int FINGER_POINT_SIZE = 10;
}
