package velnerel.game.ms3.Google;

/**
 * Client version constants.
 */
public class def {
	public static final int nClientVersion = 0;
	/** Version 0 expires on this day ("yyyy-MM-dd"), which has already passed. */
	public static final String strExpiredAt = "2015-12-31";
}
