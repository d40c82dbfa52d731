/*
 * Checks how a push becomes a notification, a dialog or a "read" post. Each test launches the SDK
 * and drains its registration post. push then sends the broadcast, lets the main looper deliver it
 * to the receiver, and runs the started service on the test thread, so its results can be read
 * right after. The payload extras mt, alert and t give the title, text and button; typ picks the
 * notification style; and message_type marks a message that the SDK ignores.
 */
package com.lorvinix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class PushTest extends HostDeviceTest {

    private static Intent message() {
        return new Intent().putExtra("alert", "Kick-off in ten minutes").putExtra("mt", "Match day");
    }

    // Delivers the push as the device does, then runs the service that the receiver started.
    private void push(Intent message) {
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started service without running it, so onHandleIntent is called
        // directly; the notification, dialog or post already exists when it returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void pushBroadcastBecomesANotificationThatOpensTheHost() throws Exception {
        // Draining the launch's post leaves only the posts caused by the push in the backend's
        // queue.
        launch(null);
        posted();
        push(message());
        Notification notification = notification();
        assertEquals("Match day", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Kick-off in ten minutes", text(notification, Notification.EXTRA_TEXT));
        assertEquals(activity.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unknownTypeGivesBigTextOnlyWhenNoSessionIsStarted() throws Exception {
        launch("end");
        posted();
        // typ 9 matches no style, and the test expects the plain text to fall back to big text.
        push(message().putExtra("typ", 9));
        assertEquals("Kick-off in ten minutes", text(notification(), Notification.EXTRA_BIG_TEXT));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        LorviNix.handleSession(null, "start");
        posted();
        push(message());
        assertNull(notification());
    }

    @Test
    public void bigPictureNotificationLeavesOutAnImageThatIsNotFound() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port; a path with no context, such as /gone.png, gets
        // 404.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/goal.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String base = "http://localhost:" + images.getAddress().getPort();
        try {
            launch("end");
            posted();
            push(message().putExtra("typ", 1).putExtra("mb", base + "/goal.png").putExtra("mbb", base + "/gone.png"));
        } finally {
            // The server can stop once push returns, because the images are fetched while the
            // service runs on this thread.
            images.stop(0);
        }
        Notification notification = notification();
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // mb points at the served image and mbb at a missing one, so the picture is set and the
        // large icon is left out.
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void inboxNotificationListsTheLinesSent() throws Exception {
        launch("end");
        posted();
        // Payload values arrive as strings.
        push(message().putExtra("typ", "2").putExtra("vib", "1").putExtra("sr1", "Arsenal 2").putExtra("sr2", "Chelsea 1"));
        assertArrayEquals(new CharSequence[]{"Arsenal 2", "Chelsea 1"},
                notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void dialogShowsThePushAndItsButtonPostsRead() throws Exception {
        launch("end");
        // The read post must carry the same registration id as the launch post.
        String regId = posted().regId;
        push(message().putExtra("t", "Watch"));
        assertDialogPostsRead("Match day", "Kick-off in ten minutes", "Watch", regId);

        // Without mt or t, the dialog falls back to the title "Message" and the button "OK".
        push(new Intent().putExtra("alert", "Half time"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void unhandledPushIsMarkedReadWithoutADialog() throws Exception {
        launch("end");
        posted();
        // With notification handling set to 0, the test expects the push to be posted as read at
        // once, with no dialog.
        LorviNix.setPWHandleNotification(0);
        push(message());
        assertEquals("read", posted().type);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sendErrorAndDeletedMessagesAreIgnored() throws Exception {
        launch("end");
        posted();
        // GoogleCloudMessaging reads message_type from the extras, so these two pushes take the
        // send-error and deleted-messages paths.
        push(message().putExtra("message_type", "send_error"));
        push(message().putExtra("message_type", "deleted_messages"));
        assertNull(notification());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // postedSoon waits two seconds, so null here means no post came in that time.
        assertNull(postedSoon());
    }
}
