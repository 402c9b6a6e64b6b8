/*
 * Robolectric tests of the push path. A push intent goes to GcmBroadcastReceiver, the receiver
 * queues GcmIntentService, and that service's worker builds the JSON for AlarmPopup and releases
 * the receiver's wake lock. push() runs each step by hand and waits until the wake lock set is
 * empty. The other tests cover registration ids tied to the app version, switching notification
 * types on and off, the popup's buttons and timeout, and the one-shot PendingIntent from
 * buildIntent.
 */
package velnerel.game.ms3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import velnerel.game.ms3.Google.MainActivity;
import velnerel.game.ms3.Google.R;
import velnerel.lib.GcmHelper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app = RuntimeEnvironment.getApplication();

	/** Delivers a push as Android does; gives the intent that starts AlarmPopup, or null. */
	Intent push(String key, String text, String asid) throws Exception {
		Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", text).putExtra("asid", asid);
		if (key != null)
			in.putExtra("collapse_key", key);
		new GcmBroadcastReceiver().onReceive(app, in);
		// Robolectric only records the service the receiver starts, so it is built and given a
		// start command here.
		Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The worker releases the receiver's wake lock last, on every path.
		for (int i = 0; i < 500 && locks() > 0; i++)
			Thread.sleep(10);
		assertEquals(0, locks());
		return shadowOf(app).getNextStartedActivity();
	}

	static int locks() {
		// The worker thread changes this set, so it is read under the same lock.
		synchronized (GcmBroadcastReceiver.wakeLocks) {
			return GcmBroadcastReceiver.wakeLocks.size();
		}
	}

	static AlarmPopup popup(Intent in) {
		return Robolectric.buildActivity(AlarmPopup.class, in).setup().get();
	}

	static String text(AlarmPopup p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void registrationIdIsKeptWithAppVersionAndRenewedOnNewVersion() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("GCM", 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		String id = stored(prefs, "");
		assertFalse(id.isEmpty());
		assertEquals(1, prefs.getInt("appVersion", 0));
		// Same app version: the stored id is reused.
		new GcmHelper(app, "sender").getRegisterationID();
		assertEquals(id, GcmHelper.regid);
		// Raising versionCode to 2 makes the next call register again and store the new version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		new GcmHelper(app, "sender").getRegisterationID();
		String id2 = stored(prefs, id);
		assertFalse(id2.isEmpty());
		assertEquals(2, prefs.getInt("appVersion", 0));
	}

	/** Waits for a registration id other than old to be stored. */
	static String stored(SharedPreferences prefs, String old) throws Exception {
		// Waits up to about 5 s, polling every 10 ms, because the id is stored off the calling
		// thread.
		for (int i = 0; i < 500 && old.equals(prefs.getString("registration_id", old)); i++)
			Thread.sleep(10);
		return prefs.getString("registration_id", old);
	}

	@Test
	public void pushReachesPopupWithTitleTextIconAndSound() throws Exception {
		// The Java literal holds a backslash and an n. The message turns them into a real line
		// break, then adds a space and the string resource named by asid.
		JSONObject mail = new JSONObject(push("mail", "Hi\\nyou", "Share").getStringExtra("json"));
		assertEquals(app.getString(R.string.app_name), mail.getString(AlarmPopup.JSON_TITLE));
		assertEquals("Hi\nyou " + app.getString(R.string.Share), mail.getString(AlarmPopup.JSON_MSG));
		assertEquals(R.drawable.app_icon, mail.getInt(AlarmPopup.JSON_ICON));
		// The mail key picks fx_zzing and Event picks fx_drum. An empty asid leaves the message
		// ending in a space.
		assertEquals(R.raw.fx_zzing, mail.getInt(AlarmPopup.JSON_SOUND));
		JSONObject general = new JSONObject(push("Event", "Hi", "").getStringExtra("json"));
		assertEquals("Hi ", general.getString(AlarmPopup.JSON_MSG));
		assertEquals(R.raw.fx_drum, general.getInt(AlarmPopup.JSON_SOUND));
		// An asid this version has no string for adds nothing.
		assertEquals("Hi ", new JSONObject(push("Event", "Hi", "NoSuchString").getStringExtra("json")).getString(AlarmPopup.JSON_MSG));
		// A push with no collapse_key starts no popup.
		assertNull(push(null, "Hi", ""));
	}

	@Test
	public void notificationTypesSwitchPushesOnAndOff() throws Exception {
		// As the asserts show, the first flag governs pushes keyed Event and the second those
		// keyed Mail.
		GcmIntentService.setNotificationType(app, false, true);
		assertNull(push("Event", "Hi", ""));
		Intent mail = push("Mail", "Hi", "");
		assertFalse(popup(mail).isFinishing());
		GcmIntentService.setNotificationType(app, true, false);
		assertNull(push("Mail", "Hi", ""));
		// Switched off before its popup came up.
		assertTrue(popup(mail).isFinishing());
		assertFalse(popup(push("Event", "Hi", "")).isFinishing());
	}

	@Test
	public void popupShowsDialogAndCloses() throws Exception {
		MainActivity.mGameView = null; // the game is not running: the popup also posts a notification
		Intent in = push("Mail", "Hello", "");
		AlarmPopup p = popup(in);
		assertEquals(app.getString(R.string.app_name), text(p, R.id.title));
		assertEquals("Hello ", text(p, R.id.text));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification uses the app icon and a channel that is registered with the manager.
		assertEquals(R.drawable.app_icon, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
		assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));
		// OK clears the notification, opens MainActivity and closes the popup. Cancel only closes
		// it.
		p.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(0, shadowOf(nm).size());
		assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());
		p = popup(in);
		p.findViewById(R.id.dialogButtonCancel).performClick();
		assertTrue(p.isFinishing());
		assertNull(shadowOf(p).getNextStartedActivity());
		p = popup(in);
		// The popup closes by itself after about 10 s: it is still open at 9.9 s and closed by
		// 10.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		assertFalse(p.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(p.isFinishing());
		// JSON that fails to parse finishes the popup straight away.
		assertTrue(popup(new Intent(app, AlarmPopup.class).putExtra("json", "{bad")).isFinishing());
	}

	@Test
	public void buildIntentGivesOneShotIntentPerRid() throws Exception {
		JSONObject sub = new JSONObject().put(AlarmPopup.JSON_RID, 1);
		PendingIntent one = AlarmPopup.buildIntent(app, 1, sub);
		// The second argument is the request code, so a different value gives a distinct
		// PendingIntent even for the same JSON.
		assertNotEquals(one, AlarmPopup.buildIntent(app, 2, sub));
		ShadowPendingIntent s = shadowOf(one);
		assertTrue(s.isActivity());
		assertEquals(1, s.getRequestCode());
		assertEquals(sub.toString(), s.getSavedIntent().getStringExtra("json"));
		one.send();
		assertEquals(AlarmPopup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The intent is one-shot, so a second send is refused.
		assertThrows(PendingIntent.CanceledException.class, one::send);
	}
}
