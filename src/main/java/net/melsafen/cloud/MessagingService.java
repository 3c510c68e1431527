/*
 * Keeps one messaging WebSocket alive in the background. onStartCommand starts a single daemon
 * worker that, every 10 seconds, builds and connects a MessagingClient when none exists and drops
 * one that has fully closed. The client, worker, running flag and ack timer are static, so all
 * service instances share them. TimerReceiver turns the client's TIMER broadcasts into a repeating
 * ACK schedule. stopWorker, run on destroy and when the task is removed, tears everything down in
 * order: flag, thread, receiver, timer, then client.
 */
package net.melsafen.cloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import org.java_websocket.drafts.Draft_6455;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.GeneralUtil;

public class MessagingService extends Service {
    private static MessagingClient client;
    private static volatile Thread worker;
    private static volatile boolean running;
    protected TagLogger log = LoggerFactory.getInstance().getLogger("MessagingService");
    private TimerReceiver timerReceiver = new TimerReceiver();
    private static Timer timer;

    public MessagingService() {
    }

    public static boolean isRunning() {
        return running;
    }

    private void stopWorker() {
        running = false;
        if (worker != null) {
            worker.interrupt();
            // Nulling worker ends the loop even if running were set to true again before the
            // thread wakes, because the loop compares worker with its own thread.
            worker = null;
        }

        GeneralUtil.unregisterSafely(this, timerReceiver);
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }

        try {
            if (client != null)
                client.shutdownClient();
        } catch (Throwable t) {
            log.warn("Unable to Stop Service. but it's ok!", t);
        }
        // Cleared even when shutdown threw, so a later worker builds a new client.
        client = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWorker();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system passes a null intent when it restarts a sticky service; nothing is registered
        // or started then, so the worker resumes only after an explicit start.
        if(intent == null)
            return START_STICKY;

        // Only senders that hold the app's receiver permission can deliver TIMER here.
        registerReceiver(timerReceiver, new IntentFilter("net.melsafen.cloud.MessagingClient.TIMER"), JHubApp.me.getReceiverPermission(), null);

        // Repeated start commands reuse the existing worker; only the first start, or a start
        // after stopWorker, creates a thread.
        if (worker == null) {
            running = true;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running && worker == Thread.currentThread()) {
                        if (client == null) {
                            try {
                                // Failures are swallowed and retried on the next pass, 10 s later.
                                // If connectBlocking() is interrupted, client is already assigned and is kept.
                                client = new MessagingClient(new URI(ServerUrls.getWebSocketUrl()), new Draft_6455());
                                client.connectBlocking();
                            } catch (URISyntaxException | InterruptedException ignore) {
                            }
                        }

                        Thread.yield();

                        // The client is dropped when it is closed, and neither closing nor open,
                        // so the next pass builds a fresh one.
                        if (client != null && client.isClosed() && !client.isClosing() && !client.isOpen()) {
                            client = null;
                        }

                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            // An interrupt from stopWorker lands here; the loop condition then
                            // ends the thread, because worker no longer refers to it.
                            log.error("Sleep failed", e);
                        }
                    }
                }
            });
            worker.setDaemon(true);
            worker.start();
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        stopWorker();
    }

    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "net.melsafen.cloud.MessagingClient.TIMER":
                    // Cancels any earlier schedule so only the latest period applies. Without the
                    // extra the period is 180000 ms, and the first ACK fires one period after
                    // scheduling: 60000 gives ACKs at 60 s, 120 s and so on.
                    if (timer != null) {
                        timer.purge();
                        timer.cancel();
                    }
                    timer = new Timer();
                    long ackPeriod = intent.getLongExtra("ackPeriod", 180000);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (client != null && client.isOpen())
                                client.sendAck();
                        }
                    }, ackPeriod, ackPeriod);
                    break;
            }
        }
    }
}
