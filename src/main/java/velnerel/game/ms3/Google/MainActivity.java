/*
 * Runs the game inside an Android activity and drives its ads, +1 button and sharing. onCreate
 * reads a friend id from the launch link or from storage, fills the market keys, then calls the
 * base onCreate, installs the MS3 game view under GameView.bRunLock and starts the Mobile Ads SDK.
 * The game may call ShowBanner, prepareNextInterstitial, showFullScreenAds, ShowPlusButton and
 * initVideoAds from any thread, because each posts its view work to the UI thread. The first three
 * of these hide or skip ads when MS3.bBlockAds is set. Pause, resume and destroy are passed on to
 * the shared video interstitial object once it exists.
 */
package velnerel.game.ms3.Google;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.plus.PlusOneButton;

import velnerel.lib.ArmActivity;
import velnerel.lib.CtrlBase;
import velnerel.lib.GameView;
import velnerel.lib.GcmHelper;
import velnerel.lib.MSNetwork;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.VideoInterstitials;
import velnerel.lib.defkey;

public class MainActivity extends ArmActivity {

	/**
	 * Friend id for this launch, taken in onCreate from the link's uuid or referrer query
	 * parameter, or else from the id that Misc has stored.
	 */
	static String strFriendUUID = "";
	private GcmHelper gcm;
	/**
	 * Created only by initVideoAds and null until then, which is why every lifecycle hook checks
	 * it before use.
	 */
	public static VideoInterstitials myVI;
	
	public AdView mAdView;
	
	/**
	 * Last banner visibility the game asked for, written on the UI thread by ShowBanner.
	 */
	public static boolean mAdViewShow = false;

	/**
	 * True while an interstitial load is in flight; either load callback clears it.
	 */
	boolean bLoadingAdmob = false;
	/**
	 * Holds a loaded interstitial only until it is shown, dismissed or fails to show; null lets
	 * prepareNextInterstitial start a new load.
	 */
	private InterstitialAd interstitialAdmob;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();

        Uri data = intent.getData();
        String action = intent.getAction();

        // A uuid can only come from a VIEW intent that carries a data Uri; a plain launcher start
        // has no data.
        if (action != null && Intent.ACTION_VIEW.equals(action) && data != null) {
            strFriendUUID = data.getQueryParameter("uuid");
        }

        // A referrer parameter is saved with Misc.SetMyFriend and becomes the friend id; without
        // one, the stored friend id is loaded instead, unless a uuid was read above.
        if(data != null && data.getQueryParameter("referrer") != null) {
            Misc.SetMyFriend(this,  strFriendUUID = data.getQueryParameter("referrer"));
        } else if(data == null || data.getQueryParameter("uuid") == null) {
            strFriendUUID = Misc.GetMyFriend(this);
        }
		
		// set keys for all targets
		if(def.nClientVersion == 0) {
    		strExpiredAt = def.strExpiredAt;
		}

		// Sets the inherited AID, CID and PID for the configured market so they are in place when
		// super.onCreate runs; markets not listed leave them unchanged.
		switch(defkey.TargetMarket)
		{
		case 1 :
			AID = "YOUR_OLLEH_APP_ID";
			CID = "YOUR_OLLEH_APP_ID";
			PID = "YOUR_OLLEH_PID";
			break;
		case 2 :
			AID = "YOUR_NHN_AID";
			CID = "YOUR_NHN_CID";
			PID = "YOUR_NHN_PID";
			break;
		case 3 :
			AID = "YOUR_NCSDK_APP_ID";
			CID = "YOUR_NCSDK_CID";
			PID = "YOUR_NCSDK_APP_ID";
			break;
		case 4 :
			PID = "velnerel.game.ms3.Google";
			CID = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
			break;
		case 5 :
		case 6 :
			PID = "YOUR_IGAWORKS_PID";
			break;
		case 7 :
			PID = "YOUR_HUAWEI_APP_ID";
			break;
		case 9 :
			PID = "velnerel.game.ms3.Naver";
			break;
		default :
			break;
		}
		
		super.onCreate(savedInstanceState);

		// bRunLock stays true while the game view is built and push registration is requested, and
		// is released only afterwards.
		GameView.bRunLock = true;
		mGameView = new MS3(this, handler);
		CtrlBase.mGameView = mGameView;
		setContentView(mGameView);
		
        gcm = new GcmHelper(this, "YOUR_GCM_SENDER_ID");
		gcm.getRegisterationID();
		GameView.bRunLock = false;

	    MobileAds.initialize(this);
	}
	
	/**
	 * Scales the banner's pixel height by GameView.rY, so a 50 px banner with rY 1.5 gives 75, and
	 * returns 0 when there is no banner or it is hidden. The cast assumes theActivity is a
	 * MainActivity.
	 */
	public static float getBannerHeight()
	{
		AdView av = ((MainActivity)theActivity).mAdView;
    	if(av !=  null && av.getVisibility() == View.VISIBLE) {
    		return ((MainActivity)theActivity).mAdView.getHeight() * GameView.rY;
    	}
		return 0;
	}
	
	/**
	 * While true, ShowBanner ignores show requests; within this class it is only ever cleared.
	 */
	public static boolean bAbout2Visible = false;

	// cb 는 request 요청한 객체에 콜 되는것이 아니라, 마지막 request 에 콜 된다.
	protected SimpleCallBack adShowCallback = null;
	
	/**
	 * When ads are blocked, a visible banner is destroyed and both flags are cleared whatever
	 * bShow is. Otherwise the first show builds a top smart banner, starts its load and lays it
	 * over the game view, and later calls only toggle visibility, resuming on show and pausing on
	 * hide.
	 */
	public void ShowBanner(final boolean bShow, final SimpleCallBack cb)
	{
	    if(MS3.bBlockAds) {
		    runOnUiThread(new Runnable() {
		        public void run() {
					if(mAdView != null && mAdView.getVisibility() == View.VISIBLE) {
						mAdView.setVisibility(View.GONE);
						mAdView.destroy();
						mAdView = null;
					}
					mAdViewShow = false;
					bAbout2Visible = false;
		        }
		    });
	    } else {
			// The check runs on the caller's thread before anything is posted, so the request is
			// dropped whole.
			if(bShow && bAbout2Visible)
				return;
		    runOnUiThread(new Runnable() {
		        public void run() {
		        	mAdViewShow = bShow;
		            if (bShow) {
		            	if(mAdView == null) {
		            		mAdView = new AdView(MainActivity.this);
		            		mAdView.setBackgroundColor(Color.TRANSPARENT);
		            		mAdView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
		            		mAdView.setAdSize(AdSize.SMART_BANNER);
		            		mAdView.setAdListener(new AdListener() {
		            			@Override
		            			public void onAdLoaded() {
		            				// Only onAdLoaded is overridden, so a failed load never
		            				// reaches the callback.
		            				if(adShowCallback != null) {
		            					adShowCallback.onResult(true);
		            					
		            				}
		            				super.onAdLoaded();
		            			}
		            		});
		            		mAdView.loadAd(new AdRequest.Builder().build());

		                	FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
		                            FrameLayout.LayoutParams.MATCH_PARENT,
		                            FrameLayout.LayoutParams.WRAP_CONTENT);
		                    // Full width at the top; this is the height that getBannerHeight
		                    // reports.
		                    adParams.gravity = Gravity.TOP;

		                    addContentView(mAdView, adParams);
		            	}
		            	// Replaced on every show, even when the AdView already exists, so the next
		            	// load result goes to this cb.
		            	adShowCallback = cb;
		            	mAdView.setVisibility(View.VISIBLE);
		            	mAdView.resume();
		            } else {
		            	if(mAdView != null) {
		            		mAdView.setVisibility(View.GONE);
		            		mAdView.pause();
		            	}
		            }
		        }
		    });
	    }
	}
	
	/**
	 * Does nothing unless an interstitial has already finished loading, so prepareNextInterstitial
	 * must have run and completed first.
	 */
	public void showFullScreenAds(){

	    if(!MS3.bBlockAds) {
		    runOnUiThread(new Runnable() {
		        public void run() {
					if(interstitialAdmob != null) {
						interstitialAdmob.show(MainActivity.this);
					}
		        }
		    });
	    }
	}
	
	public void prepareNextInterstitial()
	{
		if(MS3.bBlockAds)
			return;
		
		runOnUiThread(new Runnable() {
			public void run() {
				// A new load starts only while no ad is held, so repeated calls before a show do
				// not stack loads.
				if(interstitialAdmob == null) {
					
					bLoadingAdmob = true;

					InterstitialAd.load(MainActivity.this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID",
							new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
								@Override
								public void onAdLoaded(InterstitialAd interstitialAd) {
									bLoadingAdmob = false;
									interstitialAdmob = interstitialAd;
									interstitialAdmob.setFullScreenContentCallback(new FullScreenContentCallback() {
										@Override
										public void onAdDismissedFullScreenContent() {
											// The held ad is dropped on dismiss, on show and on a
											// failed show, so each load is shown at most once and
											// the next prepare loads a fresh ad.
											interstitialAdmob = null;
											super.onAdDismissedFullScreenContent();
										}

										@Override
										public void onAdShowedFullScreenContent() {
											interstitialAdmob = null;
											super.onAdShowedFullScreenContent();
										}

										@Override
										public void onAdFailedToShowFullScreenContent(AdError adError) {
											interstitialAdmob = null;
											super.onAdFailedToShowFullScreenContent(adError);
										}
									});
									super.onAdLoaded(interstitialAd);
								}

								@Override
								public void onAdFailedToLoad(LoadAdError loadAdError) {
									// interstitialAdmob stays null here, so the next
									// prepareNextInterstitial tries the load again.
									bLoadingAdmob = false;
									super.onAdFailedToLoad(loadAdError);
								}
							});
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(myVI != null) {
			myVI.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(myVI != null) {
			myVI.onResume();
		}
		// The button exists only after ShowPlusButton(true) has built it; it is initialized again
		// on each resume.
		if (mPlusButton != null) {
			mPlusButton.initialize("http://market.android.com/details?id=velnerel.game.ms3.Google", 0);
		}
	}
	
	@Override
	protected void onDestroy(){
		if(myVI != null) {
			myVI.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Shares a link that carries this player's MSNetwork.UUID.
	 */
	public void Share()
	{
		Share (MSNetwork.UUID(this));
	}

	public void Share(String uuid)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		// The uuid goes in a referrer parameter, the same query parameter that onCreate reads and
		// stores as the friend id.
		String msg = "https://play.google.com/store/apps/details?id=velnerel.game.ms3.Google&referrer=" + uuid;
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.Share)));
	}

	private PlusOneButton mPlusButton;

	/**
	 * Builds the button at bottom centre on the first show. An exception while building it is
	 * logged and ends that request without showing the button. Hiding only sets it to GONE and
	 * keeps it for reuse.
	 */
	public	void ShowPlusButton(final boolean bShow)
	{
	    runOnUiThread(new Runnable() {
	        public void run() {
	            if (bShow) {
	            	if(mPlusButton == null) {
	            		
	            		try {
	            			mPlusButton = new  PlusOneButton(MainActivity.this);
			        		mPlusButton.setAnnotation(2);
			        		mPlusButton.setSize(3);
		
			                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
			                		FrameLayout.LayoutParams.WRAP_CONTENT,
			                		FrameLayout.LayoutParams.WRAP_CONTENT);
			                adParams.setMargins(5, 5, 5, 5);
			                adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
			            	mPlusButton.initialize("http://market.android.com/details?id=velnerel.game.ms3.Google", 0);
			
			                addContentView(mPlusButton, adParams);
	            		} catch(Exception e) {
	            			Log.e("MS3","plus button failed");
	            			return;
	            		}
	            	}
	            	mPlusButton.setVisibility(View.VISIBLE);
	            } else {
	            	if(mPlusButton != null) {
	            		mPlusButton.setVisibility(View.GONE);
	            	}
	            }
	        }
	    });
	}
	
	/**
	 * Builds the video interstitial helper on the UI thread and registers both reward sources. Any
	 * exception during setup is swallowed, so myVI may stay null and the lifecycle hooks then skip
	 * it.
	 */
	public void initVideoAds() {
        runOnUiThread(new Runnable() {
            public void run() {
        		try {
        			myVI = new VideoInterstitials(MainActivity.this) {
    					@Override
    					public void onCompleted(boolean isCompleted){
    						// Only a true result opens BattleNet's reward page, posted back to the
    						// UI thread. An exception from that page is swallowed.
    						if(isCompleted) {
    					        MainActivity.this.runOnUiThread(new Runnable() {
    					            public void run() {
    					        		try {
    					    	    			BattleNet.linkRewardPage();
    					        		} catch(Exception e){
    					        			
    					        		}
    					            }
    					        });
    						}
    					}
    				};

    				myVI.initUnityAds("YOUR_UNITY_GAME_ID", "rewardedVideoZone");
    				myVI.initAdmobReward("YOUR_ADMOB_REWARDED_UNIT_ID");
        		} catch(Exception e) {
        			
        		}
            }
        });
		
	}

}
