package velnerel.game.ms3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the push broadcast and hands it to GcmIntentService while holding a wake lock, so the
 * device stays awake until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	static final String EXTRA_WAKE_LOCK_ID = "velnerel.game.ms3.wakelockid";
	static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MS3:GcmBroadcastReceiver");
		synchronized(wakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// Released by completeWakefulIntent, or after a minute if the service never finishes.
			lock.acquire(60 * 1000);
			wakeLocks.put(id, lock);
		}
		GcmIntentService.enqueueWork(context, intent);
	}

	/**
	 * Releases the wake lock taken for this intent. Returns false when the intent holds none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if(id == 0) return false;
		synchronized(wakeLocks) {
			PowerManager.WakeLock lock = wakeLocks.get(id);
			if(lock == null) return false;
			wakeLocks.remove(id);
			if(lock.isHeld()) lock.release();
			return true;
		}
	}
}
