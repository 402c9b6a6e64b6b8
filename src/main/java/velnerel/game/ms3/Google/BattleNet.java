package velnerel.game.ms3.Google;

import velnerel.lib.GameView;

/**
 * The game's web pages. Their base address is the battlenet_url setting (res/values/strings.xml).
 */
public class BattleNet {
	static String getBaseURL() {
		return GameView.getString(R.string.battlenet_url);
	}

	/** Opens the page at path, e.g. "//1001" for help page 1001. */
	public void linkPage(String path) {
		GameView.goURL(getBaseURL() + path);
	}

	/** Opens the page that gives the reward for a watched video. */
	public static void linkRewardPage() {
		GameView.goURL(getBaseURL() + "/reward");
	}
}
