// Stand-in for androidx.core.app.JobIntentService (androidx.core:core, not served here).
// enqueueWork starts the service with the work intent; each start runs onHandleWork on one
// worker thread, in order, and the service stops after its last work.
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	// The job id only matters to the job scheduler, which the stand-in does not use.
	public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
		context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
	}

	protected abstract void onHandleWork(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			public void run() {
				onHandleWork(intent);
				stopSelf(startId);
			}
		});
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
