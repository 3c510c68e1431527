package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jhubserver.CloudServer;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.util.CloudMessagingHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Steps the device-side tests share: the dashboard start, a sign-in, the system running services. */
final class DeviceSteps {

    private DeviceSteps() {
    }

    /** Starts the app from the launcher twice (the first run goes to the intro), to the dashboard. */
    static Activity dashboard() throws Exception {
        StartTest.startServer().startCloud();
        Screens.next(Screens.launch(), 5000).finish();
        return Screens.next(Screens.launch(), 5000);
    }

    /** Clicks the row with this title in the pop-up menu shown last, as a finger would. */
    static void clickMenuItem(String title) throws Exception {
        clickMenuItemNow(title);
        Screens.idle(300);
    }

    /** The same click, with nothing let run after it: what the click started has not answered yet. */
    static void clickMenuItemNow(String title) throws Exception {
        Screens.idle(300);
        ListView list = menu();
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.texts(list.getChildAt(i)).contains(title))
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    /** The titles in the pop-up menu shown last. */
    static List<String> menuTitles() throws Exception {
        Screens.idle(300);
        return allTexts(menu());
    }

    private static ListView menu() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        return find(windows.getRootView(names[names.length - 1]), ListView.class);
    }

    /** The texts of every TextView under the view, shown or not (rows the placeholder layouts hide). */
    static List<String> allTexts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    /**
     * Runs, as the system would, each service that the app has asked to start since the last call,
     * after stopping those it has asked to stop.
     */
    @SuppressWarnings("unchecked")
    static int runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            for (ServiceController<? extends Service> service : new ArrayList<>(running))
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    service.destroy();
                    running.remove(service);
                }
        int count = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            running.add(Robolectric.buildService(type, intent).create().startCommand(0, ++count));
        }
        return count;
    }

    /**
     * The update alarm, as the system delivers it while the app runs (its started services too): one
     * receiver takes it, for one update check; waits (up to 30 s) for the update's notification.
     */
    static Notification updateAlarm() throws Exception {
        runServices();
        Intent alarm = new Intent("net.melsafen.jhub.update.ALARM");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarm).size());
        RuntimeEnvironment.getApplication().sendBroadcast(alarm);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(notifications).size() == 0; i++)
            Screens.idle(100);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Runs the services the app starts until it starts an activity (the installer); returns its Intent. */
    static Intent installer() throws Exception {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            runServices();
            Screens.idle(100);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    /** Opens "Downloads and stuff" as the drawer does; returns its first tab's texts once they show the text. */
    static List<String> downloads(String awaited) throws Exception {
        Activity library = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DownloadListActivity.class));
        return allTexts(tab(library, library.getString(R.string.downloads_and_stuff), awaited));
    }

    /**
     * Taps the tab with this title on the downloads screen and waits (up to 10 s) for its list,
     * scrolled to its last row, to show the text; returns the list.
     */
    static RecyclerView tab(Activity library, String title, String awaited) throws Exception {
        TabLayout tabs = library.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText())))
                ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        ViewPager pager = library.findViewById(R.id.viewpager);
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || !allTexts(list).contains(awaited)); i++) {
            Screens.idle(100);
            list = BaseFragment.findByPosition(((FragmentActivity) library).getSupportFragmentManager(),
                    pager.getCurrentItem()).getView().findViewById(R.id.recycler_view);
            if (list.getAdapter() != null)
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
        System.out.println(title + " tab: " + allTexts(list) + "\n   picture: "
                + Screens.shot(library.getWindow().getDecorView(), "library-" + pager.getCurrentItem()));
        return list;
    }

    /**
     * Runs the services the app starts until its push socket has stood connected for 3 s (the
     * registration restarts the socket's service once); returns the device's registration id.
     */
    static String awaitPushSocket(CloudServer cloud) throws Exception {
        String regId = null;
        for (int i = 0, stable = 0; i < 300 && stable < 25; i++) {
            runServices();
            Screens.idle(100);
            regId = CloudMessagingHelper.getRegistrationId();
            stable = cloud.isConnected(regId) ? stable + 1 : 0;
        }
        return regId;
    }

    /**
     * Stops the services still running, as the system does when the app's process ends, and the
     * push socket's stand-in, which holds port 6080 of the machine.
     */
    static void stopServices() throws Exception {
        for (ServiceController<? extends Service> service : running)
            service.destroy();
        running.clear();
        Object cloud = System.getProperties().remove(CloudServer.class.getName());
        if (cloud != null)
            cloud.getClass().getMethod("stop").invoke(cloud);
    }
}
