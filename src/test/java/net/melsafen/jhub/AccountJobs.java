package net.melsafen.jhub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import jhubserver.StoreServer;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.activity.DashboardActivity;
import net.melsafen.jhub.util.AccountUtil;

import org.robolectric.shadows.ShadowDialog;

/** For the account, buying, coupon and billing jobs: the dashboard reached from the launcher, rows tapped by their text. */
public final class AccountJobs {

    private AccountJobs() {
    }

    public static StoreServer server() throws Exception {
        return StartTest.startServer();
    }

    /** Signs in as the sign-in screen does with the server's answer: the account and its ticket. */
    public static void signIn(String userName) {
        SonSign sign = new SonSign();
        sign.setUserName(userName);
        sign.setTicket("ticket-" + userName);
        AccountUtil.addAccount(sign, null);
    }

    /** From the launcher (through the intro on a first run) to the dashboard, its drawer open. */
    public static DashboardActivity drawer() throws Exception {
        StartTest.startServer();
        Activity next = Screens.next(Screens.launch(), 5000);
        if (next.findViewById(R.id.btnStart) != null) {
            for (int i = 0; i < 3; i++)
                next.findViewById(R.id.imgNext).performClick();
            Screens.idle(1000);
            next.findViewById(R.id.btnStart).performClick();
            next = Screens.next(next, 5000);
        }
        next.findViewById(R.id.btnUser).performClick();
        Screens.frames(next, 1500);
        return (DashboardActivity) next;
    }

    /**
     * Taps what shows the text, as a finger would: the list row or the clickable view around it;
     * lists are scrolled to it first. False if nothing shows it.
     */
    public static boolean tap(View root, String text) throws Exception {
        View view = scrollTo(root, text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return true;
            }
            if (v.isClickable())
                return v.performClick();
        }
        return false;
    }

    /** Taps the view as a finger would: only if it shows, with a height, inside its window. False if not. */
    public static boolean tapShown(View view) {
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect()) && view.performClick();
    }

    /** Whether the text shows, the list scrolled to it if needed. */
    public static boolean shows(View root, String text) throws Exception {
        return scrollTo(root, text) != null;
    }

    /** Waits (up to 10 s) for the text to show, scrolling the list to it as a finger would. */
    private static View scrollTo(View root, String text) throws Exception {
        View view = null;
        for (int t = 0; t < 50 && view == null; t++) {
            view = scrollOnce(root, text);
            if (view == null) {
                Thread.sleep(150);
                Screens.idle(50);
            }
        }
        return view;
    }

    private static View scrollOnce(View root, String text) throws Exception {
        View view = find(root, text);
        View list = view == null ? list(root) : null;
        int count = list instanceof AbsListView ? ((AbsListView) list).getCount()
                : list != null ? ((RecyclerView) list).getAdapter().getItemCount() : 0;
        for (int i = 0; view == null && i < count; i++) {
            if (list instanceof AbsListView)
                ((AbsListView) list).setSelection(i);
            else
                ((RecyclerView) list).scrollToPosition(i);
            Screens.idle(50);
            view = find(root, text);
        }
        return view;
    }

    private static View list(View view) {
        if ((view instanceof AbsListView || view instanceof RecyclerView) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = list(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits (up to 10 s) for the activity to start another one and starts the activity the system resolves for it; null if none. */
    public static Activity next(Activity from) throws Exception {
        for (int t = 0; t < 100; t++) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
                if (info == null)
                    throw new AssertionError("no activity declared for " + intent);
                return start(new Intent(intent).setClassName(from, info.activityInfo.name));
            }
            Screens.frames(from, 100);
        }
        return null;
    }

    /** The intent the activity started last, as the system would get it (null if none). */
    public static Intent started(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    public static Activity start(Intent intent) throws Exception {
        return Screens.start(intent);
    }

    public static void idle(long millis) throws Exception {
        Screens.idle(millis);
    }

    /** Waits (up to 10 s) for a dialog that shows the text. */
    public static boolean dialogShows(String text) throws Exception {
        return await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }

    /** Waits (up to 10 s) for the condition, the main looper running meanwhile. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int t = 0; t < 50 && !condition.call(); t++) {
            Thread.sleep(150);
            Screens.idle(50);
        }
        return condition.call();
    }
}
