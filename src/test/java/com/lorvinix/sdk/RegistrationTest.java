/*
 * Checks the registration path from launch to the backend. A launch posts the app key, the type,
 * version "102", the first Google account's e-mail and the tags, and it stores the registration id
 * and the app version code in the SDK's preferences. Later launches repost the stored id until the
 * version code changes. Without a network or Play services nothing is posted, a pending message
 * shows only once, and handleSession posts again with a new type and tags.
 */
package com.lorvinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lorvinix.backend.LorviNixBackend.Registration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

public class RegistrationTest extends HostDeviceTest {

    @Test
    public void firstLaunchRegistersAndPostsTheDevice() throws Exception {
        launch("start");
        Registration registration = posted();
        assertEquals(APP_KEY, registration.appKey);
        assertEquals("start", registration.type);
        assertEquals("102", registration.ver);
        assertEquals(ACCOUNT, registration.email);
        // Spaces are removed from each tag before it is sent.
        assertEquals(Arrays.asList("sportfan", "news"), registration.tags);
        assertEquals(registration.regId, preferences().getString(LorviNix.PROPERTY_REG_ID, ""));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                preferences().getInt("appVersion", -1));
        assertEquals(APP_KEY, LorviNix.getPWAppKey());
        assertEquals("start", LorviNix.get_pwType());
    }

    @Test
    public void storedIdIsPostedAgainUntilTheAppVersionChanges() throws Exception {
        launch("start");
        String first = posted().regId;
        launch("start");
        assertEquals(first, posted().regId);

        // Changing the installed version code makes the next launch register again, and register
        // returns a new random id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        launch("start");
        String renewed = posted().regId;
        assertNotEquals(first, renewed);
        assertEquals(renewed, preferences().getString(LorviNix.PROPERTY_REG_ID, ""));
        assertEquals(7, preferences().getInt("appVersion", -1));
    }

    @Test
    public void launchWithoutNetworkPostsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionDetector reports false, and the launch is expected to
        // post nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch("start");
        assertNull(postedSoon());
    }

    @Test
    public void launchWithoutPlayServicesShowsTheErrorAndPostsNothing() throws Exception {
        // Without the package, isGooglePlayServicesAvailable returns SERVICE_MISSING, which
        // isUserRecoverableError accepts; the test expects an error dialog and a status text.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        launch("start");
        assertEquals("_LorviNix_: No valid Google Play Services APK found", LorviNix.getPWStatus());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(postedSoon());
    }

    @Test
    public void pendingMessageShowsOnceAndItsButtonPostsRead() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification already in the tray lets the test see that launch clears the tray before
        // it shows the pending message.
        notifications.notify(5, new Notification());
        LorviNix.setTitle("Sale");
        LorviNix.setMsg("Half price today");
        LorviNix.setBtn("Open");
        launch("start");
        String regId = posted().regId;

        assertEquals(0, shadowOf(notifications).size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertDialogPostsRead("Sale", "Half price today", "Open", regId);

        launch("start");
        posted();
        // The latest dialog is still the first one, so the second launch showed no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void handleSessionPostsTheNewTypeAndTags() throws Exception {
        launch("start");
        String regId = posted().regId;
        LorviNix.handleSession(new String[]{"vip club"}, "end");
        Registration session = posted();
        assertEquals("end", session.type);
        assertEquals(Collections.singletonList("vipclub"), session.tags);
        // The backend keeps each device's latest post under its app key and id, so getting the
        // same object back proves the session post used the stored id.
        assertSame(session, backend.device(APP_KEY, regId));

        LorviNix.handleSession(null, "read");
        // Null tags send no v fields, which the backend reads as an empty list.
        assertEquals(Collections.emptyList(), posted().tags);
    }
}
