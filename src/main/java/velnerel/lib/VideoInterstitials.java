package velnerel.lib;

import android.app.Activity;

import videoads.UnitVideoService;
import videoads.ZoneVideoService;

/**
 * Rewarded videos from two services: one set up with a game id and a zone, one with an ad unit id.
 * onCompleted(true) is called when a service reports a video watched to the end, onCompleted(false)
 * when it was skipped or failed.
 */
public abstract class VideoInterstitials implements ZoneVideoService.Listener, UnitVideoService.Listener {
	Activity activity;
	String zoneId;
	ZoneVideoService zoneVideo;
	UnitVideoService unitVideo;
	// Set when the unit video earned its reward, read when it closes.
	boolean bRewarded = false;

	public VideoInterstitials(Activity activity) {
		this.activity = activity;
	}

	public abstract void onCompleted(boolean isCompleted);

	public void initUnityAds(String gameId, String zoneId) {
		this.zoneId = zoneId;
		zoneVideo = new ZoneVideoService(activity, gameId, this);
	}

	public void initAdmobReward(String adUnitId) {
		unitVideo = new UnitVideoService(activity, adUnitId, this);
	}

	public void onPause() {
		if(zoneVideo != null) zoneVideo.pause();
		if(unitVideo != null) unitVideo.pause();
	}

	public void onResume() {
		if(zoneVideo != null) zoneVideo.resume();
		if(unitVideo != null) unitVideo.resume();
	}

	public void onDestroy() {
		if(zoneVideo != null) zoneVideo.destroy();
		if(unitVideo != null) unitVideo.destroy();
	}

	// Only videos of our own zone count.
	@Override
	public void onZoneVideoFinished(String zoneId, boolean skipped) {
		if(zoneId.equals(this.zoneId)) onCompleted(!skipped);
	}

	@Override
	public void onZoneVideoError(String message) {
		onCompleted(false);
	}

	@Override
	public void onUnitVideoRewarded() {
		bRewarded = true;
	}

	@Override
	public void onUnitVideoClosed() {
		onCompleted(bRewarded);
		bRewarded = false;
	}

	@Override
	public void onUnitVideoFailed(int errorCode) {
		onCompleted(false);
	}
}
