package velnerel.game.ms3.Google;

/**
 * The player's nation, as the panels show it.
 */
public class NationInfo {
	public static long lPopulation, lArmy, ldRice, nNF;
	public static int nLand, nLeftTurn, nUsedTurn, nType;
	public static int nRoyalty, nMorale, nGen, nSirTitle;

	/** The server's time in milliseconds. */
	public static long getServerTime() {
		return System.currentTimeMillis();
	}
}
