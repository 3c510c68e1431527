/*
 * Robolectric test in which the signed-in device and a plain WebSocket client act as two chat
 * members on the local cloud server. The client answers the server's AUTH message with a
 * registration id taken from the API, and it records every message it gets in a list that the test
 * thread polls. Messages go out through the chat room's views and through ApiService, and the
 * room's rows are read through lastRows(). A paused AsyncTask executor holds back one send to
 * check that late echoes are not shown twice. stopServices runs after each test so that services
 * and the server do not carry over.
 */
package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jhubserver.CloudServer;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.jstore.activity.ChatRoomActivity;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Chat: sara, signed in on this device, opens the chat room from the wall and exchanges a message
 * and a shared item with omid, whose phone is a second socket on the same chat server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /** The texts of the chat's rows, scrolled to its end as the screen does for new rows. */
    private static List<String> lastRows(Activity chat) {
        // Scrolls to the last row so that new rows are laid out; allTexts then reads texts whether
        // they are shown or not.
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return DeviceSteps.allTexts(list);
    }

    /** How many of the chat's last rows show the text. */
    private static long shown(Activity chat, String text) {
        // Counts exact matches, so a message that appears twice is caught.
        return lastRows(chat).stream().filter(text::equals).count();
    }

    /**
     * Ends the running services and the cloud server, so a later test starts with no services and
     * a free server port.
     */
    @After
    public void endProcess() throws Exception {
        DeviceSteps.stopServices();
    }

    @Test
    public void twoAccountsExchangeAMessageAndAnItem() throws Exception {
        AccountJobs.signIn("sara");
        Activity dashboard = DeviceSteps.dashboard();
        // The cloud is started, and then the app's services run until its push socket stays
        // connected.
        CloudServer cloud = StartTest.startServer().startCloud();
        DeviceSteps.awaitPushSocket(cloud);

        // A second device registered under its own ticket; its id is what the socket gives when it
        // answers AUTH.
        String omidRegId = ApiService.getInstance().registerCloudDevice("ticket-omid", new ReqGcm()).getRegId();
        List<String> omidGot = new CopyOnWriteArrayList<>();
        WebSocketClient omid = new WebSocketClient(new URI(ServerUrls.getWebSocketUrl())) {
            public void onOpen(ServerHandshake handshake) {
            }

            // Each message is recorded, the AUTH prompt included. The list allows copies on write
            // because the socket's thread adds while the test thread reads.
            public void onMessage(String message) {
                if (message.contains("\"AUTH\""))
                    send("{\"type\":\"AUTH\",\"RegId\":\"" + omidRegId + "\"}");
                omidGot.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        omid.connectBlocking();
        // Waits up to 50 × 100 ms for the server to list the socket as connected.
        for (int i = 0; i < 50 && !cloud.isConnected(omidRegId); i++)
            Thread.sleep(100);
        assertEquals(0, (int) ApiService.getInstance().removeSign("ticket-omid", omidRegId).getErrorCode()); // enterChat

        // the wall's chat row opens the room
        Social.clickText(dashboard.getWindow().getDecorView(), "Wall");
        Activity wall = Social.next(dashboard, 3000);
        assertTrue(Social.scrollTo(wall.findViewById(R.id.recycler_view), wall.getString(R.string.chat_room)));
        Social.clickText(wall.getWindow().getDecorView(), wall.getString(R.string.chat_room));
        Activity chat = Social.next(wall, 3000);
        assertTrue(chat instanceof ChatRoomActivity);
        // Waits until the socket has received a message with msgId -1 that names sara, before
        // anything is sent.
        Social.await(() -> omidGot.toString().contains("\"msgId\":-1,\"userName\":\"sara\""), 10000);
        EditText input = chat.findViewById(R.id.message_input);
        input.setText("   ");
        chat.findViewById(R.id.btnSendMessage).performClick(); // blank: nothing is sent
        input.setText("hello from sara");
        chat.findViewById(R.id.btnSendMessage).performClick();
        assertTrue(Social.await(() -> omidGot.toString().contains("hello from sara"), 10000));
        Screens.idle(1000); // sara's copy comes back from the server as well
        assertTrue(Social.await(() -> lastRows(chat).contains("hello from sara"), 10000));
        // Exactly one message holding an escaped "text" key reached the socket, so the blank input
        // sent nothing.
        assertEquals(1, omidGot.stream().filter(m -> m.contains("\\\"text\\\"")).count());

        // "one" and "two" sent quickly, the first on a slow network: each shows once as its copy comes back
        List<Runnable> slow = new CopyOnWriteArrayList<>();
        // While this is set, AsyncTasks are put into slow instead of running, so the send of "one"
        // is held; setting null afterwards lets "two" go out at once.
        ShadowPausedAsyncTask.overrideExecutor(slow::add);
        input.setText("one");
        chat.findViewById(R.id.btnSendMessage).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        input.setText("two");
        chat.findViewById(R.id.btnSendMessage).performClick();
        assertTrue(Social.await(() -> omidGot.toString().contains("\\\"two\\\""), 10000));
        Screens.idle(1000);
        assertEquals(lastRows(chat).toString(), Arrays.asList(1L, 1L), Arrays.asList(shown(chat, "one"), shown(chat, "two")));
        // The held tasks now run on the real pool; once "one" reaches the socket, both counts must
        // still be 1.
        slow.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(Social.await(() -> omidGot.toString().contains("\\\"one\\\""), 10000));
        Screens.idle(1000);
        assertEquals(lastRows(chat).toString(), Arrays.asList(1L, 1L), Arrays.asList(shown(chat, "one"), shown(chat, "two")));

        // Sent as the second member through the API, so it reaches the room as an incoming
        // message.
        ApiService.getInstance().sendCloudMessage("ticket-omid", new SonMessageBody("hi sara", 77L), omidRegId);
        Social.await(() -> lastRows(chat).contains("hi sara"), 10000);
        List<String> texts = lastRows(chat);
        System.out.println("chat: " + texts + "\n   picture: " + Screens.shot(chat.getWindow().getDecorView(), "chat-room"));
        assertTrue(texts.toString(), texts.contains("hi sara"));

        // omid shares an item; then sara shares one from its page, the chat room chosen in the share chooser
        ApiService.getInstance().sendCloudMessage("ticket-omid", new SonMessageBody(ApiService.getInstance().getItemById(203L, null), 78L), omidRegId);
        assertTrue(Social.await(() -> lastRows(chat).containsAll(Arrays.asList("omid", "Winter Letters")), 5000));
        Activity detail = Screens.start(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), "APP", 102L,
                null, null, null, null, null, null, null, null, null));
        Screens.frames(detail, 2000);
        detail.findViewById(R.id.btnPropose).performClick();
        Activity share = Social.next(detail, 3000);
        Intent[] started = new Intent[1];
        // Polls for the Intent the share screen starts; the one-slot array lets the lambda keep
        // what it found.
        assertTrue(Social.await(() -> started[0] != null || (started[0] = shadowOf(share).getNextStartedActivity()) != null, 10000));
        Intent chooser = started[0];
        // The first initial Intent in the chooser is the app's own chat room, which must resolve
        // to a declared activity.
        Intent ownTarget = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(Social.resolves(ownTarget));
        Activity room = Screens.start(ownTarget);
        // Waits for both ends: the socket gets the shared item and the room started from the
        // chooser lists it.
        assertTrue(Social.await(() -> omidGot.toString().contains("Unit Converter") && lastRows(room).contains("Unit Converter"), 5000));
        System.out.println("chat: " + lastRows(chat) + ", " + lastRows(room) + "\n   pictures: " + Screens.shot(chat.getWindow().getDecorView(),
                "chat-room-items") + ", " + Screens.shot(room.getWindow().getDecorView(), "chat-room-own-item"));
        omid.closeBlocking();
    }
}
