package velnerel.game.ms3.Google;

import android.content.Context;

import java.util.Locale;

public class Misc {
	static final String PREFS = ".Friend";

	/** Keeps the id of the player who invited this one. */
	public static void SetMyFriend(Context ctx, String uuid) {
		ctx.getSharedPreferences(ctx.getPackageName() + PREFS, Context.MODE_PRIVATE).edit()
				.putString("FriendUUID", uuid).commit();
	}

	public static String GetMyFriend(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName() + PREFS, Context.MODE_PRIVATE)
				.getString("FriendUUID", "");
	}

	/**
	 * Writes a figure with grouped digits (1,234,567), or with bShort its leading unit only
	 * (1.2M).
	 */
	public static String MakeLiteralNumber(long n, boolean bShort) {
		if (bShort && Math.abs(n) >= 1000000L)
			return String.format(Locale.US, "%.1fM", n / 1000000.0);
		if (bShort && Math.abs(n) >= 1000L)
			return String.format(Locale.US, "%.1fK", n / 1000.0);
		return String.format(Locale.US, "%,d", n);
	}
}
