package net.melsafen.jhub;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;

import net.melsafen.jhub.jstore.activity.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn -B test -Dtest=StartRun): starts the store server's stand-in
 * with its DNS responder, then has Robolectric start the app from the launcher as a user would,
 * through the splash and the intro to the dashboard, and opens the drawer. Each screen's visible
 * texts are printed and its picture is written to target/start-N-NAME.png. Not a test (the name
 * matches no test pattern), so mvn -B test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    private int screen;

    private void show(Activity activity, View texts, String name) throws Exception {
        print(texts, name + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println("   picture: " + Screens.shot(activity.getWindow().getDecorView(), "start-" + screen + "-" + name));
    }

    private void show(View window, String name) throws Exception {
        print(window, name);
        System.out.println("   picture: " + Screens.shot(window, "start-" + screen + "-" + name));
    }

    private void print(View view, String name) {
        screen++;
        System.out.println("== screen " + screen + ": " + name);
        for (String text : Screens.texts(view))
            System.out.println("   " + text);
    }

    @Test
    public void run() throws Exception {
        StartTest.startServer();
        StartTest.startServer().startCloud(); // the push and chat socket (cm.appstore.example, by the hosts file)

        Activity splash = Screens.launch();
        show(splash, splash.getWindow().getDecorView(), "splash");

        Activity intro = Screens.next(splash, 5000);
        show(intro, intro.getWindow().getDecorView(), "intro");
        for (int i = 0; i < 3; i++) {
            intro.findViewById(R.id.imgNext).performClick();
            Screens.frames(intro, 1000);
            show(intro, intro.getWindow().getDecorView(), "intro");
        }
        intro.findViewById(R.id.btnStart).performClick();

        DashboardActivity dashboard = (DashboardActivity) Screens.next(intro, 5000);
        List<String> page = StartTest.awaitSections(dashboard);
        Dialog campaign = ShadowDialog.getLatestDialog();
        if (campaign != null && campaign.isShowing()) {
            show(campaign.getWindow().getDecorView(), "campaign");
            campaign.dismiss();
            Screens.idle(500);
        }
        show(dashboard, dashboard.getWindow().getDecorView(), "dashboard");
        System.out.println("   the dashboard's page, scrolled to its end:");
        for (String text : page)
            System.out.println("   " + text);

        dashboard.findViewById(R.id.btnUser).performClick();
        Screens.frames(dashboard, 1500);
        show(dashboard, dashboard.findViewById(R.id.drawerView), "drawer");
    }
}
