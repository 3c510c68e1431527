package net.melsafen.jhub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import jhubserver.StoreServer;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.service.JBookDownloadService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The way to a book: the store's stand-in, a signed-in user, the detail page's download, the library. */
final class Books {

    private Books() {
    }

    /** A store server of the test's own (so that what it marks paid stays its own), a signed-in "sara". */
    static StoreServer serve() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StoreServer server = new StoreServer(0, new File("stubs/server/catalog.json"));
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFS_HOST_HTTPS", server.url())
                .putString("PREFS_RES_HTTP", server.url()).commit();
        JSonService.savePublicKeyPref(server.publicKey());
        ServerUrls.loadHostUrl();
        ServerUrls.loadResUrl();
        // as after sign-in: the account with the ticket the server gave
        SonSign sign = new SonSign();
        sign.setUserName("sara");
        sign.setTicket("ticket-sara");
        AccountUtil.addAccount(sign, new Bundle());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** The item's detail page, once it shows the item. */
    static Activity details(String type, long uuid) throws Exception {
        Activity details = Screens.start(GeneralUtil.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid,
                null, null, null, null, null, null, null, null, null));
        for (int i = 0; i < 100 && details.findViewById(R.id.contentPanel).getVisibility() != View.VISIBLE; i++)
            Screens.idle(50);
        return details;
    }

    /** Clicks the detail page's button, runs the download service that it starts, waits for the book. */
    static void download(Activity details, long uuid) throws Exception {
        details.findViewById(R.id.btnBuy).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = null;
        for (int i = 0; i < 100 && (service == null
                || !JBookDownloadService.class.getName().equals(service.getComponent().getClassName())); i++) {
            Screens.idle(50);
            service = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(JBookDownloadService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 200 && BookContentService.getInstance().getContent(uuid) == null; i++)
            Screens.idle(50);
        Screens.idle(300);
    }

    /** The library page of the type (its "My library"), with its list of books. */
    static RecyclerView library(String type) throws Exception {
        Activity library = Screens.start(GeneralUtil.createIntroShopIntent(RuntimeEnvironment.getApplication(), type, true));
        RecyclerView list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            Screens.idle(50);
            list = shownList(library.getWindow().getDecorView());
        }
        Screens.shot(library.getWindow().getDecorView(), "library-" + type);
        return list;
    }

    private static RecyclerView shownList(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() > 0)
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = shownList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }
}
