/*
 * Checks the push message path with the dashboard running and a cloud server started from the test
 * server. Messages are built as JSON by message() and pushed to the registration id that
 * awaitPushSocket returns. The test then runs the app's services in rounds until the notifications
 * appear, and checks the unread count. It opens the message box and one message, then deletes
 * messages, and endProcess stops the services after the test.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;


import jhubserver.CloudServer;
import net.melsafen.jhub.jstore.activity.CloudMessageActivity;
import net.melsafen.jhub.jstore.activity.PushedViewActivity;
import net.melsafen.jhub.jstore.service.AppService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Push messages: the dashboard registers the device and starts the push socket; a message that the
 * server pushes reaches the app through its socket (CHECK, fetch, ack), is stored, notified and
 * listed in the message box, where it is opened and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageTest {

    /**
     * Builds a pushed message with notify set; the body text gets a fixed suffix so that it
     * differs from the notification message, and Gson stores a null action as JSON null.
     */
    private static JsonObject message(String id, String action, String title, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("action", action);
        m.addProperty("notify", true);
        m.addProperty("text", text + ", this week only.");
        m.addProperty("notificationTitle", title);
        m.addProperty("notificationMessage", text);
        return m;
    }

    @After
    public void endProcess() throws Exception {
        // Services are stopped after the test so that the push socket and its work do not run into
        // the next test.
        DeviceSteps.stopServices();
    }

    @Test
    public void aPushedMessageIsStoredNotifiedListedOpenedAndDeleted() throws Exception {
        DeviceSteps.dashboard();
        CloudServer cloud = StartTest.startServer().startCloud();
        String regId = DeviceSteps.awaitPushSocket(cloud);
        assertTrue(regId, cloud.isConnected(regId));

        // Four pushes: m-1 twice with the same content, a SURF message, and m-3 with no action.
        cloud.push(regId, message("m-1", "MESG", "Weekend sale", "Half price on books"));
        cloud.push(regId, message("m-2", "SURF", "Garden tips", "Read the garden page"));
        cloud.push(regId, message("m-1", "MESG", "Weekend sale", "Half price on books"));
        cloud.push(regId, message("m-3", null, "No action", "Not shown"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The services run in rounds followed by 100 ms of idle, at most 100 rounds, until three
        // notifications are posted; the extra idle afterwards gives any remaining work time before
        // the counts are read.
        for (int i = 0; i < 100 && shadowOf(notifications).size() < 3; i++) {
            DeviceSteps.runServices();
            Screens.idle(100);
        }
        Screens.idle(500);
        // Three notifications are both copies of m-1 plus m-2; m-3, with no action, adds none and
        // is not among the two unread.
        assertEquals(3, shadowOf(notifications).size()); // the repeated id is notified again ...
        assertEquals(2, AppService.getInstance().getUnreadCloudMessageCount()); // ... but kept once

        Activity box = Screens.start(new Intent(RuntimeEnvironment.getApplication(), CloudMessageActivity.class));
        System.out.println("message box: " + Screens.texts(box.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(box.getWindow().getDecorView(), "push-box"));
        RecyclerView list = box.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.thumbTitle)).getText().toString();
        // The two rows match the two kept messages; their order is not asserted, so the first
        // row's title may be either one.
        assertTrue(title, title.equals("Weekend sale") || title.equals("Garden tips"));
        list.getChildAt(0).findViewById(R.id.cardSelector).performClick();
        Intent open = shadowOf(box).getNextStartedActivity();
        // The card tap must start the message view by its explicit class, and that intent must
        // resolve before it is launched.
        assertEquals(PushedViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0) != null);
        Activity message = Screens.start(open);
        System.out.println("message: " + Screens.texts(message.getWindow().getDecorView())
                + "\n   picture: " + Screens.shot(message.getWindow().getDecorView(), "push-message"));
        message.findViewById(R.id.btnOk).performClick();
        assertTrue(message.isFinishing());
        // Opening the message and pressing OK marks it read, so the unread count falls from 2 to
        // 1.
        assertEquals(1, AppService.getInstance().getUnreadCloudMessageCount());

        // The row's more menu deletes one message; Delete all must then leave no stored messages,
        // read or unread.
        list.getChildAt(0).findViewById(R.id.btn_row_more).performClick();
        DeviceSteps.clickMenuItem("Delete");
        Screens.idle(300);
        assertEquals(1, list.getAdapter().getItemCount());
        box.findViewById(R.id.btnDeleteAll).performClick();
        assertEquals(0, AppService.getInstance().getCloudMessages().size());
    }
}
