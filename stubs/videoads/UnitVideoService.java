// Stand-in for a rewarded-video service set up with an ad unit id (AdMob rewarded video; not
// served here). A plain stand-in: it plays no video. The service tells its
// Listener when a video earned its reward, when it closed and when it failed.
package videoads;

import android.app.Activity;

public class UnitVideoService {
	public interface Listener {
		void onUnitVideoRewarded();
		void onUnitVideoClosed();
		void onUnitVideoFailed(int errorCode);
	}

	private Listener listener;

	public UnitVideoService(Activity activity, String adUnitId, Listener listener) {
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
