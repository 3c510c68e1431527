/*
 * Plays the part of another installed app that calls the store's billing service over a raw
 * binder, with Robolectric faking the caller's uid and package. call writes each argument as a
 * generated AIDL proxy would and returns the reply after its exception header; bundle reads a
 * nullable Bundle from that reply. The single test runs the transactions in order: the support
 * check, product details, a buy intent, the buy screens up to an unpaid order, then purchase
 * listing and consumption before and after the server marks that order paid.
 */
package net.melsafen.jhub.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import jhubserver.StoreServer;
import net.melsafen.jhub.AccountJobs;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.billing.InAppBillingService;
import net.melsafen.jhub.jstore.activity.BuyInAppActivity;
import net.melsafen.jhub.jstore.activity.InAppActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Another app (org.example.units) binds the billing service and calls it as its AIDL proxy would:
 * product details, a buy intent that ends unpaid, and purchases only once the server has one.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

    private static final String APP = "org.example.units";

    /** One call through the binder, written as the client's proxy of IBillingService writes it. */
    static Parcel call(IBinder binder, int method, Object... args) throws Exception {
        // Integers and Strings are written bare. A Bundle gets a 1 flag first, as AIDL does for a
        // non-null parcelable. A null argument falls through to writeString and goes out as a null
        // string.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken("store.billing.api.aidl.IBillingService");
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof Bundle) {
                data.writeInt(1);
                ((Bundle) arg).writeToParcel(data, 0);
            } else {
                data.writeString((String) arg);
            }
        }
        // AIDL numbers methods from FIRST_CALL_TRANSACTION in declaration order, so method is the
        // zero-based position in the interface. readException rethrows any exception the service
        // wrote; otherwise it moves past the header to the result.
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0);
        reply.readException();
        return reply;
    }

    static Bundle bundle(Parcel reply) {
        // A leading zero int stands for a null Bundle, the mirror of the flag that call writes.
        return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    }

    @Test
    public void anotherAppGetsDetailsBuysUnpaidAndConsumesWhatWasPaid() throws Exception {
        StoreServer server = AccountJobs.server();
        AccountJobs.signIn("sara");
        PackageInfo other = new PackageInfo();
        other.packageName = APP;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = APP;
        // The same uid ties together the installed package, the uid-to-package maps and the
        // calling uid below, so the service sees its caller as APP.
        other.applicationInfo.uid = 10123;
        ShadowPackageManager packages = Shadows.shadowOf(JHubApp.me.getPackageManager());
        packages.installPackage(other);
        packages.setPackagesForUid(10123, APP);
        packages.setNameForUid(10123, APP);
        Intent bind = new Intent().setClassName(JHubApp.me, InAppBillingService.class.getName());
        // The service must be exported, or another app could not bind it on a device.
        assertTrue(JHubApp.me.getPackageManager().resolveService(bind, 0).serviceInfo.exported);
        // onBind is called directly on the built service, so no ServiceConnection is involved.
        // setCallingUid then makes every call below arrive from uid 10123.
        IBinder binder = Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind);
        ShadowBinder.setCallingUid(10123);

        // Each call passes 3 and then the package before its own arguments. Method 0 answers with
        // a bare int, and 0 is the answer expected here.
        assertEquals(0, call(binder, 0, 3, APP, "inapp").readInt());
        Bundle skus = new Bundle();
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("gold_100", "no_such_sku")));
        // Two SKUs are asked for and only one comes back, so an unknown SKU is dropped rather than
        // reported.
        Bundle details = bundle(call(binder, 1, 3, APP, "inapp", skus));
        assertEquals(1, details.getStringArrayList("DETAILS_LIST").size());
        assertTrue(details.getStringArrayList("DETAILS_LIST").get(0).contains("\"productId\":\"gold_100\""));

        // The buy intent is a PendingIntent. Robolectric's shadow gives back the Intent inside it,
        // which is resolved to its activity and then started with that class set explicitly.
        PendingIntent buy = bundle(call(binder, 3, 3, APP, "gold_100", "inapp", "payload")).getParcelable("BUY_INTENT");
        Intent buyIntent = Shadows.shadowOf(buy).getSavedIntent();
        String screen = JHubApp.me.getPackageManager().resolveActivity(buyIntent, 0).activityInfo.name;
        Activity inApp = AccountJobs.start(new Intent(buyIntent).setClassName(JHubApp.me, screen));
        assertTrue(inApp instanceof InAppActivity2);
        Activity pay = AccountJobs.next(inApp);
        assertTrue(pay instanceof BuyInAppActivity);
        assertTrue(AccountJobs.tap(pay.getWindow().getDecorView(), pay.getString(R.string.buy_by_credit) + " Hub"));
        assertTrue(AccountJobs.dialogShows("Unpaid: no payment was made."));

        // The unpaid order is not yet a purchase: the list is empty, and consuming its token
        // answers 8.
        assertEquals(0, bundle(call(binder, 2, 3, APP, "inapp", null)).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        assertEquals(8, call(binder, 4, 3, APP, "token-1101").readInt()); // not owned
        // The unpaid order is taken to be 1101, with token token-1101. Once the server marks it
        // paid it is listed and can be consumed once, after which the list is empty again.
        server.markPaid(1101);
        Bundle purchases = bundle(call(binder, 2, 3, APP, "inapp", null));
        assertEquals(Arrays.asList("gold_100"), purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        assertEquals(0, call(binder, 4, 3, APP, "token-1101").readInt());
        assertEquals(0, bundle(call(binder, 2, 3, APP, "inapp", null)).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }
}
