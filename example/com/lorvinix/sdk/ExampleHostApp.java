/*
 * Runs the SDK the way a host app would, inside Robolectric, and prints what comes out. It starts
 * the backend, installs the Play services package and a Google account on the emulated device,
 * then sets up an activity whose onCreate launches LorviNix, and prints the first registration the
 * backend receives. Next it broadcasts a push, lets the main looper deliver it to the receiver,
 * runs the service that the receiver started, and prints the notification and dialog. Pressing the
 * dialog's button then produces a second post. The device must be prepared before setup, because
 * the launch happens inside onCreate.
 */
package com.lorvinix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lorvinix.backend.LorviNixBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Example host app, not a test: Robolectric plays the device, with Play services and a Google
 * account, and the backend stand-in plays lorvinix.com. Run: mvn -q test -Dtest=ExampleHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The tags reach the backend with their spaces removed, so "sport fan" arrives as
            // "sportfan".
            LorviNix.launchLorviNix(this, "123456789012", "example-app-key",
                    new String[]{"sport fan", "news"}, "end");
        }
    }

    @Test
    public void run() throws Exception {
        LorviNixBackend backend = LorviNixBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // GooglePlayServicesUtil only asks the PackageManager for this package; without it, the
        // launch shows an error dialog and posts nothing.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(app)).addAccount(new Account("fan@example.com", "com.google"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // next blocks for up to ten seconds and prints null if no post arrives in that time.
        System.out.println("Backend received: " + backend.next(10000));

        // The device delivers a push; Android then runs the service that the receiver started.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("mt", "Match day").putExtra("alert", "Kick-off in ten minutes").putExtra("t", "Watch"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver's service start is only recorded here, so the service is built and
        // onHandleIntent is called directly on this thread.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Backend received: " + backend.next(10000));
    }
}
