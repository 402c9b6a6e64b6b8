package velnerel.game.ms3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import velnerel.game.ms3.Google.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the GCM message. When the work is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends JobIntentService {
	public static final int NOTIFICATION_ID = 1;
	static final String TAG = "MS3GCM";
	NotificationCompat.Builder builder;
	
	@Override protected void onHandleWork(Intent intent) { onHandleIntent(intent); }
	/**
	 * Job id 1. Every enqueue for this service class must use the same id.
	 */
	public static void enqueueWork(Context context, Intent intent) {
           enqueueWork(context, GcmIntentService.class, 1, intent);
       }
	
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Calling isEmpty forces the Bundle to unparcel before the keys are read.
		if(!extras.isEmpty()) {  // has effect of unparcelling Bundle
			if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String ck = extras.getString("collapse_key");
				if(ck != null) {
					// A collapse_key of "Mail" in any case selects the mail category and sound.
					// Any other key is general. Messages with no key are dropped.
					boolean fMail = ck.compareToIgnoreCase("Mail") == 0;
					if(IsEnabled(this, fMail)) {
		        		String title = getString(R.string.app_name);
		        		String msg = extras.getString("text")+" "+getMessage(extras.getString("asid"));
		        		// Replaces the two characters backslash, n with a real newline.
		        		msg = msg.replace("\\n", "\n");
						sendNotification(fMail, title, msg);
					}
				}
      		}
		}
		// Runs on every path, so the wake lock held by the receiver is always released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	String getMessage(String id) {
		if(id == null || id.length() == 0)return "";
		// An asid that names no string resource in this version adds nothing, as an empty one.
		int res = getResources().getIdentifier(id, "string", getPackageName());
		return res == 0 ? "" : getString(res);
	}

	// Hand the message over to AlarmPopup.
	private void sendNotification(boolean fMail, String title, String message) {
		JSONObject sub = new JSONObject();
		try {
			sub.put(AlarmPopup.JSON_ICON, R.drawable.app_icon);
			sub.put(AlarmPopup.JSON_SOUND, fMail ? R.raw.fx_zzing : R.raw.fx_drum);
			sub.put(AlarmPopup.JSON_TITLE, title);
			sub.put(AlarmPopup.JSON_MSG, message);
		} catch(JSONException e) {Log.e(TAG, "JSON build error");	return;}
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
				(new Intent(getApplicationContext(), AlarmPopup.class))
				.putExtra("json", sub.toString())
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		try {intent.send();}
		catch (PendingIntent.CanceledException e) {}
	}
	
	/**
	 * Bit 1 is general and bit 2 is mail. The default of 0xff enables both until a choice is
	 * saved.
	 */
	public static boolean IsEnabled(Context ctx, boolean fMail) {
		SharedPreferences db = ctx.getSharedPreferences(TAG, 0);
		return (db.getInt("fCheck", 0xff) & (fMail ? 2 : 1)) != 0;
	}
	
	/**
	 * Overwrites both bits at once. Passing false for both turns every notification off.
	 */
	public static void setNotificationType(Context ctx, boolean fGeneral, boolean fMail) {
		int f = 0;
		if(fMail)f |= 2;
		if(fGeneral)f |= 1;
		SharedPreferences db = ctx.getSharedPreferences(TAG, 0);
		SharedPreferences.Editor d = db.edit();
		d.putInt("fCheck", f);
		d.commit();
	}
}
