package velnerel.game.ms3.Google;

import velnerel.lib.ImagePool;

/**
 * The game's image sets: strMSR names the chunk file (assets/<name>.msr) of each set index.
 */
public class PNGList extends ImagePool {
	/** The image set of the main menu's icons. */
	public static final int IMG_MENU = 1;

	public PNGList() {
		strMSR = new String[16];
		strMSR[IMG_MENU] = "imgMenu";
		strMSR[2] = "imgIcon";		// building icons 28-32, help icon 37
		strMSR[4] = "imgCover";		// covers 6 and 7 of CtrlImageShow
		strMSR[13] = "imgEvent";	// event scenes, pngx with points
		strMSR[15] = "imgTactics";	// tactic scenes, pngx with points
	}
}
