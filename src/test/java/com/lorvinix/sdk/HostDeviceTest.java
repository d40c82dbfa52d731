package com.lorvinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lorvinix.backend.LorviNixBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A device as a host app runs on it: Play services installed, a Google account, the host's
 * activity alive, and the backend stand-in listening.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostDeviceTest {
    static final String SENDER_ID = "123456789012";
    static final String APP_KEY = "test-app-key";
    static final String ACCOUNT = "fan@example.com";
    // All test classes share one sandbox, so one backend serves them all.
    static LorviNixBackend backend;

    Application app;
    Activity activity;

    @Before
    public void setUpDevice() throws Exception {
        if (backend == null) {
            backend = LorviNixBackend.start();
        }
        while (backend.next(0) != null) {
        }
        // A new host process has no pending message; the SDK's statics outlive each test.
        LorviNix.setMsg(null);
        app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void closeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    void launch(String type) {
        LorviNix.launchLorviNix(activity, SENDER_ID, APP_KEY, new String[]{"sport fan", "news"}, type);
    }

    static LorviNixBackend.Registration posted() throws InterruptedException {
        return backend.next(10000);
    }

    static LorviNixBackend.Registration postedSoon() throws InterruptedException {
        return backend.next(2000);
    }

    // Checks the dialog that shows, then presses its button, which must post type "read".
    static void assertDialogPostsRead(String title, String message, String button, String regId)
            throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button reaches its listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        LorviNixBackend.Registration read = posted();
        assertEquals("read", read.type);
        assertEquals(regId, read.regId);
    }

    SharedPreferences preferences() {
        // LorviNix names its preference file by a field that is never set, so the name is null.
        return activity.getSharedPreferences((String) null, Context.MODE_PRIVATE);
    }
}
