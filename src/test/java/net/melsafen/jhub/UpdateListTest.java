package net.melsafen.jhub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import net.melsafen.jhub.jstore.fragment.UpdateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Updates: with an older version of a catalogue app installed, the update alarm finds the newer
 * one and notifies; the notification opens the downloads screen, whose Updates tab lists the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateListTest {

    /** The services that the test ran end with its process, as PushMessageTest's do. */
    @After
    public void endProcess() throws Exception {
        DeviceSteps.stopServices();
    }

    @Test
    public void theUpdateAlarmsUpdateIsListedInTheUpdatesTab() throws Exception {
        StartTest.startServer();
        PackageInfo tiles = new PackageInfo();
        tiles.packageName = "org.example.tiles";
        tiles.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tiles);

        // The alarm's broadcast, as the system delivers it to the manifest's receiver after the process has gone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("net.melsafen.jhub.update.ALARM"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(notifications).size() == 0; i++)
            Screens.idle(100);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();

        Activity downloads = Screens.start(open);
        ViewPager pager = downloads.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        Screens.idle(1000);
        RecyclerView list = null;
        for (Fragment tab : ((FragmentActivity) downloads).getSupportFragmentManager().getFragments())
            if (tab instanceof UpdateFragment)
                list = tab.getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1); // below the time and button rows
        Screens.idle(300);
        List<String> texts = DeviceSteps.allTexts(list);
        System.out.println("updates tab: " + texts + "\n   picture: " + Screens.shot(downloads.getWindow().getDecorView(), "updates-tab"));
        assertTrue(texts.toString(), texts.contains("Tile Puzzle"));
    }
}
