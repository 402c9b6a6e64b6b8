/*
 * Carries out, on the main thread, the numbered requests GameView posts to handler: toasts and
 * alerts, purchases, store and web links, the games service, dialing, text entry and picture
 * picking. Picture and text requests answer through receivers passed in msg.obj. The lifecycle
 * callbacks and the back key are forwarded to the static mGameView whenever one is set, and
 * onCreate refuses to run a build past its expiry date.
 */
package velnerel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.BillingStub;
import standin.GamesServiceStub;
import velnerel.game.ms3.Google.R;

/**
 * Base activity of the game: holds the market keys, checks the expiry date and carries out the
 * requests GameView posts to handler.
 */
public class ArmActivity extends Activity {
	public static GameView mGameView;
	protected static Activity theActivity;
	static String resMsg;

	// Market keys and the expiry date ("yyyy-MM-dd"); subclasses set them before super.onCreate.
	protected String AID, CID, PID;
	protected String strExpiredAt;

	/** Data for the games service, posted by GameView.updateGameCenter. */
	public static class GameCenterData {
	}

	private MSUriReciever uriReciever;
	private Uri uriPicture;

	/**
	 * Bound to the main looper, so requests posted from the game's own thread run on the UI
	 * thread, where dialogs and activities must be started.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(ArmActivity.this, (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 107:
				new AlertDialog.Builder(ArmActivity.this).setMessage((CharSequence) msg.obj)
						.setPositiveButton(android.R.string.ok, null).show();
				break;
			// The proxy's result is set first; onItemPurchaseComplete runs only on success, and
			// onClose runs in both cases with the same flag.
			case 1:
				MSStoreProxy proxy = (MSStoreProxy) msg.obj;
				proxy.bSuccess = BillingStub.purchase(proxy.strPID);
				if (proxy.bSuccess)
					proxy.onItemPurchaseComplete(proxy.strItemName, proxy.strPID);
				proxy.onClose(proxy.bSuccess);
				break;
			case 3:
				openUri("market://search?q=" + PID);
				break;
			case 4:
				openUri("market://details?id=" + msg.obj);
				break;
			case 5:
				GamesServiceStub.update(msg.obj);
				break;
			case 100:
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj)));
				break;
			case 103:
				askText((ResultReceiver) msg.obj);
				break;
			case 104:
				// The receiver is kept until onActivityResult answers it, so only one pick or
				// capture can be waiting at a time.
				uriReciever = (MSUriReciever) msg.obj;
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 104);
				break;
			case 105:
				uriReciever = (MSUriReciever) msg.obj;
				// The camera writes into this new media row through EXTRA_OUTPUT, which is why a
				// capture's result is read from uriPicture and not from the returned intent.
				uriPicture = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new ContentValues());
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT, uriPicture), 105);
				break;
			case 106:
				openUri((String) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theActivity = this;
		// The version is refused once the day after strExpiredAt has begun; closing the dialog
		// ends the activity.
		if (strExpiredAt != null && new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())
				.compareTo(strExpiredAt) > 0) {
			new AlertDialog.Builder(this).setMessage(R.string.version_expired)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(dialog -> finish()).show();
		}
	}

	void openUri(String strUri) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUri)));
	}

	/** Asks for a text; OK answers RESULT_OK with the text under "text", Cancel answers RESULT_CANCELED. */
	void askText(final ResultReceiver receiver) {
		final EditText edit = new EditText(this);
		// Not cancelable, so the receiver is answered only through one of the two buttons.
		AlertDialog dialog = new AlertDialog.Builder(this).setView(edit).setCancelable(false)
				.setPositiveButton(android.R.string.ok, (d, which) -> {
					Bundle data = new Bundle();
					data.putString("text", edit.getText().toString());
					receiver.send(RESULT_OK, data);
				})
				.setNegativeButton(android.R.string.cancel, (d, which) -> receiver.send(RESULT_CANCELED, null))
				.create();
		// Opens the soft keyboard together with the dialog, so the field can be typed into at
		// once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests, or ones arriving after the receiver was cleared, are ignored.
		if ((requestCode != 104 && requestCode != 105) || uriReciever == null)
			return;
		Uri uri = null;
		// A cancelled pick or capture still answers the receiver, with a null uri.
		if (resultCode == RESULT_OK)
			uri = requestCode == 105 ? uriPicture : data.getData();
		uriReciever.onReceiveUri(uri);
		// Cleared so a later result cannot reach a receiver that was already answered.
		uriReciever = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is the warning set in resMsg (GameView.quitOnProcess).
		if (id == 0)
			return new AlertDialog.Builder(this).setMessage(resMsg)
					.setPositiveButton(android.R.string.ok, null).create();
		return super.onCreateDialog(id);
	}

	@Override
	public void onBackPressed() {
		// The game view gets the key first; the default behaviour runs when there is no view or
		// the view does not use the key.
		if (mGameView == null || !mGameView.onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mGameView != null)
			mGameView.OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mGameView != null)
			mGameView.OnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGameView != null)
			mGameView.OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGameView != null)
			mGameView.OnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGameView != null)
			mGameView.OnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGameView != null)
			mGameView.OnDestroy();
		// Without a game view, a push message is posted as a system notification (AlarmPopup).
		mGameView = null;
	}
}
