/*
 * Reads each incoming SMS, joins its parts into one text and routes it by sender and by the
 * marketId resource. Messages from the configured senders carry either a user name and password,
 * which are posted to the sign-in service and saved as the account, or an activation code, which
 * is rebroadcast inside the app. Any other message is searched for a prefixed content reference,
 * and a match becomes a notification that opens that content.
 */
package net.melsafen.jhub.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melsafen.http.ApiRequest;
import net.melsafen.http.HttpMethod;
import net.melsafen.http.RequestListener;
import net.melsafen.http.RequestTask;
import net.melsafen.http.ResultStatus;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.CommonParams;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.entities.DisplayContact;
import net.melsafen.jhub.json.ParseUtil;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.activity.MessageDisplayActivity;
import net.melsafen.jhub.jstore.service.ServiceUrls;
import net.melsafen.jhub.jstore.service.StoreDataService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.StoreRequest;

public class SmsReceiver extends BroadcastReceiver {

    private static TagLogger logger = LoggerFactory.getInstance().getLogger(
            "SmsReceiver");

    /**
     * All work uses the application instance rather than the context passed to onReceive.
     */
    private Context getContext() {
        return JHubApp.me;
    }

    /**
     * Keeps the trimmed text after the "User:" and "Password:" labels, a later matching line
     * overwriting an earlier one; nothing is parsed when an account already exists, and sign-in
     * starts only when both values were found.
     */
    private void parseSignInSms(String data) {
        String userName = null;
        String password = null;

        if (AccountUtil.getAccount() == null && data != null) {
            String[] lines = data.split("\n");
            if (lines != null) {
                for (String aLine : lines) {
                    if (aLine != null) {
                        if (aLine.contains("User:"))
                            userName = aLine.replaceAll("User:", "").trim();
                        else if (aLine.contains("Password:"))
                            password = aLine.replaceAll("Password:", "").trim();
                    }
                }
            }
        }

        if (userName != null && password != null) {
            signIn(userName, password);
        }

    }

    /**
     * Posts the default parameters plus the credentials and, if known, the push registration id;
     * only a SUCCESS result is acted on, so a failed request does nothing.
     */
    private void signIn(final String userName, final String password) {
        Map<String, String> params = new HashMap<String, String>(CommonParams.getDefaultParams());
        params.put("userName", userName);
        params.put("password", GeneralUtil.encodePassword(password));
        String gcmRegId = JHubApp.getGcmRegId();
        if (gcmRegId != null) {
            params.put("gcmRegId", gcmRegId);
        }
        StoreRequest req = new StoreRequest(ServiceUrls.getSignInUrl(), params, HttpMethod.POST);

        new RequestTask(req, new RequestListener() {
            @Override
            public void onResult(ApiRequest req, ResultStatus result) {
                if (result.equals(ResultStatus.SUCCESS)) {
                    handleSignInResponse(req.getResponseBody(), userName,
                            password);
                    return;
                } else if (result.equals(ResultStatus.FAILURE)) {
                }
            }
        }).execute();

    }

    /**
     * Returns without showing anything if an account exists by the time the response arrives.
     */
    private void handleSignInResponse(byte[] data, String userName, String password) {
        if (AccountUtil.getAccount() != null) {
            return;
        }

        final Intent intent = new Intent(getContext(),
                MessageDisplayActivity.class);
        // A timestamp action makes each intent distinct, and NEW_TASK is needed to start an
        // activity from a non-activity context.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SonSign signIn = ParseUtil.parseToSonSignIn(data);
        // A nonzero error code shows the server's error detail; zero saves the account with the
        // returned ticket and shows a success message.
        if (signIn.getErrorCode() != 0) {
            intent.putExtra("PARAM_TITLE", getContext()
                    .getString(R.string.error));
            intent.putExtra("PARAM_MESSAGE",
                    signIn.getErrorDetail());
        } else {
            AccountUtil.saveAccount(userName, password, signIn.getTicket(),
                    null);
            intent.putExtra("PARAM_TITLE", getContext()
                    .getString(R.string.sign_in));
            intent.putExtra("PARAM_MESSAGE",
                    getContext().getString(R.string.sign_in_success));
        }

        getContext().startActivity(intent);
    }

    /**
     * Expects exactly two lines and forwards the second as the code; the broadcast is limited to
     * this package and to receivers holding the app's receiver permission.
     */
    private void handleVerifyCodeSms(String data) {
        if (data != null) {
            String[] lines = data.split("\n");
            if (lines != null && lines.length == 2) {
                Intent i = new Intent("set_verify_code");
                i.setPackage(JHubApp.me.getPackageName());
                i.putExtra("verifyCode", lines[1]);
                getContext().sendBroadcast(i,
                        JHubApp.me.getReceiverPermission());
            }
        }
    }

    /**
     * Sender checks are substring matches, so any address containing the digits counts.
     */
    private boolean isSenderOne(String phone) {
        return phone.contains("100000001");
    }

    private boolean isSenderTwo(String phone) {
        return phone.contains("500000000001");

    }

    private boolean isSenderThree(String phone) {
        return phone.contains("70000001");

    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SmsMessage[] msgs = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each PDU is one part of a possibly multipart message; the bodies are concatenated in
            // order.
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
        }
        String data = "";

        for (SmsMessage msg : msgs)
            data += msg.getMessageBody();

        // The first part's address is the sender. The first sender reaches sign-in only when
        // marketId is "1", and the second and third need "2"; every other case, including a known
        // sender under another marketId, falls to the content-reference search.
        String phone = msgs[0].getOriginatingAddress();

        // sign in
        if (isSenderOne(phone)
                && getContext().getResources().getString(R.string.marketId)
                .equals("1"))
            parseSignInSms(data);
        else if ((isSenderTwo(phone) || isSenderThree(phone))
                && getContext().getResources().getString(R.string.marketId)
                .equals("2")) {
            // Text with the activation-code label goes to the verify-code handler; anything else
            // from these senders is tried as sign-in.
            if (data.contains("IranCell Activation Code:"))
                handleVerifyCodeSms(data);
            else
                parseSignInSms(data);
        }

        // verify parsehub push
        else {
            // The pattern is the prefix, then any characters except a slash, a slash, and digits;
            // in "see PREFIXgames/42 now" the match is "PREFIXgames/42".
            Pattern pattern = Pattern.compile(ctx.getString(
                    R.string.get_parsehub_push_prefix) + "[^/]*/\\d+");
            Matcher m = pattern.matcher(data);
            if (m.find()) {
                String trackInfo = data.substring(m.start(), m.end());

                // Removing the prefix leaves "games/42", which splits into the type "games" and
                // the id 42; the prefix acts as a regular expression here and in the pattern.
                trackInfo = trackInfo.replaceAll(
                        ctx
                                .getString(R.string.get_parsehub_push_prefix),
                        "");

                String[] trackInfoSpl = trackInfo.split("/");
                Intent parseHubIntent = GeneralUtil.createContentIntent(
                        ctx, trackInfoSpl[0],
                        Long.valueOf(trackInfoSpl[1]), null, null);
                parseHubIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // With no saved contact the notification shows the raw address and hides the name.
                DisplayContact displayContact = StoreDataService.getInstance().findContact(
                        JHubApp.me, phone);
                if (displayContact == null) {
                    showNotification(parseHubIntent, phone, "");
                } else {
                    showNotification(parseHubIntent,
                            displayContact.getPhone(), displayContact.getDisplayName());
                }
            }
        }
    }

    /**
     * Builds a notification from a custom layout with the sender number, optional name and a fixed
     * message; tapping it opens the given intent and clears it.
     */
    public void showNotification(Intent intent, String phone, String name) {

        Context context = JHubApp.me;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.notification_sms);
        contentView.setTextViewText(R.id.textSenderNumber, phone);
        if (name == null || name.length() == 0)
            contentView.setViewVisibility(R.id.textSenderName, View.GONE);
        else
            contentView.setTextViewText(R.id.textSenderName, name);
        contentView.setTextViewText(R.id.textMsg,
                context.getString(R.string.message_available));

        // Request code 1 with FLAG_CANCEL_CURRENT cancels the PendingIntent held by any earlier
        // notification from here, so only the newest one still opens content.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;
        // A random id keeps each notification separate instead of replacing the last one.
        int MY_NOTIFICATION_ID = new Random(System.currentTimeMillis())
                .nextInt();

        // Before Honeycomb the notification fields are set directly; later versions use the compat
        // builder with the same icon, ticker, sound and auto-cancel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification(
                    R.drawable.ic_app_notification_sticker,
                    context.getString(R.string.parsehub),
                    System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);
            notification = builder
                    .setContent(contentView)
                    .setContentIntent(contentIntent)
                    .setTicker(context.getString(R.string.parsehub))
                    .setWhen(System.currentTimeMillis()).setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_app_notification_sticker)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND).setOngoing(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).build();
        }
        notificationManager.notify(MY_NOTIFICATION_ID, notification);
    }
}
