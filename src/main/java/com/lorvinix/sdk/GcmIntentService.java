/*
 * Handles each push intent on the IntentService worker thread by copying the known extras into
 * static fields, then builds and posts a notification and may show an alert dialog on the main
 * activity. The value of "typ" chooses the notification style, and images named by "mb" and "mbb"
 * are downloaded as the notification is built. The static fields are shared by successive messages
 * and are reset to their defaults only after a dialog is shown, so a value can carry over into the
 * next message. The wake lock from the broadcast receiver is released at the end of every
 * onHandleIntent call.
 */
package com.lorvinix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Every notify call uses this id, so a newly posted notification replaces the previous one
	 * instead of adding a second.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private static final String TAG = "_LorviNix_";
	/**
	 * Holds the last dialog shown so that the next message can dismiss it before another is shown.
	 */
	private static AlertDialog pwDialog;
	/**
	 * Selects the notification layout in sendNotification: 0 is big text, 1 is big picture, 2 is
	 * inbox, 3 builds nothing, and any other value falls back to big text.
	 */
	private static int mtype=0;
	private static String mbitmap=null;
	private static String mbbitmap=null;
	private static String summary=null;
	private static String track=null;
	private static String artist=null;
	private static String str1=null;
	private static String str2=null;
	private static String str3=null;
	private static String str4=null;
	private static String str5=null;
	private static String inboxtitle=null;
	
	/**
	 * These defaults are restored by the dialog runnable after each dialog is shown. Until then a
	 * later message without "mt" or "t" keeps the previous title and button.
	 */
	private static String msg = null;
	private static String title = "Message";
	private static String btn = "OK";
	private static String sound = null;
	private static int vibrate = 0;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		Log.i (TAG, "Handle intent is in progress");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips all handling and goes straight to releasing the wake
		// lock.
		if (!extras.isEmpty()) {
			// has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type in future. For example,
			 * might be able to get "notifications" or "messages" etc.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Send errors and deleted-message notices are only logged and post nothing.
				Log.i ("PW", "Something went wrong with handling the message");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i ("PW", "Message deleted.");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i ("PW", "Message arrived.");
				// Each known key overwrites its static field, and unknown keys are only logged.
				// 'vib' and 'typ' are parsed as integers, from String or Integer extras.
				for (String key : extras.keySet()) {
					Object messageObj = extras.get(key);
					Log.d("PW", String.format("%s %s (%s)", key, messageObj.toString(), messageObj.getClass().getName()));
					if (key.equals("alert")){
						Log.i (TAG, "Found Alert");
						msg = messageObj.toString();
					}
					if (key.equals("mt")){
						Log.i (TAG, "Found MT");
						title = messageObj.toString();
					}
					if (key.equals("t")){
						Log.i (TAG, "Found T");
						btn = messageObj.toString();
					}
					if (key.equals("s")){
						Log.i (TAG, "Found S");
						sound = messageObj.toString();
					}
					if (key.equals("tr")){
						Log.i (TAG, "Found Track");
						track = messageObj.toString();
					}
					if (key.equals("ar")){
						Log.i (TAG, "Found Artist");
						artist = messageObj.toString();
					}
					if (key.equals("mb")){
						Log.i (TAG, "Found mBitmap");
						mbitmap = messageObj.toString();
					}
					if (key.equals("mbb")){
						Log.i (TAG, "Found mbBitmap");
						mbbitmap = messageObj.toString();
					}					
					// The value is read through its string form, so the String "1" and the Integer
					// 1 both give 1.
					if (key.equals("vib")){
						Log.i (TAG, "Found Vib");
						vibrate = Integer.parseInt(messageObj.toString());
					}
					if (key.equals("typ")){
						Log.i (TAG, "Found Typ");
						mtype = Integer.parseInt(messageObj.toString());
					}
					if (key.equals("sr1")){
						Log.i (TAG, "Found Str1");
						str1 = messageObj.toString();
					}
					if (key.equals("sr2")){
						Log.i (TAG, "Found Str2");
						str2 = messageObj.toString();
					}
					if (key.equals("sr3")){
						Log.i (TAG, "Found Str3");
						str3 = messageObj.toString();
					}
					if (key.equals("sr4")){
						Log.i (TAG, "Found Str4");
						str4 = messageObj.toString();
					}
					if (key.equals("sr5")){
						Log.i (TAG, "Found Str5");
						str5 = messageObj.toString();
					}

				}
				// A notification is attempted only when an "alert" text is known. Any exception
				// from building or posting is logged here, so the wake lock below is still
				// released.
				if (msg != null) {
					try {
						Log.i (TAG, "Trying to send notification");
						sendNotification();
					} catch (Exception e) {
						Log.i ("PW", "Something went wrong with handling the message", e);
					}
				}
			}
		}
		/*
		 * Release the wake lock provided by the WakefulBroadcastReceiver.
		 */
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	/**
	 * Fetches src over HTTP on the calling thread and decodes the body as a bitmap. Here that is
	 * the service worker thread, which blocks until the download ends. An IOException yields null,
	 * and so does a body that BitmapFactory cannot decode.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url
	            .openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	    } catch (IOException e) {
	        return null;
	    }
	}
	/**
	 * Builds the notification from the static fields, posts it if LorviNix's type allows, and then
	 * decides whether a dialog is shown. It must run after the extras loop has filled the fields.
	 */
	private void sendNotification() throws Exception {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i("PW", "Notification received.");
		Intent intent;

		// Tapping the notification opens the main class registered with LorviNix, or the app's
		// launch activity when none is registered.
		if (LorviNix.getMainClass() != null) /*
												 * if set specific main
												 * activity, create intent for
												 * it
												 */
		{
			intent = new Intent(this, LorviNix.getMainClass());
		} else /* if not, get activity from app package name programmaticaly */
		{
			// get package name of the app
			String PACKAGE_NAME = getApplicationContext().getPackageName();
			PackageManager manager = this.getPackageManager();
			// Creating an intent
			intent = manager.getLaunchIntentForPackage(PACKAGE_NAME);

		}
		// The current text, title and button label are handed to LorviNix before anything is
		// posted.
		LorviNix.setMsg(msg);
		LorviNix.setTitle(title);
		LorviNix.setBtn(btn);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every notification
		// and replaces its extras each time.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.i("PW", "Processing notification data.");
		// Getting app icon
		int icon = 0;
		String packageName;
		try{
			packageName = this.getApplicationContext().getPackageName();
			PackageManager packageManager = this.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		        
		        icon = applicationInfo.icon;
		}catch(Exception e){Log.i("PW", "Application icon is unreachable");};
					
		NotificationCompat.Builder mBuilder = null;
		boolean pwremote = false;
		Notification.Builder mBuilder2 = null;

	    // Only cases 0, 1 and 2 and the default set mBuilder. Case 3 leaves it null, so the
	    // posting block below does nothing for that type.
	    switch( mtype ) {
        // For the simple case, we create the notification directly:
        case 0: 
        	mBuilder =
    		    new NotificationCompat.Builder(this)
    		    .setContentTitle(title)
    		    .setSmallIcon(icon)
    		    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
    		    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
    		    .setContentText(msg);	
        	break;
        	
        case 1: 
        	  if (mbitmap==null) {
        		  Log.i("PW", "The 'mb' bitmap variable was not set.");
              }
              // A missing or unreachable image gives a null bitmap, and the notification is still
              // built with it.
              Bitmap b=getBitmapFromURL(mbitmap);
              if (b==null) {
            	  Log.i("PW", "Unable to get the bitmap from the given url: "+mbitmap);
              }
              if (mbbitmap==null) {
        		  Log.i("PW", "The 'mbb' bitmap variable was not set.");
              }
              Bitmap bb=getBitmapFromURL(mbbitmap);
              if (bb==null) {
            	  Log.i("PW", "Unable to get the bitmap from the given url: "+mbbitmap);
              }
              mBuilder =
                      new NotificationCompat.Builder(this)
                      .setContentTitle(title)
                      .setContentText(msg)
                      .setSmallIcon(icon)
                      .setLargeIcon(bb)
                      .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(b))
                      .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
              
        	break;
        	
        case 2: 
        	// Create an inbox style for our notification
         	NotificationCompat.InboxStyle istyle = new NotificationCompat.InboxStyle();
        	if (istyle!=null){    		
        		if (str1!=null){
        			istyle.addLine(str1);
        		}
        		if (str2!=null){
        			istyle.addLine(str2);
        		}
        		if (str3!=null){
        			istyle.addLine(str3);
        		}
        		if (str4!=null){
        			istyle.addLine(str4);
        		}
        		if (str5!=null){
        			istyle.addLine(str5);
        		}
        		if (inboxtitle != null) istyle.setBigContentTitle(inboxtitle);
        		
        		if (summary != null) istyle.setSummaryText(summary);
        		
	        	if (mbitmap==null) {
	        		  Log.i("PW", "The 'mb' bitmap variable was not set.");
	              }
	              // The variable b is declared under case 1, but a switch has a single scope, so
	              // this case assigns it before use.
	              b=getBitmapFromURL(mbitmap);
	              if (b==null) {
	            	  Log.i("PW", "Unable to get the bitmap from the given url: "+mbitmap);
	              }
	              
	              // The inbox lines come from "sr1" to "sr5" in that order, and null lines are
	              // left out. With only sr1 and sr3 set, the inbox shows two lines.
	              mBuilder =
	                      new NotificationCompat.Builder(this)
	                      .setContentTitle(title)
	                      .setContentText(msg)
	                      .setSmallIcon(icon)
	                      .setLargeIcon(b)
	                      .setStyle(istyle);
        	}else return; 
        		
      	break;
        case 3: /* remote content lorvinix*/
        	if (track == null) {
      		  Log.i("PW", "Warning: Track was not set for this notification");
            }
        	if (artist == null) {
        		  Log.i("PW", "Warning: Artist was not set for this notification");
              }
              if (mbitmap==null) {
        		  Log.i("PW", "The 'mb' bitmap variable was not set.");
              }
              // This case downloads the "mb" image and logs warnings, but it sets no builder from
              // the result.
              b=getBitmapFromURL(mbitmap);
              if (b==null) {
            	  Log.i("PW", "Unable to get the bitmap from the given url: "+mbitmap);
              }

        	break;
        default:
        	mBuilder =
    		    new NotificationCompat.Builder(this)
    		    .setContentTitle(title)
    		    .setSmallIcon(icon)
    		    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
    		    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
    		    .setContentText(msg);	
        	break;
	    }      
	
		Log.i(TAG, "Message built");
	    if( pwremote == false){
        if( mBuilder != null) {    
	   	    // The mere presence of an "s" extra adds the default sound, whatever its value. The
	   	    // flags set here replace the vibrate and lights defaults set earlier with the same two
	   	    // plus sound.
	   	    if (sound != null) {
	   	    	Log.i(TAG, "Setting up LVS");
	   	    	mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
	   	    }
	   	    		    	
	   	    // Set the intent that will fire when the user taps the notification
	   	    mBuilder.setContentIntent(contentIntent);
	   	    // Posting depends on the session state kept by LorviNix.get_pwType(). In other states
	   	    // the notification is built but not posted.
	   	    Log.i(TAG, "Last status: "+LorviNix.get_pwType());
	   	    if (LorviNix.get_pwType() == null || LorviNix.get_pwType() == "end")  mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	   	    
	   	}
					
	   }    
		if( pwremote){    		
            if( mBuilder2 != null) {
           	    if (sound != null) {
           	    	Log.i(TAG, "Setting up LVS");
           	    	mBuilder2.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
           	    }
           	    		    				
           	    // Set the intent that will fire when the user taps the notification
           	    mBuilder2.setContentIntent(contentIntent);
           	    Log.i(TAG, "Last status: "+LorviNix.get_pwType());
           	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
           	    	Log.i ("PW","The minimum SDK version is 21 for MediaStyle notifications");
           	    	return;
           	    }
           	    if (LorviNix.get_pwType() == null || LorviNix.get_pwType() == "end")  mNotificationManager.notify(NOTIFICATION_ID, mBuilder2.build());
           	    
            }

   	    }
		

			
		// A dialog still on screen from an earlier message is closed and its session is marked
		// read before the new message is handled.
		if(pwDialog != null){
				if (pwDialog.isShowing()){
					Log.i(TAG, "Message was showing before");
					pwDialog.dismiss();
					pwDialog = null;
					LorviNix.handleSession(null, "read");
				}		
			}
		final Activity mainActivity = LorviNix.getMainActivity();
		// When LorviNix reports 0 here, the message is marked read with no dialog. The static
		// fields are then not reset.
		if (LorviNix.getPWHandleNotification()==0){
			Log.i(TAG, "Found undhandled notification, let's handle it");
			LorviNix.handleSession(null, "read");
		}else
		if (mainActivity != null && !mainActivity.isFinishing()){
			if(pwDialog != null){
				if (pwDialog.isShowing()){
					return;
				}
			}
				
			// The dialog has to be created and shown on the activity's UI thread, since this
			// method runs on the service worker thread. The runnable reads the static fields when
			// it runs, not when it is posted.
			mainActivity.runOnUiThread(new Runnable()
			{		
			     public void run() 
			     { 
			    		Log.i(TAG, "Showing the newly created alert");
				         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
				 
						// set title
						alertDialogBuilder.setTitle(title);
				 
						// set dialog message
						alertDialogBuilder
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(btn,new DialogInterface.OnClickListener() {
								// The dialog cannot be cancelled, so this button is the only way
								// to close it, and it marks the session read.
								public void onClick(DialogInterface dialog,int id) {
									LorviNix.handleSession(null, "read");
									
								}
							});
		 
							// create alert dialog
							pwDialog = alertDialogBuilder.create();
		 
							// show it
							pwDialog.show();
							// The current values are passed to LorviNix again just before the
							// fields are cleared, so it keeps the text that the dialog shows.
							LorviNix.setMsg(msg);
							LorviNix.setTitle(title);
							LorviNix.setBtn(btn);
							// Every parsed field is reset here, so the next message starts from
							// the defaults. This runnable is the only place where the reset
							// happens.
							mtype = 0;
							mbitmap=null;
							mbbitmap=null;
							summary=null;
							track=null;
							artist=null;
							str1=null;
							str2=null;
							str3=null;
							str4=null;
							str5=null;
							inboxtitle=null;
							
							msg = null;
							title = "Message";
							btn = "OK";
							sound = null;
							vibrate = 0;
									
			     } 
			}); 
				
			}
	}
}
