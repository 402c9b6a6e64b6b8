package velnerel.game.ms3.Google;

import velnerel.lib.MSTextFile;

/**
 * The player's nation, as the panels show it.
 */
public class NationInfo {
	public static long lPopulation, lArmy, ldRice, nNF;
	public static int nLand, nLeftTurn, nUsedTurn, nType;
	public static int nRoyalty, nMorale, nGen, nSirTitle;

	/** Takes the figures from the args of txt's scene, in the order the fields are declared. */
	static void load(MSTextFile txt) {
		lPopulation = txt.getLongArg(0);
		lArmy = txt.getLongArg(1);
		ldRice = txt.getLongArg(2);
		nNF = txt.getLongArg(3);
		nLand = txt.getIntArg(4);
		nLeftTurn = txt.getIntArg(5);
		nUsedTurn = txt.getIntArg(6);
		nType = txt.getIntArg(7);
		nRoyalty = txt.getIntArg(8);
		nMorale = txt.getIntArg(9);
		nGen = txt.getIntArg(10);
		nSirTitle = txt.getIntArg(11);
	}

	/** The server's time in milliseconds. */
	public static long getServerTime() {
		return System.currentTimeMillis();
	}
}
