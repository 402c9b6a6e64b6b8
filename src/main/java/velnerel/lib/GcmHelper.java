/*
 * Gets a GCM registration id for the device and caches it in private shared preferences, tied to
 * the app's version code. getRegisterationID checks Play Services first, then reads the cache
 * through getRegistrationId. If nothing usable is cached, registerInBackground asks GCM for an id
 * on a worker thread and stores it together with the current version code. The id lives in the
 * static regid, which every instance shares. Callers can see regid still empty after a true
 * result, because registration finishes later.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicInteger;

public class GcmHelper {
	final static String TAG="GCM Demo";
	/**
	 * Set once by the constructor and passed to gcm.register in the background task.
	 */
	private String SENDER_ID=""; // Project Number
	
	private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    Context context;

	/**
	 * Empty means no id yet; filled from the cache by getRegisterationID or by the background task
	 * once registration succeeds.
	 */
	public static String regid="";
	
	public GcmHelper(Context ctx,String projectNumber) {
		context=ctx;
		SENDER_ID=projectNumber;
	}

    /**
     * Returns true whenever Play Services is available, before any background registration has
     * finished or even if it later fails. False means no registration was attempted.
     */
    public boolean getRegisterationID() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);
            if (regid.isEmpty())
            {
                registerInBackground();
            }
            return true;
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            return false;
        }    	
    }
    
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Reached only for user-recoverable errors; here context must be an Activity,
                // because the dialog needs one and the cast throws ClassCastException otherwise.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            return false;
        }
        return true;
    }
    
    
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        // The version code is saved beside the id so getRegistrationId can drop the id after an
        // app update.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; this runs on the AsyncTask worker thread, not the UI
        // thread.
        editor.commit();
    }
    
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A missing version reads as Integer.MIN_VALUE, which matches no real version code. For
        // example, an id stored under version 3 and read under version 4 returns "", which forces
        // a new registration.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Runs off the UI thread, and the result text is only logged on the UI thread. The id that GCM
     * gives is what gets stored.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                // If register throws, regid keeps its old value and nothing is stored. If a
	                // later step throws, regid is already set but not cached, and the error text
	                // replaces the success message.
	                regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToBackend();
                    storeRegistrationId(context, regid);
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG,msg);
            }
        }.execute(null, null, null);
    }
    

    /**
     * Reads versionCode for this app's own package. NameNotFoundException is rethrown unchecked,
     * so callers get a RuntimeException and no checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private SharedPreferences getGcmPreferences(Context context) {
        // Both the read path and the write path go through this, so they share the one private
        // file named "GCM".
        return context.getSharedPreferences("GCM",Context.MODE_PRIVATE);
    }
    
    private void sendRegistrationIdToBackend() {
    }
    
    
}
