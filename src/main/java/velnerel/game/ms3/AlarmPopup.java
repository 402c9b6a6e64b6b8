/*
 * Shows a message as a popup activity that can appear over the lock screen, possibly with a
 * status-bar notification. The message travels as a JSON string in the "json" extra; buildIntent
 * packs one, and onCreate unpacks it and passes it to showDialog. showDialog checks
 * GcmIntentService.IsEnabled, plays a sound or vibration, posts a notification when
 * MainActivity.mGameView is null, then fills the layout and wires OK and Cancel.
 * mNotificationManager is set only by showNotification, so OK cancels a notification only when one
 * was posted.
 */
package velnerel.game.ms3;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import velnerel.game.ms3.Google.MainActivity;
import velnerel.game.ms3.Google.R;
import velnerel.lib.GameView;

import org.json.JSONObject;

public class AlarmPopup extends Activity {
	public static final String JSON_ICON = "icon", JSON_SOUND = "sound",
								JSON_TITLE = "title", JSON_MSG = "message",
								JSON_RID = "RID", JSON_WHEN = "When";
	NotificationManager mNotificationManager;
	
	/**
	 * Different RID values give separate pending intents for the same activity, since the request
	 * code is part of a PendingIntent's identity. FLAG_ONE_SHOT lets it be sent once, and sub
	 * needs the keys showDialog reads.
	 */
	public static PendingIntent buildIntent(Context context, int RID, JSONObject sub) {
		return PendingIntent.getActivity(
				context, RID, 
				(new Intent(context, AlarmPopup.class))
				.putExtra("json", sub.toString())
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Must run before any content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE); 
		// On the lock screen the fullscreen theme is used; setTheme has to precede super.onCreate
		// and setContentView to take effect.
		if(km!=null&&km.inKeyguardRestrictedInputMode())setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		
		// window settings
		getWindow().addFlags
			(LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			 LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON |
			 LayoutParams.FLAG_DIM_BEHIND);
		// A colour of 0 is fully transparent, so with FLAG_DIM_BEHIND the screen behind shows
		// through dimmed.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		super.onCreate(savedInstanceState);
		
		// JSON decode
		Bundle bundle = getIntent().getExtras();
		// Any failure closes the activity at once, before the timer is posted: a missing extra,
		// bad JSON, a missing key, or a disabled message type thrown by showDialog.
		try {
			JSONObject sub = new JSONObject(bundle.getString("json"));
			showDialog(sub);
		}
		catch(Exception er) {
			finish();
			return;
		}
		
		// exit in 10 sec
		(new Handler()).postDelayed(new Runnable() {
		    // Runs 10000 ms after onCreate on the main thread's looper and closes the popup.
		    @Override public void run() {
				finish();
		    } 
		}, 10000);
	}
	
	/**
	 * Needs the icon, sound, title and message keys, and throws if any is missing. The mail sound
	 * marks a mail message, as GcmIntentService chose it.
	 */
	void showDialog(JSONObject sub) throws Exception {
		int icon = sub.getInt(JSON_ICON),
			sound = sub.getInt(JSON_SOUND);
		String title = sub.getString(JSON_TITLE),
					message = sub.getString(JSON_MSG);
		boolean fMail = sound == R.raw.fx_zzing;
		// A disabled type throws into onCreate's catch, so no sound, notification or dialog
		// appears.
		if(!GcmIntentService.IsEnabled(this, fMail))throw new Exception();
		doEffect(sound);
		// While the game view exists only the popup is shown; otherwise a notification is added as
		// well.
		if(MainActivity.mGameView == null)showNotification(icon, title, message);
		
		setContentView(R.layout.alarm); 
		((TextView)findViewById(R.id.title)).setText(title);
		((TextView)findViewById(R.id.text)).setText(message);
		
		// The title and text views are used unchecked, while the image and both buttons are
		// null-checked.
		ImageView view = (ImageView)findViewById(R.id.image);
		if(view != null)view.setImageResource(icon);
		
		Button b = (Button)findViewById(R.id.dialogButtonOK);
		if(b != null)b.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Uses the same tag and id pair (message, icon) as notify in showNotification, so
				// this removes exactly that notification.
				if(mNotificationManager != null)mNotificationManager.cancel(message, icon);
				// REORDER_TO_FRONT brings a running MainActivity forward rather than stacking a
				// new one.
				startActivity(new Intent(AlarmPopup.this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish();
			}
		});
		b = (Button)findViewById(R.id.dialogButtonCancel);
		if(b != null)b.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
    	});
	}

	void showNotification(int icon, String title, String message) {
		if(mNotificationManager == null)mNotificationManager = 
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8 on, a notification without a channel is dropped.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)mNotificationManager.createNotificationChannel(
				new NotificationChannel("alarm", title, NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent contentIntent = PendingIntent.getActivity
				(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = 
				new NotificationCompat.Builder(this, "alarm")
		    .setSmallIcon(icon)
		    .setContentTitle(title)
		    .setStyle(new NotificationCompat.BigTextStyle()
		       .bigText(message))
		    .setContentText(message);
		builder.setContentIntent(contentIntent);	// Set the intent that will fire when the user taps the notification
		// A later alarm with the same message and icon replaces this notification instead of
		// adding one.
		mNotificationManager.notify(message, icon, builder.build());
	}
	
	void doEffect(int sound) {
		// sound & vibrate
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    try {
		    // Silent mode gives no effect, vibrate mode vibrates, and normal mode plays the sound.
		    // Any exception is swallowed so a failed effect never stops the popup.
		    switch(audioManager.getRingerMode()) {
		    case AudioManager.RINGER_MODE_SILENT:
		        break;
		    case AudioManager.RINGER_MODE_VIBRATE:
		        // Off/on timings in ms: wait 0, buzz 300, pause 100, buzz 200, pause 100, buzz
		        // 100. The -1 passed to vibrate means no repeat.
		        long[] pattern = { 0, 300, 100, 200, 100, 100 };
		        vibrator.vibrate(pattern, -1);
		        break;
		    case AudioManager.RINGER_MODE_NORMAL:
		    	GameView.playEffect(this, sound, 100);
		        break;
		    }
	    }
	    catch(Exception er) {}
	}
}
