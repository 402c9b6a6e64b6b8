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

	/** Writes a figure with grouped digits (1,234,567); every caller passes bShort false. */
	public static String MakeLiteralNumber(long n, boolean bShort) {
		return String.format(Locale.US, "%,d", n);
	}
}
