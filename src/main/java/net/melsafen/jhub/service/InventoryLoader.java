/*
 * Fetches the user's subscription purchases on a background thread and keeps them in a static
 * SonInventory that isPurchased reads. startLoadInventory builds a loader and passes it to
 * AsyncTask.execute, whose run calls loadInventory. Until a load finishes, or when none of the
 * three subscribe flags is set, inventory stays null and isPurchased returns false.
 */
package net.melsafen.jhub.service;

import android.content.Context;
import android.os.AsyncTask;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonInventory;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.util.AccountUtil;

public class InventoryLoader implements Runnable {
    private static SonInventory inventory;
    private Context context;

    public InventoryLoader(Context context) {
        this.context = context;
    }

    public static InventoryLoader startLoadInventory(Context context) {
        InventoryLoader loader = new InventoryLoader(context);
        loader.executeAsync();
        return loader;
    }

    private void executeAsync() {
        AsyncTask.execute(this);
    }

    public static boolean isPurchased(String sku) {
        return inventory != null && inventory.hasPurchase(sku);
    }

    /**
     * Makes the network call on the calling thread. It queries "subs" purchases for this app's
     * package only when the movie, music or ugc subscribe resource is true.
     */
    public static void loadInventory(Context context) {
        if (context.getResources().getBoolean(R.bool.movie_subscribe) ||
        context.getResources().getBoolean(R.bool.music_subscribe) ||
        context.getResources().getBoolean(R.bool.ugc_subscribe)){
            SonPurchaseList purchases = ApiService.getInstance().getPurchases(AccountUtil.getAuthToken(), "subs", context.getPackageName(), null);
            inventory = new SonInventory(purchases);
        }
    }

    public void run() {
        loadInventory(context);
    }
}
