package velnerel.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class MSNetwork {
	/** The game this client plays; game 69 has its own army and hero rules (CtrlLeft). */
	public static int nGameID = 0;
	/** True in a local (debug) build. */
	public static boolean bLocal = false;

	/**
	 * An id made once for this install and kept in the preferences.
	 */
	public static String UUID(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".Network", Context.MODE_PRIVATE);
		String uuid = prefs.getString("UUID", null);
		if (uuid == null) {
			uuid = java.util.UUID.randomUUID().toString();
			prefs.edit().putString("UUID", uuid).commit();
		}
		return uuid;
	}

	/**
	 * Swaps the byte order of a 32-bit value: the big-endian ints RandomAccessFile reads from a
	 * local chunk file become the little-endian offsets MSR uses.
	 */
	public static int htonl(int v) {
		return Integer.reverseBytes(v);
	}

	/**
	 * Would decode the game's hidden texts. No decoder is written here: the buffer is left as it
	 * is.
	 */
	public static void DecryptBuffer(byte[] buf, int offset, int length) {
	}

	/** No request is ever pending in this build, so there is no timeout to reset. */
	public void resetTimeout() {
	}
}
