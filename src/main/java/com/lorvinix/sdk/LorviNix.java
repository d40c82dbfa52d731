package com.lorvinix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class LorviNix {

    /**
     * The following stuff is used to register the device to lorvinix.com
     **/
    static GoogleCloudMessaging gcm;
    // id of google project
    private static String _gcmSenderId;
    // LorviNix's application key
    private static String _pwAppKey;
    // Registration ID
    private static String _pwRegid;
    private static String _pwActivityName;
    private static String _pwUser;
    private static String _pwStatus;
    private static String _pwType;
    // used to handle multi notification
    private static Integer _pwHandleNotification = 1;

    private static Class mainClass;

    private static Context pwContext;

    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String TAG = "_LorviNix_";
    private static final String PWVERSION = "102";

    private static final String PWURL = "https://lorvinix.com/token/";
    static Activity pwActivityApp;

    // Request code for the Google Play Services error dialog
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";
    // mTags used to send informations to lorvinix for segmentation
    private static String[] _mTags;

    private static int _mtype = 0;

    /**
     * Only static members are used; the instance exists only to block construction.
     */
    private LorviNix() {

    }

    /**
     * Initialization Lorvinix Library with given api key
     *
     * @param mActivity      = Current activity
     * @param mGCMAppNumber  = Google Cloud Messaging sender id
     * @param mLorviNixKey = Lorvinix application key
     * @param mTags          = tag used in segmentation
     * @param mType          = session type sent to LorviNix
     */
    public static synchronized void launchLorviNix(Activity mActivity,
                                                     String mGCMAppNumber, String mLorviNixKey, String[] mTags,
                                                     String mType) {

        // Copy the objects by reference

        Log.i(TAG, "Copying objects: " + mType + " " + mActivity.getClass()
                + "  " + mActivity);

        // Everything is stored in statics, so a later launch replaces the activity, keys and tags
        // for the whole process.
        copy(mActivity, mGCMAppNumber, mLorviNixKey, mTags, mType);

        //Check if should show alert coming from notification
        Log.i(TAG, "Checking pending notifications");
        // _msg is set through setMsg before launch, for example when the app is opened from a
        // notification, and is shown only once.
        if (_msg != null) {
            Log.i(TAG, "Found pending notifications");
            showUnreadNotif();
        } else {
            Log.i(TAG, "No pending notifications");
        }

    }

    /*
     * Clears the notifications and shows the pending message as an alert
     */
    private static void showUnreadNotif() {
        final NotificationManager mNotificationManager = (NotificationManager) pwActivityApp
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // This cancels every notification this app has posted, not only LorviNix ones.
        mNotificationManager.cancelAll();

        pwActivityApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Showing the previously created alert");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        pwActivityApp);

                // set title
                alertDialogBuilder.setTitle(_title);

                // set dialog message
                alertDialogBuilder
                        .setMessage(_msg)
                        .setCancelable(false)
                        .setPositiveButton(_btn,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Pressing the button re-posts the registration with type
                                        // "read" and no tags.
                                        handleSession(null, "read");
                                    }
                                });

                // create alert dialog
                pwDialog = alertDialogBuilder.create();

                // show it
                pwDialog.show();
            }
        });

        // reset the message: very important, otherwise it will show the same
        // alert at every app start
        _msg = null;
    }

    public static void setTitle(String _mString) {
        _title = _mString;
    }

    public static void setBtn(String _mString) {
        _btn = _mString;
    }

    public static void setMsg(String _mString) {
        _msg = _mString;
    }

    // Prevents the cloning of the object
    public Object clone() throws CloneNotSupportedException {
        // This blocks copying even if a subclass or later change adds Cloneable.
        throw new CloneNotSupportedException();
    }

    /**
     * The type and tags given here replace the ones from launchLorviNix for every later post,
     * until the next launch or call. Null tags send no v parameters.
     */
    public static void handleSession(String[] _adtags, String _type) {

        Log.i(TAG, "Handling session: " + _type);
        // update: register the same device passing when it is read
        _pwType = _type;
        _mTags = _adtags;

        sendRegistrationIdToBackend();
    }

    public static String get_pwType() {
        Log.i(TAG, "Getting status: " + _pwType);
        return _pwType;
    }

    /**
     * Getters & Setters
     **/
    // Return the status code
    public static String getPWStatus() {
        Log.i(TAG, "Getting status: " + _pwStatus);
        return _pwStatus;
    }

    // Return the selected application key
    public static String getPWAppKey() {
        Log.i(TAG, "Getting key");
        return _pwAppKey;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(pwContext);
        // Recoverable errors show a dialog on the stored activity but still return false, so
        // registration is skipped for this launch.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil
                        .getErrorDialog(resultCode, pwActivityApp,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported");
            }
            // Any result other than SUCCESS stops GCM registration.
            return false;
        }

        Log.i(TAG, "Play services are available");

        return true;

    }

    // Return the main class
    static Class getMainClass() {
        Log.i(TAG, "Getting main class: " + mainClass);
        return mainClass;
    }

    // Return the main activity
    static Activity getMainActivity() {
        Log.i(TAG, "Checking main activity: " + pwActivityApp);
        return pwActivityApp;
    }

    static Integer getPWHandleNotification() {
        return _pwHandleNotification;
    }

    public static void setPWHandleNotification(Integer _handle) {
        _pwHandleNotification = _handle;
    }

    static Context getMainCtx() {
        Log.i(TAG, "Getting context");
        return pwContext;
    }

    // Copy the objects by reference
    private static void copy(Activity mActivity, String mGCMAppNumber,
                             String mLorviNixKey, String mTags[], String mType) {

        pwActivityApp = mActivity;
        // The application context is kept for Play Services and GCM calls. The activity itself is
        // also kept, for dialogs and preferences.
        pwContext = mActivity.getApplicationContext();
        mainClass = mActivity.getClass();
        _pwStatus = "_LorviNix_: Constructor called";
        _pwType = mType;
        _pwUser = UserEmailFetcher.getEmail(pwContext);
        _gcmSenderId = mGCMAppNumber;
        _pwAppKey = mLorviNixKey;
        // Each launch resets multi-notification handling to 1, undoing any earlier
        // setPWHandleNotification call.
        _pwHandleNotification = 1;
        _mTags = mTags;
        // Do some initial task
        Log.i(TAG, "Copying done, now do some initial task... with type: "
                + mType);
        doSomeInitialTasks();

    }

    // Do some initial task:
    // Check for internet connection,
    // try to register device on googleapis, and
    // finally contact lorvinix to communicate Regid
    private static void doSomeInitialTasks() {
        //Check connection
        ConnectionDetector conDetect = new ConnectionDetector(pwContext);
        // Without a connection, nothing is registered or sent; _pwStatus keeps the constructor
        // message.
        if (conDetect.isConnectingToInternet()) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(pwContext);
            // Check device for Play Services APK.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(pwContext);
                _pwRegid = getRegistrationId(pwContext);

                // An empty ID means there is no stored ID or the app version changed; only then is
                // a new GCM registration done. Otherwise the stored ID is reported again.
                if (_pwRegid.isEmpty()) {
                    registerInBackground();
                } else {
                    sendRegistrationIdToBackend();
                }
            } else {
                _pwStatus = TAG + ": No valid Google Play Services APK found";
                Log.i(TAG, "No valid Google Play Services APK found");
            }
            WakeLocker.release();
        } else {
            Log.i(TAG, "No internet connection");
        }

    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A version mismatch returns "" without clearing the stored ID. storeRegistrationId
        // overwrites it after the next successful registration.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.

        Log.i(TAG, "Getting GCM preferences");
        // The preference file is named by _pwActivityName and opened through the stored activity,
        // not through the context argument.
        return pwActivityApp.getSharedPreferences(_pwActivityName,
                Context.MODE_PRIVATE);

    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {

        Log.i(TAG, "Getting app version");
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                Log.i(TAG, "Register in background");
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(pwContext);
                    }
                    // The ID is posted before it is persisted. If register throws IOException,
                    // nothing is stored, so the next launch tries again.
                    _pwRegid = gcm.register(_gcmSenderId);
                    msg = "Device registered, registration ID: " + _pwRegid;
                    // Send the registration ID to LorviNix
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(pwContext);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.i(TAG, "Getting registration ID was unsuccessful: " + msg);
                }
                return msg;
            }

        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    private static void storeRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version: " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, _pwRegid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because this runs on the AsyncTask
        // background thread.
        editor.commit();
    }

    /**
     * Sends the registration ID to LorviNix asynchronously.
     */
    private static void sendRegistrationIdToBackend() {
        // Each call starts its own task, so repeated calls may post concurrently and read whatever
        // statics are current when they run.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                Log.i(TAG, "Contact LorviNix async...");
                _pwStatus = sendDataToLorviNix();
                return _pwStatus;
            }

        }.execute(null, null, null);

    }

    /**
     * Sending regId to LorviNix
     *
     * @return the LorviNix return code
     */
    private static String sendDataToLorviNix() {
        String res = "LorviNix initialization error: 22. No valid registration ID";

        // A null ID or one shorter than 16 characters is never posted; the caller gets error 22
        // instead.
        if (_pwRegid != null && _pwRegid.length() >= 16) {

            // Sending POST request with regid, app key, type.
            String _url = PWURL + _pwAppKey + "/" + _pwRegid + "/" + _pwType;
            try {

                res = sendPost(_url);
                Log.i(TAG, "Regid: " + _pwRegid);

            } catch (Exception e) {
                res = "LorviNix initialization error: 21";
                Log.i(TAG, e.getMessage() + ":" + res);
            }
        } else {
            Log.i(TAG, "No valid registration ID");
        }
        return res;
    }

    /**
     * Posts the token, version, user and tags to the given URL.
     */
    private static String sendPost(String url) throws Exception {

        // http.keepAlive is a JVM-wide system property, so this turns off connection reuse for
        // every URL connection in the process, not just this one.
        Log.i(TAG, "Preparing with TLS connection");
        URL obj = new URL(url);
        // Create connection
        System.setProperty("http.keepAlive", "false");
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        //add request header
        // The POST data will be written using an
        // OutputStreamWriter since this will take care of the encoding and
        // everything.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);

        // The timeout parameter specifies exactly how long you are willing to
        // wait for the URL connection to establish.
        con.setConnectTimeout(10000);
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        con.setInstanceFollowRedirects(true);
        // This static setter changes redirect handling for every HttpURLConnection created
        // afterwards in the process, not just this connection.
        HttpsURLConnection.setFollowRedirects(true);
        con.connect();
        // Here we finally want to generate our url, by concatenating our api
        // and tags (params)
        String params = "tk=LORVINIX_API_TOKEN"
                + "&ver=" + PWVERSION + "&e=" + URLEncoder.encode(String.valueOf(_pwUser), "UTF-8");

        // if sender set tags, let's add for segmentation
        if (_mTags != null) {

            int _ti = 0;

            // Tags are numbered by position and have all whitespace removed, so {"sport fan",
            // "news"} adds "&v0=sportfan&v1=news". A null element throws, and sendDataToLorviNix
            // turns that into error 21.
            for (String sTemp : _mTags) {
                params += "&v" + _ti + "="
                        + URLEncoder.encode(sTemp.replaceAll("\\s", ""), "UTF-8");
                _ti++;
            }
        }
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        wr.write(params);
        wr.flush();
        wr.close();

        // This waits for the response. Any HTTP status, including 4xx and 5xx, still yields the
        // "successful" string with that code appended.
        int responseCode = con.getResponseCode();
        con.disconnect();
        System.out.println("\nSending 'POST' request to URL: " + url);

        Log.i(TAG, "Response Code : " + responseCode);
        Log.i(TAG, "Message sent through API");

        return "LorviNix registration succesful: " + responseCode;

    }

    // Alert box when in-app

    static String _msg = null;
    static String _title = null;
    static String _btn = null;
    static AlertDialog pwDialog;
}
