// Stand-in for a rewarded-video service set up with a game id and a zone (Unity Ads; not
// served here). A plain stand-in: it plays no video. The service reports the
// end of a video in a zone, watched or skipped, or an error, to its Listener.
package videoads;

import android.app.Activity;

public class ZoneVideoService {
	public interface Listener {
		void onZoneVideoFinished(String zoneId, boolean skipped);
		void onZoneVideoError(String message);
	}

	private Listener listener;

	public ZoneVideoService(Activity activity, String gameId, Listener listener) {
		this.listener = listener;
	}

	// No video is playing in the stand-in, so there is nothing to pause or resume.
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		listener = null;
	}
}
