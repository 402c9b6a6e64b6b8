/*
 * Runs a game's OpenGL view on Android and bundles the platform services the game uses around it.
 * The constructor stores the context and handler in static fields that every static helper reads,
 * so a GameView must exist before any of those helpers is called. Touch events on the UI thread
 * are packed into int keys and queued in keyRing. MSRenderer, on the GL thread, draws each frame
 * through OnDraw and then drains that queue into DraggingAnchor or keyPressed, which subclasses
 * override. Music, sound effects, speech, a state stack and messages posted to the handler all
 * share this class's fields.
 */
package velnerel.lib;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import velnerel.game.ms3.Google.PNGList;
import velnerel.game.ms3.Google.R;

public class GameView extends GLSurfaceView implements SurfaceHolder.Callback {
	public static Context mContext;
	private Bitmap mBackBuffer;
	/**
	 * Logical drawing size the game works in. recalcLayout may narrow ASW to match a tall display,
	 * and the change persists because the field is static.
	 */
	public static int ASW = 480;
	public static int ASH = 800;
	/**
	 * rX and rY turn a screen pixel into logical units (ASW divided by the surface width). cx and
	 * cy are the logical centre.
	 */
	public static float rX = 1f, rY = 1f;
	public static int cx, cy;

	public static SurfaceHolder mSurfaceHolder;
	public static GLGraphics mGameCanvas;
	public static Handler mHandler;
	public int nGameState;
	public static int HANFONT_WIDTH = 11;
	public static int ENGFONT_WIDTH = 6;
	public static int FNT_HEIGHT;

	public PNGList png = new PNGList();
	public RectF orgRect = null;
	public static boolean bOnPurpose = false;
	/**
	 * While true, onDrawFrame draws nothing and drains no input. It starts true, so frames stay
	 * empty until other code clears it.
	 */
	public static boolean bRunLock = true;
	public Image imgWait = null;
	public long tLastTime = 0;
	/**
	 * A running count of drawn frames, not a rate; drawFPS derives the rate from its growth.
	 */
	public long fps = 0;

	static final long SPF = 40;
	private long _dt;

	KeyguardManager km = null;
	MSRenderer renderer = null;

	public GameView(Context context, Handler handler) {
		super(context);
		setEGLConfigChooser(false);
		renderer = new MSRenderer();
		setRenderer(renderer);

		mContext = context;
		mHandler = handler;
		mSurfaceHolder = getHolder();
		// Kept for the lock-screen checks in playMMFRaw and OnResume.
		km = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);
		mSurfaceHolder.addCallback(this);
	}

	long tTick = 0;
	long oFPS = 0;
	float fLastFPS = 0;

	/**
	 * Samples once more than a second has passed since the previous sample. It divides the frames
	 * counted since then by the elapsed time: 50 frames in 1250 ms gives 40 fps, which is logged
	 * rounded up to two decimals. The Graphics argument is not used.
	 */
	void drawFPS(Graphics g) {
		long tNow = SystemClock.uptimeMillis();

		if (tNow > tTick + 1000) {
			fLastFPS = (float) (fps - oFPS) * 1000f / (tNow - tTick);
			oFPS = fps;
			tTick = tNow;
			Log.d("velnerel.lib",
					"fps " + Math.ceil(fLastFPS * 100f) / 100.0);
		}
	}

	void setMetrics(int nW, int nH) {
		// Rebuilds the canvas, font widths and layout only when there is no canvas yet or the
		// surface size has changed. A repeat onSurfaceChanged with the same size keeps the current
		// state.
		if (mBackBuffer == null || actRect == null
				|| actRect.width() != nW || actRect.height() != nH) {
			mBackBuffer = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565);
			mGameCanvas = new GLGraphics(mBackBuffer);
			mGameCanvas.drawRGB(0, 0, 0);
			mGameCanvas.setFontSize(defkey.FONT_SIZE);
			HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
			ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
			// ResetWindow and recalcLayout both read actRect, so it must be set before they run.
			actRect = new Rect(0, 0, nW, nH);
			ResetWindow();
			recalcLayout(false);
		}
	}

	/**
	 * The whole surface in screen pixels. ResetWindow copies it into rcDirty every frame.
	 */
	static Rect actRect;

	/**
	 * Rounds up to a power of two: for 300, log2 is about 8.23, its ceiling is 9, and the result
	 * is 512.
	 */
	int _getPower(int nX) {
		return (int) Math.pow(2, Math.ceil(Math.log(nX) / Math.log(2.0)));
	}

	/**
	 * Maps the logical ASW x ASH area onto the surface and sets the conversion factors that touch
	 * handling and SetWindow use.
	 */
	public void recalcLayout(boolean bKeepRatio) {
		float nW = actRect.width();
		float nH = actRect.height();

		// Narrows the logical width only when the screen is narrower than 480:800. For a 720x1440
		// surface, 720*480 < 1440*800, so ASW = 800*720/1440 = 400, and rX = rY = 400/720 ≈ 0.556.
		if (bKeepRatio && nW * 480f < nH * 800f)
			ASW = (int) (ASH * nW / nH);

		orgRect = new RectF(0, 0, ASW, ASH);
		mGameCanvas.scale2Screen(nW / ASW, nH / ASH);
		// The font metrics are copied after scale2Screen, so the static copies follow the scaled
		// canvas.
		HANFONT_WIDTH = mGameCanvas.HANFONT_WIDTH;
		ENGFONT_WIDTH = mGameCanvas.ENGFONT_WIDTH;
		FNT_HEIGHT = mGameCanvas.FNT_HEIGHT;

		rX = ASW / nW;
		rY = ASH / nH;
		cx = ASW / 2;
		cy = ASH / 2;
	}

	public void OnRestart() {
	};

	public void OnStart() {
	};

	public void OnPause() {
		MidiPause(true);
	};

	/**
	 * Music resumes only when no lock screen is up, so it stays paused until the user unlocks.
	 */
	public void OnResume() {
		km = (KeyguardManager) getContext().getSystemService(
				Context.KEYGUARD_SERVICE);
		if (km == null || !km.inKeyguardRestrictedInputMode())
			MidiPause(false);
	};

	public void OnStop() {
	};

	public void OnDestroy() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			// A later view (the activity made again) starts a new engine.
			mTts = null;
		}
	}

	public long getDT() {
		return _dt;
	}

	public synchronized void OnDraw(Graphics g) {
	}

	// ---------------------------------------------------------------------------------------
	// Android Specific
	// ---------------------------------------------------------------------------------------
	public static boolean bLowBatteryUseOnBoot = false;

	/**
	 * Names are compared upper-cased by substring, so the entry "game" matches any process name
	 * that contains GAME. A reject match is checked after the allow list, so it overrides an allow
	 * match. Every package in a chosen process's pkgList is passed to killBackgroundProcesses. A
	 * null process list does nothing.
	 */
	public static void killBackgroundProcess(List<String> allowlist,
			List<String> rejectlist) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am
				.getRunningAppProcesses();
		if (procList != null)
			for (ActivityManager.RunningAppProcessInfo pInfo : procList) {
				String sPkgName = pInfo.processName.toUpperCase(Locale.ENGLISH);
				// without an allow list only rejected processes are killed
				boolean bKill = allowlist != null;
				if (allowlist != null)
					for (String sAllow : allowlist)
						if (sPkgName.contains(sAllow
								.toUpperCase(Locale.ENGLISH))) {
							bKill = false;
							break;
						}
				if (rejectlist != null)
					for (String sReject : rejectlist)
						if (sPkgName.contains(sReject
								.toUpperCase(Locale.ENGLISH))) {
							bKill = true;
							break;
						}
				if (bKill)
					for (String sVelnerel : pInfo.pkgList)
						am.killBackgroundProcesses(sVelnerel);
			}
	}

	/**
	 * Returns false while the last recorded showing is within the plan. For a 30-minute plan, it
	 * stays false until 1,800,000 ms after the stored time.
	 */
	public boolean isAdExpired(int nMinutesPlan) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				mContext.getPackageName() + ".AdInfo", Context.MODE_PRIVATE);
		if (prefs.getLong("Last Shown", 0) + nMinutesPlan
				* 60000 > System.currentTimeMillis())
			return false;

		// Only an expired check records the current time, so within each window the method returns
		// true once.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong("Last Shown", System.currentTimeMillis());
		ed.commit();
		return true;
	}

	/**
	 * A name that matches no raw resource resolves to 0, which playEffect(int) ignores.
	 */
	public void playEffect(String sRID) {
		int resid = mContext.getResources().getIdentifier(sRID.trim(), "raw",
				mContext.getPackageName());
		playEffect(resid);
	}

	/**
	 * Removes a finished effect from playedMP and frees it, ending the reference that playedMP
	 * held.
	 */
	final static MediaPlayer.OnCompletionListener fxEndListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized (playedMP) {
				playedMP.remove(mp);
			}
			mp.stop();
			mp.release();
		}
	};

	final static MediaPlayer.OnPreparedListener mpPrepareListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp)
		{
			mp.start();
		}
	};

	final static MediaPlayer.OnVideoSizeChangedListener mpVSCListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		}
	};

	/**
	 * Holds each effect player from its start until it completes. Both places that change the list
	 * lock on the list itself.
	 */
	static ArrayList<MediaPlayer> playedMP = new ArrayList<MediaPlayer>();

	/**
	 * Volume is on a 0 to 100 scale: volFX 50 becomes 0.5 on both channels. If create throws or
	 * returns null, nothing plays and nothing is kept.
	 */
	public static void playEffect(Context c, int resid, int volFX) {
		MediaPlayer mpFX;
		try {
			mpFX = MediaPlayer.create(c, resid);

			if (mpFX == null)
				return;
		} catch (Exception e) {
			return;
		}

		final float volume = volFX / 100f;

		try {
			if (mpPrepareListener != null)
				mpFX.setOnPreparedListener(mpPrepareListener);
			if (mpVSCListener != null)
				mpFX.setOnVideoSizeChangedListener(mpVSCListener);

			mpFX.setVolume(volume, volume);
			synchronized (playedMP) {
				playedMP.add(mpFX);
			}
			mpFX.start();
			if (fxEndListener != null)
				mpFX.setOnCompletionListener(fxEndListener);
		} catch (Exception e) {
			mpFX.stop();
			mpFX.release();
		}
	}

	public void playEffect(int resid) {
		if (resid != 0)
			playEffect(mContext, resid, volFX);
	}

	/**
	 * A null name stops the current music instead of starting a track.
	 */
	public void playMMFRaw(String sRID, boolean bRepeat) {
		if (sRID == null) {
			MidiStop();
		} else {
			int resid = mContext.getResources().getIdentifier(sRID.trim(),
					"raw", mContext.getPackageName());
			playMMFRaw(resid, bRepeat);
		}
	}

	/**
	 * The resource last started, set to -1 after a failed create. It lets a repeated looping
	 * request for the same track leave that track running.
	 */
	public int ridLast = -1;
	MediaPlayer mp = null;

	Stack<Integer> mmfseq = new Stack<Integer>();
	public void AddMMFSeq(int resid) {
		// onMMFCompleted takes the queued tracks from the front, in the order they were added.
		mmfseq.add(resid);
	}

	MediaPlayer.OnCompletionListener onMMFCompleted = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The finished player is released before the next track starts. The chain only
			// continues for non-repeating tracks.
			if (mp != null) {
				mp.stop();
				mp.release();
				if (mp == GameView.this.mp)
					GameView.this.mp = null;
			}
			if (!mmfseq.isEmpty())
				playMMFRaw(mmfseq.remove(0), false);
		}
	};

	/**
	 * Plays one background track, replacing any current one. Looping tracks play until stopped. A
	 * non-looping track, when it finishes, starts the next queued entry from mmfseq.
	 */
	public void playMMFRaw(int resid, boolean bRepeat) {

		// Nothing starts while the lock screen is up.
		if (km != null && km.inKeyguardRestrictedInputMode())
			return;

		// A looping request for the track already playing is ignored, so calling this every frame
		// does not restart the music.
		if (bRepeat)
			if (ridLast == resid)
				if (mp != null && mp.isPlaying())
					return;
		if (mp != null)
			MidiStop();
		try {
			mp = MediaPlayer.create(mContext, resid);
		} catch (Exception e) {
			mp = null;
			ridLast = -1;
			return;
		}
		ridLast = resid;
		try {
			if (mpPrepareListener != null)
				mp.setOnPreparedListener(mpPrepareListener);
			if (mpVSCListener != null)
				mp.setOnVideoSizeChangedListener(mpVSCListener);
			mp.setLooping(bRepeat);
			// Only non-looping players get the chain listener; a looping player never completes.
			if (!bRepeat && onMMFCompleted != null)
				mp.setOnCompletionListener(onMMFCompleted);

			// setVolume acts on mp, so it has to follow the create call.
			setVolume(volMusic);

			mp.start();
		} catch (Exception e) {
			// After a setup failure, the chain listener releases the player and moves on to the
			// next queued track, so one bad track does not stall the sequence.
			if (!bRepeat && onMMFCompleted != null)
				onMMFCompleted.onCompletion(mp);
		}
	}

	/**
	 * True pauses the player and false resumes it with start. Errors are ignored, as when the
	 * player is in a state that refuses the call.
	 */
	public void MidiPause(boolean bPause) {
		try {
			if (mp != null)
				if (bPause)
					mp.pause();
				else
					mp.start();
		} catch (Exception e) {
		}
	}

	public void MidiStop() {
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		} catch (Exception t) {
		}
		// mp is cleared even if stop or release threw, so the next play always creates a fresh
		// player.
		mp = null;
	}

	/**
	 * Scales 0 to 100 into 0 to 1 (for example, 50 becomes 0.5). With no player it does nothing,
	 * and the value is not stored.
	 */
	public void setVolume(float f) {
		if (mp != null) {
			final float volume = f / 100f;
			mp.setVolume(volume, volume);
		}
	}

	AudioManager am = null;

	public int nLastGameState = -1;
	public int nScene = 0;
	public int nSelect = 0;

	public int volMusic = 50;
	public int volFX = 50;

	public int getVolume(boolean bIsBGM) {
		return bIsBGM ? volMusic : volFX;
	}

	/**
	 * Creates the shared speech engine once. If initialisation reports failure, the init callback
	 * shuts the engine down and clears it.
	 */
	public void initVoiceEngine() {
		if (mTts != null)
			return;
		try {
			mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int nInitStatus) {
					if (nInitStatus != TextToSpeech.SUCCESS) {
						mTts.stop();
						mTts.shutdown();
						mTts = null;
					}
				}
			});
			// Tries each installed engine in order and keeps the first that accepts Korean. If
			// none does, the last engine tried stays selected.
			for (TextToSpeech.EngineInfo ei : mTts.getEngines()) {
				mTts.setEngineByPackageName(ei.name);
				if (canSpeakLocale(Locale.KOREA))
					break;
			}
		} catch (Exception e) {
			Log.e("velnerel.lib",
					"TTS initialization failed." + e.toString());
		}
	}
	
	/**
	 * A stack of suspended states with nine slots. callState pushes the current state, and a tenth
	 * nested push would index past the array.
	 */
	public int[] nUpperGameState = new int[9];
	public int nStateStackPos = 0;
	public void callState(int nNewState) {
		nUpperGameState[nStateStackPos++] = nGameState;
		nGameState = nNewState;
	}
	
	public void resetState(int nNewState) {
		nStateStackPos = 0;
		nGameState = nNewState;
	}
	
	public void resetStateStack() {
		nStateStackPos = 0;
	}
	
	public boolean isRoot() {
		return nStateStackPos==0;
	}
	
	/**
	 * Pops the state that called this one. With an empty stack it falls back to state 512.
	 */
	public void returnState() {
		if (nStateStackPos > 0) {
			nGameState = nUpperGameState[--nStateStackPos];
		} else 
			nGameState = 512;
	}
	
	/**
	 * Changes the state without pushing, so returnState goes back past it. It can optionally empty
	 * the stack.
	 */
	public void jumpState(int nNewState, boolean bClearState) {
		nGameState = nNewState;
		if (bClearState)
			nStateStackPos = 0;
	}

	/**
	 * Calls setLanguage, so checking also switches the engine to Korean when that is supported.
	 */
	public boolean canSpeakLocale() {
		if (mTts == null)
			return false;
		int res = mTts.setLanguage(Locale.KOREA);
		return res != TextToSpeech.LANG_MISSING_DATA
				&& res != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	public boolean canSpeakLocale(Locale loc) {
		if (mTts == null)
			return false;
		int res = mTts.setLanguage(loc);
		return res != TextToSpeech.LANG_MISSING_DATA
				&& res != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	long tMcroKilled = 0;
	/**
	 * Scans at most once every 30 s. For example, a call 10 s after the last scan returns at once.
	 * It always returns false; any warning shows up later on the UI thread.
	 */
	public boolean quitOnProcess(List<String> listPackage) {
		if (listPackage == null || listPackage.size() == 0)
			return false;
		if (tMcroKilled > System.currentTimeMillis() - 30000)
			return false;
		tMcroKilled = System.currentTimeMillis();

		new KillProcess().execute(listPackage);
		return false;
	}

	/**
	 * Ends no process. At the first running process whose upper-cased name contains a listed
	 * entry, it posts a warning dialog to the UI thread and stops scanning.
	 */
	public class KillProcess extends AsyncTask<List<String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(List<String>... param) {
			List<String> listPackage = param[0];
			ActivityManager actManager = (ActivityManager) GameView.mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> pids = actManager
					.getRunningAppProcesses();
			try {
				for (ActivityManager.RunningAppProcessInfo info : pids) {
					String sPkgName = info.processName.toUpperCase(Locale.ENGLISH);
					for (String sBlock : listPackage)
						if (sPkgName.contains(sBlock
								.toUpperCase(Locale.ENGLISH))) {
							// Assumes mContext is the ArmActivity, whose resMsg holds the text the
							// dialog shows.
							ArmActivity aa = (ArmActivity)GameView.mContext;
							aa.runOnUiThread(new Runnable () {
								public void run() {
									ArmActivity.resMsg = GameView
											.getString(R.string.warning_macro);
									((ArmActivity) GameView.mContext)
											.showDialog(0);
								}
							});
							return true;
						}
				}
			} catch (Exception e) {
			}
			return true;
		}
	}

	public static String getString(int resid) {
		return mContext.getResources().getString(resid);
	}

	public static String getString(int resid, Object... formatArgs) {
		return mContext.getResources().getString(resid, formatArgs);
	}

	public static String[] getStringArray(int resid) {
		return mContext.getResources().getStringArray(resid);
	}

	/**
	 * Returns 0 for a null or empty name, and also when no string resource has that name.
	 */
	public static int findID(String asValText) {
		if (asValText == null || asValText.length() == 0)
			return 0;
		return mContext.getResources().getIdentifier(asValText, "string",
				mContext.getPackageName());
	}

	/**
	 * An unknown name resolves to 0, which Resources.getString rejects with NotFoundException.
	 */
	public static String getString(String asValName) {
		if (asValName == null || asValName.length() == 0)
			return "";
		int id_res = mContext.getResources().getIdentifier(asValName, "string",
				mContext.getPackageName());
		return getString(id_res);
	}

	public static boolean isInstalledPackage(String strPackage) {
		try {
			mContext.getPackageManager().getPackageInfo(strPackage, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * nDuration is in milliseconds.
	 */
	public static void doVibration(int nDuration) {
		Vibrator vibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(nDuration);
	}

	/**
	 * Returns the cached last fix from the best enabled coarse, low-power provider, without
	 * requesting a new one. It returns null when no such provider is enabled.
	 */
	public static Location getLocation() {
		LocationManager lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);

		String provider = lm.getBestProvider(criteria, true);

		if (provider == null) {
			return null;
		}
		return lm.getLastKnownLocation(provider);
	}

	static Geocoder m_Geocoder = null;

	/**
	 * Takes longitude first, while Geocoder expects latitude first, hence the swapped order in the
	 * lookup. Only the country name is returned. It returns "" when no geocoder exists, nothing is
	 * found, or the lookup fails.
	 */
	public static String getAddress(double lngYCord, double latXCord) {
		String strAddress = "";

		try {
			if (!Geocoder.isPresent())
				return "";

			if (m_Geocoder == null)
				m_Geocoder = new Geocoder(mContext, Locale.getDefault());
			List<Address> listAddresses = m_Geocoder.getFromLocation(latXCord, lngYCord, 1);
			if (null != listAddresses) {
				if (listAddresses.size() > 0) {
					Address address = listAddresses.get(0);
					String strCountry = address.getCountryName(); // 국가명
					address.getLocality();
					if (strCountry != null) {
						strAddress = strCountry;
					}
				}
			}
		} catch (Exception e) {
			Log.e("velnerel.lib", "getAddress error:" + e.toString());
			strAddress = "";
		}

		return strAddress;

	}

	/**
	 * Falls back to "KR" when no geocoder exists or the lookup fails. When nothing is found, the
	 * "KR" it started with is kept.
	 */
	public static String getCountryCode(double lngYCord, double latXCord) {
		String strCountryCode = "KR";
		try {
			if (!Geocoder.isPresent())
				return "KR";

			if (m_Geocoder == null)
				m_Geocoder = new Geocoder(mContext, Locale.getDefault());
			List<Address> listAddresses = m_Geocoder.getFromLocation(latXCord, lngYCord, 1);
			if (null != listAddresses) {
				if (listAddresses.size() > 0) {
					Address address = listAddresses.get(0);
					strCountryCode = address.getCountryCode();
				}
			}
		} catch (Exception e) {
			Log.e("velnerel.lib", "getAddress error:" + e.toString());
			strCountryCode = "KR";
		}

		return strCountryCode;
	}

	/**
	 * Each helper below posts a message whose what code (0, 107, 1, 3, 4, 5, 100, 103, 104, 105,
	 * 106) the activity's handler must decode. Changing a code here breaks that handler. This
	 * message is also spoken, queued after any current speech.
	 */
	public static void showBriefMsg(CharSequence strMsg) {
		mHandler.sendMessage(Message.obtain(mHandler, 0, strMsg));
		doSpeech((String) strMsg,true);
	}

	public static void showBriefMsg(int i) {
		showBriefMsg(getString(i));
	}

	public static void showMessageBox(CharSequence strMsg) {
		mHandler.sendMessage(Message.obtain(mHandler, 107, strMsg));
	}

	public static void showPurchaseDialog(Object objPSO) {
		mHandler.sendMessage(Message.obtain(mHandler, 1, objPSO));
	}

	public static void goSearch() {
		mHandler.sendMessage(Message.obtain(mHandler, 3));
	}

	public static void goDownload(String strParams) {
		mHandler.sendMessage(Message.obtain(mHandler, 4, strParams));
	}

	public static void updateGameCenter(ArmActivity.GameCenterData packet) {
		mHandler.sendMessage(Message.obtain(mHandler, 5, packet));
	}

	/**
	 * Matches ignoring case, by equality or by substring.
	 */
	public static boolean isNamedProcessRunning(String strProcessName) {
		if (strProcessName == null)
			return false;
		strProcessName = strProcessName.toUpperCase();
		ActivityManager actManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids = actManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : pids) {
			String sProcessUpper = info.processName.toUpperCase();
			if (strProcessName.equals(sProcessUpper)
					|| sProcessUpper.contains(strProcessName))
				return true;
		}
		return false;
	}

	public static void callPhone(String strFormattedNumber) {
		mHandler.sendMessage(Message.obtain(mHandler, 100, strFormattedNumber));
	}

	public static void showKeyboard(ResultReceiver receiver) {
		mHandler.sendMessage(Message.obtain(mHandler, 103, receiver));
	}

	public static void openGallery(MSUriReciever receiver) {
		mHandler.sendMessage(Message.obtain(mHandler, 104, receiver));
	}

	public static void takePicture(MSUriReciever receiver) {
		mHandler.sendMessage(Message.obtain(mHandler, 105, receiver));
	}

	public static void goURL(String strURL) {
		mHandler.sendMessage(Message.obtain(mHandler, 106, strURL));
	}

	/**
	 * Returns "" when there is no context and "not Found" when the package lookup fails.
	 * getVersionCode follows the same rules.
	 */
	public static String getVersionName() {
		String name = "";
		if (mContext == null)
			return name;
		try {
			name = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			name = "not Found";
		}
		return name;
	}

	public static String getVersionCode() {
		String name = "";
		if (mContext == null)
			return name;
		try {
			name = Integer.toString((mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0)).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			name = "not Found";
		}
		return name;
	}

	// -------------------------------------------------------------------------------------
	// Text to Speech (TTS)
	// -------------------------------------------------------------------------------------
	private static TextToSpeech mTts = null;

	/**
	 * When false, doSpeech speaks nothing and stopSpeech leaves the engine alone.
	 */
	protected static boolean bText2Speech = true;
	static String strSpeaking = null;

	/**
	 * Used as a queue: entries are added at the end and taken from index 0.
	 */
	static Stack<String> stkStrHelp = new Stack<String>();

	public static void AddHelpMessage(String str) {
		stkStrHelp.add(str);
	}

	public static void AddHelpMessage(int resid) {
		stkStrHelp.add(getString(resid));
	}

	/**
	 * Called every frame. It shows the next help message only when no speech is playing, so queued
	 * messages are spaced out by their spoken length.
	 */
	static void ShowHelpMessage() {
		if (stkStrHelp.isEmpty())
			return;
		if (isSpeaking())
			return;
		showBriefMsg(stkStrHelp.remove(0));
	}

	public static String doSpeech(String aStr, boolean queue) {
		return doSpeech(aStr, Locale.KOREA, queue);
	}

	public static void stopSpeech() {
		if (mTts == null)
			return;
		if (bText2Speech)
			mTts.stop();
	}

	public static boolean isSpeaking() {
		if (mTts == null)
			return false;
		return mTts.isSpeaking();
	}

	/**
	 * Always returns aStr, so callers can speak a string and use it in one expression. An
	 * unsupported locale returns without speaking.
	 */
	public static String doSpeech(String aStr, Locale loc, boolean queue) {
		try {
			if (aStr != null && mTts != null && bText2Speech) {
				if (loc != mTts.getLanguage()) {
					int res = mTts.setLanguage(loc);
					if (res == TextToSpeech.LANG_MISSING_DATA
							|| res == TextToSpeech.LANG_NOT_SUPPORTED) {
						return aStr;
					}
				}
				if (mTts.isSpeaking()) {
					// A request to say the string already being spoken is dropped, so repeated
					// calls do not stack duplicates.
					if (aStr.equals(strSpeaking))
						return aStr;
				}
				mTts.speak(aStr, queue ? TextToSpeech.QUEUE_ADD
						: TextToSpeech.QUEUE_FLUSH, null);
				strSpeaking = aStr;
			}
		} catch (Exception e) {
			Log.d("velnerel.lib", "TTS failed." + e.toString());
		}
		return aStr;
	}

	/**
	 * Sets the target progress to 100 or 0. The render loop eases fWaitProgress toward it, so the
	 * spinner keeps turning until the value settles, even after it is hidden.
	 */
	public static void showWaitCursor(boolean bShow) {
		if (bShow)
			fTobeProgress = 100f;
		else
			fTobeProgress = 0f;
		bDrawWaitCursor = bShow;
	}
	public static boolean bDrawWaitCursor = false;
	public static float fWaitProgress = 0.f;
	public static float fTobeProgress = 0.f;

	/**
	 * The area to redraw. The frame loop fills it with the whole surface before OnDraw, and it
	 * must be empty for the loop to idle.
	 */
	static Rect rcDirty = new Rect();

	/**
	 * Lets OnDraw declare that nothing changed, which allows the render loop to wait for input
	 * instead of spinning.
	 */
	public static void SetWindowEmpty() {
		rcDirty.setEmpty();
	}

	public static void ResetWindow() {
		rcDirty.set(actRect);
	}

	/**
	 * Scales the rectangle's edges by rX and rY, truncating each to an int.
	 */
	public static void SetWindow(RectF rc) {
		rcDirty.set((int) (rc.left * rX), (int) (rc.top * rY),
				(int) (rc.right * rX), (int) (rc.bottom * rY));
	}

	public static void SetWindow(int left, int top, int width, int height) {
		rcDirty.set((int) (left * rX), (int) (top * rY), (int) ((left + width)
				* rX), (int) ((top + height) * rY));
	}

	/**
	 * The control that sees each input key first. A key reaches keyPressed only when there is no
	 * anchor or the anchor's onInput returns false.
	 */
	public static CtrlBase DraggingAnchor = null;

	public static void setDraggingAnchor(CtrlBase anchor) {
		DraggingAnchor = anchor;
	}

	public static boolean IsDragging(CtrlBase anchor) {
		return anchor == DraggingAnchor;
	}
	
	/**
	 * When non-empty, every touch down starts the throttled scan in quitOnProcess.
	 */
	public static List<String> blockingMacro = new ArrayList<String>();

	/**
	 * Filled on the UI thread and drained on the GL thread. Both sides lock on it, and notify
	 * wakes the renderer's timed wait.
	 */
	Vector<Integer> keyRing = new Vector<Integer>();
	PointF ptShow = new PointF();
	long tLongClicked = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int key, ptrID, tx, ty;
		final int mcount = event.getPointerCount();
		ptrID = 0;
		while (ptrID < mcount) {
			event.getPointerId(ptrID);

			// Converts screen pixels to logical units with rX and rY.
			tx = (int) (event.getX() * rX);
			ty = (int) (event.getY() * rY);
			ptShow.set(event.getX(), event.getY());
			// key: event type in the high bits, y shifted by 12, x in the low bits
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With tx=240 and ty=400, the coordinates pack to 400*4096+240 = 1638640, OR'd
				// with the down flag. This leaves 12 bits, 0 to 4095, for x.
				key = CtrlBase.KEY_DOWN | (ty << 12) | (tx);
				if (blockingMacro.size() > 0)
					quitOnProcess(blockingMacro);
				// A long press fires 500 ms after touch down unless an up arrives first. Moving
				// does not cancel it.
				tLongClicked = SystemClock.uptimeMillis() + 500;
				break;
			case MotionEvent.ACTION_UP:
				key = CtrlBase.KEY_UP | (ty << 12) | (tx);
				tLongClicked = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				key = CtrlBase.KEY_MOVE | (ty << 12) | (tx);
				break;
			default:
				key = 0;
			}

			synchronized (keyRing) {
				keyRing.add(key);
				keyRing.notify();
			}
			ptrID++;
		}
		// Calling performClick keeps accessibility click handling working for a view that
		// overrides onTouchEvent.
		performClick();
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Packs the last touch position the same way onTouchEvent does, using 0x1000 << 16 as the type
	 * bits. It routes the key through DraggingAnchor like a queued key.
	 */
	public boolean onLongClick() {
		int key = ((0x1000 << 16) | (int) (ptShow.y * rY) << 12)
				| (int) (ptShow.x * rX);
		if (DraggingAnchor == null || !DraggingAnchor.onInput(key))
			keyPressed(key);
		return true;
	}

	public void keyPressed(int key) {
	}

	public void keyRepeated(int key) {}
	public void keyReleased(int key) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyPressed(keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		keyRepeated(keyCode);
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyReleased(keyCode);
		return true;
	}

	public boolean onBackPressed() {
		return false;
	}

	class MSRenderer implements GLSurfaceView.Renderer {
		float _rAngle = 0f;
		int _width;
		int _height;

		/**
		 * Each frame runs in a fixed order: reset the canvas and dirty area, show a help message,
		 * call OnDraw, handle input, then draw the wait spinner. Input handled in a frame shows up
		 * in the next OnDraw.
		 */
		public void onDrawFrame(GL10 gl) {
			if (!bRunLock) {
				GLGraphics.setGL10(gl);
				fps++;

				mGameCanvas.reset();
				ResetWindow();
				ShowHelpMessage();
				OnDraw(mGameCanvas);
				tLastTime = SystemClock.uptimeMillis();
				// A due long press is handled instead of draining the queue; queued keys wait for
				// the next frame.
				if (tLongClicked != 0 && tLongClicked < tLastTime) {
					tLongClicked = 0;
					onLongClick();
				} else
					synchronized (keyRing) {
						try {
							// Waits up to 100 ms only when no key is queued, OnDraw emptied the
							// dirty area, and the spinner is idle. This throttles frames while
							// nothing changes.
							if (keyRing.isEmpty() && rcDirty.isEmpty() && !bDrawWaitCursor && fWaitProgress == fTobeProgress)
								keyRing.wait(100);
						} catch (InterruptedException e) {
						}
						int key;
						while (!keyRing.isEmpty()) {
							key = keyRing.remove(0);
							if (DraggingAnchor == null || !DraggingAnchor.onInput(key))
								keyPressed(key);
						}
					}

				mGameCanvas.reset();
				if (bDrawWaitCursor || fWaitProgress != fTobeProgress) {
					if (imgWait != null) {
						imgWait.forceSize(90f, 90f * rY / rX);
						_rAngle += fWaitProgress * 0.0618f;
						mGameCanvas.drawImageGLRotate(imgWait, ASW / 2, ASH / 2, imgWait.getWidth() / 2f, imgWait.getHeight() / 2f, _rAngle);
					}
					// Moves the progress toward its target each frame. The spin step,
					// fWaitProgress * 0.0618, shrinks to zero as the progress eases down to 0.
					fWaitProgress = MathExt.approach(fWaitProgress, fTobeProgress, 0.1f, 10);
				}
			}
		}

		/**
		 * Records the new size for GLGraphics before setMetrics, and sets a 25-degree perspective
		 * with the surface's aspect ratio.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			_width = width;
			GLGraphics.width = _width;
			_height = height;
			GLGraphics.height = height;
			gl.glViewport(0, 0, width, height);

			setMetrics(width, height);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			GLU.gluPerspective(gl, 25.0f, (float) width / height, 0.1f, 100.0f);
			gl.glShadeModel(GL10.GL_FLAT);
		}

		/**
		 * Sets the GL state that drawing relies on: a black clear colour, no depth test, and 2D
		 * textures on unit 0.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLGraphics.setGL10(gl);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glClearColor(0, 0, 0, 1);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_TEXTURE_2D);
		}

	}

}
