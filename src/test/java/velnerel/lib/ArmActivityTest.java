/*
 * Robolectric tests of ArmActivity's bridge between the static GameView calls and Android. Each
 * test gets a freshly set up MainActivity from the field initializers, and the expired-version
 * dialog is already showing at launch. The static GameView calls take effect only once the main
 * looper runs, so the tests idle before checking the resulting toasts, dialogs, started
 * activities, results and lifecycle callbacks. Results reach the test through the shared got list.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import velnerel.game.ms3.Google.MainActivity;
import velnerel.game.ms3.Google.R;

@RunWith(RobolectricTestRunner.class)
public class ArmActivityTest {
	ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity act = ctl.get();
	List<Object> got = new ArrayList<>();

	static void idle() {
		// Runs all tasks queued on the main looper, where the GameView calls do their work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	String started() {
		// The shadow hands back the most recent start first, so the checks below run in reverse
		// order of the calls.
		Intent i = shadowOf(act).getNextStartedActivity();
		return i.getAction() + " " + i.getData();
	}

	@Test
	public void expiredVersionIsRefused() {
		assertEquals(act.getString(R.string.version_expired), message());
		assertTrue(dialog().isShowing());
		assertFalse(act.isFinishing());
		// The dialog does not finish the activity until its positive button is pressed and the
		// looper has run.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void briefMessageBoxAndTextInput() {
		GameView.showBriefMsg("brief");
		idle();
		assertEquals("brief", ShadowToast.getTextOfLatestToast());
		GameView.showMessageBox("box");
		idle();
		assertEquals("box", message());
		// With a null handler, send calls onReceiveResult directly on the sending thread, adding
		// the code and then the text to got.
		ResultReceiver rr = new ResultReceiver(null) {
			protected void onReceiveResult(int code, Bundle data) {
				got.add(code);
				got.add(data == null ? null : data.getString("text"));
			}
		};
		// One dialog is confirmed and a second is cancelled, both with the same text typed in.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			GameView.showKeyboard(rr);
			idle();
			((EditText) shadowOf(dialog()).getView()).setText("Kim");
			dialog().getButton(button).performClick();
			idle();
		}
		assertEquals(List.of(Activity.RESULT_OK, "Kim", Activity.RESULT_CANCELED), got.subList(0, 3));
		// Cancel delivers no text.
		assertNull(got.get(3));
	}

	@Test
	public void storeDialerLinksPurchaseAndGamesService() {
		GameView.goSearch();
		GameView.goDownload("some.pkg");
		GameView.callPhone("010-1234");
		GameView.goURL("http://example.com/x");
		idle();
		assertEquals(Intent.ACTION_VIEW + " http://example.com/x", started());
		assertEquals(Intent.ACTION_DIAL + " tel:010-1234", started());
		assertEquals(Intent.ACTION_VIEW + " market://details?id=some.pkg", started());
		assertEquals(Intent.ACTION_VIEW + " market://search?q=velnerel.game.ms3.Google", started());
		MSStoreProxy proxy = new MSStoreProxy() {
			public void onClose(boolean bResult) {
				got.add(bResult);
			}
		};
		proxy.strPID = "item";
		GameView.showPurchaseDialog(proxy);
		GameView.updateGameCenter(new ArmActivity.GameCenterData());
		idle();
		// The purchase closes with false.
		assertEquals(List.of(false), got);
		// updateGameCenter leaves at least one log entry under this tag.
		assertFalse(ShadowLog.getLogsForTag("GamesServiceStub").isEmpty());
	}

	@Test
	public void pickedImagesReachReceiver() {
		MSUriReciever rec = got::add;
		Uri picked = Uri.parse("content://media/picked/1");
		GameView.openGallery(rec);
		idle();
		Intent gallery = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The gallery result passes its data Uri on to the receiver.
		shadowOf(act).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		GameView.takePicture(rec);
		idle();
		Intent camera = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no data, so the receiver gets the EXTRA_OUTPUT Uri the camera intent
		// carried.
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		GameView.openGallery(rec);
		idle();
		// A cancelled pick gives the receiver null.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(picked, got.get(0));
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got.get(1));
		assertNotNull(got.get(1));
		assertNull(got.get(2));
	}

	@Test
	public void lifecycleAndBackKeyReachGameView() {
		boolean[] consume = { true };
		ArmActivity.mGameView = new GameView(act, act.handler) {
			public void OnStart() { got.add("start"); }
			public void OnRestart() { got.add("restart"); }
			public void OnResume() { got.add("resume"); }
			public void OnPause() { got.add("pause"); }
			public void OnStop() { got.add("stop"); }
			public void OnDestroy() { got.add("destroy"); }
			public boolean onBackPressed() {
				got.add("back");
				return consume[0];
			}
		};
		// Android calls restart before start on the way back, and the recorded list keeps that
		// order.
		ctl.pause().stop().restart().resume();
		act.onBackPressed();
		// When onBackPressed returns true, the activity stays open; once it returns false, the
		// activity finishes.
		assertFalse(act.isFinishing());
		consume[0] = false;
		act.onBackPressed();
		assertTrue(act.isFinishing());
		ctl.pause().stop().destroy();
		assertEquals(List.of("pause", "stop", "restart", "start", "resume", "back", "back", "pause", "stop",
				"destroy"), got);
		// Destroy also clears the static view.
		assertNull(ArmActivity.mGameView);
	}
}
