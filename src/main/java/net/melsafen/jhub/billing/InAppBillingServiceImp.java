/*
 * Serves a billing AIDL interface to other apps by turning each call into store API requests and
 * returning Bundles keyed by RESPONSE_CODE. The query, buy and consume calls first run
 * checkSupported, which accepts API version 3 or higher. Query and consume resolve the caller's
 * package from the Binder calling uid, then run the network request on a new single-thread
 * executor and block the binder thread on Future.get, so a thrown failure becomes response code 6.
 * Server error 500 maps to 6, and other non-zero server error codes are lowered by 250. buyIntent
 * does no network work and returns a one-shot PendingIntent for the store's purchase activity.
 */
package net.melsafen.jhub.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import store.billing.api.aidl.IBillingService;

public class InAppBillingServiceImp extends IBillingService.Stub {
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("IInAppBillingServiceImp2");
    /**
     * Hosting service; it supplies the PackageManager and the Context used to create the
     * PendingIntent.
     */
    private InAppBillingService service;

    public InAppBillingServiceImp(InAppBillingService inAppBillingService) {
        service = inAppBillingService;
    }

    /**
     * @param packageName package name reported by the caller
     * @return the given package name if it belongs to the calling uid, otherwise the name of the calling uid,
     * or null if it cannot be resolved
     */
    private String getCallingPackageName(String packageName) {
        String callerPackageName = null;
        try {
            PackageManager pm = service.getPackageManager();
            int callingUid = Binder.getCallingUid();
            String[] uidPackages = pm.getPackagesForUid(callingUid);
            if (uidPackages != null && packageName != null) {
                for (String uidPackage : uidPackages) {
                    if (packageName.equals(uidPackage))
                        return packageName;
                }
            }
            callerPackageName = pm.getNameForUid(callingUid);
        } catch (Exception ex) {
            logger.error("failed to get calling app packageName", ex);
        }

        if (!packageName.equals(callerPackageName)) {
            // packageName suggested by dev is not equal to the calling app's PackageName
            logger.error("something wrong!, packageName suggested by dev is not equals to calling app PackageName!");
        }

        // The uid-derived name is returned even when it differs from the supplied packageName, and
        // it is null if the lookup threw; callers send this value to the server.
        return callerPackageName;
    }

    @Override
    public int checkSupported(int apiVersion, String packageName, String type) {
        // Only the version decides: packageName and type are ignored, so versions 3 and 5 pass,
        // while version 2 returns 3.
        if (apiVersion >= 3) {
            return 0; // BILLING_RESPONSE_RESULT_OK
        } else {
            logger.error("Billing not supported for apiversion: " + apiVersion);
            return 3; // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
        }
    }

    @Override
    public Bundle querySkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle) {

        Bundle resultBundle;

        int checkSupportedResult = checkSupported(apiVersion, packageName, type);
        if (checkSupportedResult != 0) {
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", checkSupportedResult);
            return resultBundle;
        }

        if (skusBundle == null) {
            logger.error("error: null bundle sent to getSkuDetails.");
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", 5);

            // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
            return resultBundle;
        }

        final Bundle detailsBundle = new Bundle();
        // A fresh single-thread pool is created for each call; the request runs on its thread
        // while this binder thread waits on future.get below.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        // Resolved here on the binder thread, because Binder.getCallingUid reports the remote
        // caller only on the thread handling the transaction, not inside the executor task.
        final String callingPackageName = getCallingPackageName(packageName);
        Future<Bundle> future = executor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() {
                // A bundle with no ITEM_ID_LIST is sent as an empty JSON array, "[]".
                ArrayList<String> skusList = skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (skusList == null)
                    skusList = new ArrayList<String>();

                // The SKU ids are serialized as a JSON array, for example ["a","b"], together with
                // the item type and the resolved package name.
                SonSkuDetails skuDetailsResponse = ApiService.getInstance().getSkuDetails(new Gson().toJson(skusList),
                        type, callingPackageName);

                if (skuDetailsResponse.getErrorCode() != null && skuDetailsResponse.getErrorCode() != 0) {
                    // server or api error
                    logger.error("query skuDetails returned error code " + skuDetailsResponse.getErrorCode());
                    if (skuDetailsResponse.getErrorCode() == 500) {
                        detailsBundle.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
                        // Server Error
                    } else {
                        // Non-500 error codes are lowered by 250, so a server code of 254 becomes
                        // response code 4.
                        detailsBundle.putInt("RESPONSE_CODE", skuDetailsResponse.getErrorCode() - 250);
                    }
                } else {
                    // normal result
                    try {
                        List<String> skus = skuDetailsResponse.getSkus();
                        // The cast needs getSkus to return an ArrayList; a ClassCastException or
                        // any other throwable is caught and reported as code 6.
                        detailsBundle.putStringArrayList("DETAILS_LIST", (ArrayList<String>) skus);
                        detailsBundle.putInt("RESPONSE_CODE", 0);
                    } catch (Throwable t) {
                        detailsBundle.putInt("RESPONSE_CODE", 6);
                        logger.error("failed parsing result", t);
                    }
                }
                return detailsBundle;
            }
        });

        try {
            // Blocks until the request finishes; an interrupt or an exception thrown out of call()
            // lands in the catch and gives code 6.
            return (Bundle) future.get();

        } catch (Throwable e) {
            logger.error("failed", e);
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
        }

        return resultBundle;
    }

    @Override
    public Bundle queryPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) {

        Bundle resultBundle;
        int checkSupportedResult = checkSupported(apiVersion, packageName, type);
        if (checkSupportedResult != 0) {
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", checkSupportedResult);
            return resultBundle;
        }

        ExecutorService executor = Executors.newFixedThreadPool(1);
        final String callingPackageName = getCallingPackageName(packageName);

        Future<Bundle> future = executor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() {
                try {
                    Bundle result = new Bundle();
                    AccountManager accountManager = AccountManager.get(JHubApp.me);
                    // Purchases are looked up for the signed-in store account; without one the
                    // result is code 6.
                    final Account account = AccountUtil.getAccount();
                    if (account != null) {
                        // Blocks on AccountManager for a token of this account's token type;
                        // getResult throws on failure, and the outer catch turns that into code 6.
                        Bundle bundle = accountManager.getAuthToken(account, "net.melsafen.account.token", null, null, null, null).getResult();
                        String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        // continuationToken is passed through so the server can return the next
                        // page of purchases.
                        SonPurchaseList purchasesResponse = ApiService.getInstance().getPurchases(authToken,
                                type, callingPackageName, continuationToken);
                        if (purchasesResponse.getErrorCode() != null
                                && purchasesResponse.getErrorCode() != 0) {
                            // server/api error
                            if (purchasesResponse.getErrorCode() == 500) {
                                logger.info("Server Error");
                                // Server Error
                                result.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
                            } else {
                                result.putInt("RESPONSE_CODE", purchasesResponse.getErrorCode() - 250);
                            }
                        } else {
                            // normal result
                            try {
                                // The item, purchase data and signature lists are copied in the
                                // order the server returns them; a list that is not an ArrayList
                                // fails the cast and gives code 6.
                                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                                        (ArrayList<String>) purchasesResponse.getSkus());
                                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                                        (ArrayList<String>) purchasesResponse.getPurchases());
                                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
                                        (ArrayList<String>) purchasesResponse.getSignatures());
                                result.putInt("RESPONSE_CODE", 0);
                            } catch (Exception e) {
                                logger.error("failed ", e);
                                result.putInt("RESPONSE_CODE", 6);
                            }
                        }
                    } else {
                        // no login
                        logger.error("no login to query purchases.");
                        result.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
                    }
                    return result;
                } catch (Exception e) {
                    logger.error("failed querying purchases", e);
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", 6);
                    return result;
                }
            }
        });

        try {
            return (Bundle) future.get();
        } catch (Throwable e) {
            logger.error("failed querying purchases", e);
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
        }

        return resultBundle;
    }

    @Override
    public Bundle buyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {

        Bundle resultBundle;

        int checkSupportedResult = checkSupported(apiVersion, packageName, type);
        if (checkSupportedResult != 0) {
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", checkSupportedResult);
            return resultBundle;
        }

        // The calling package name is checked here only for null; the name put into the intent is
        // the one resolved from the calling uid.
        if (sku == null || packageName == null || type == null) {
            resultBundle = new Bundle();
            resultBundle.putInt("RESPONSE_CODE", 5); // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
            return resultBundle;
        }

        // The purchase activity is addressed by an action string, and its extras carry the sku,
        // payload, type and resolved package name.
        Intent intent = new Intent("net.melsafen.jhub.jstore.activity.InAppActivity2");
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", developerPayload);
        intent.putExtra("type", type);

        final String callingPackageName = getCallingPackageName(packageName);
        intent.putExtra("packageName", callingPackageName);

        // A random request code stops the system from returning an earlier matching PendingIntent
        // whose extras would differ, and FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, new Random(System.currentTimeMillis()).nextInt(), intent,
                PendingIntent.FLAG_ONE_SHOT);
        resultBundle = new Bundle();
        resultBundle.putParcelable("BUY_INTENT", pendingIntent);
        resultBundle.putInt("RESPONSE_CODE", 0);

        return resultBundle;
    }

    @Override
    public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) {

        // type is passed as null because checkSupported ignores it.
        int checkSupportedResult = checkSupported(apiVersion, packageName, null);
        if (checkSupportedResult != 0) {
            return checkSupportedResult;
        }

        ExecutorService executor = Executors.newFixedThreadPool(1);

        final String callingPackageName = getCallingPackageName(packageName);
        // The worker returns a Bundle, and its RESPONSE_CODE is unwrapped into the int result
        // below.
        Future<Bundle> future = executor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() {
                try {

                    String authToken = null;
                    AccountManager accountManager = AccountManager.get(JHubApp.me);
                    final Account account = AccountUtil.getAccount();
                    if (account != null) {
                        Bundle bundle = accountManager.getAuthToken(account, "net.melsafen.account.token", null, null, null, null).getResult();
                        authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        Bundle result = new Bundle();

                        // A purchase is consumed by sending a delete request for its purchase
                        // token under the signed-in account.
                        SonSuccess response = ApiService.getInstance().deleteItem(authToken, purchaseToken,
                                callingPackageName);

                        if (response.getErrorCode() != null && response.getErrorCode() != 0) {
                            // server/api error
                            if (response.getErrorCode() == 500) {
                                logger.info("Server Error");
                                // Server Error
                                result.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
                            } else {
                                result.putInt("RESPONSE_CODE", response.getErrorCode() - 250);
                            }
                        } else {
                            // A null or zero error code counts as success.
                            result.putInt("RESPONSE_CODE", 0);
                        }
                        return result;
                    } else {
                        logger.error("failed consuming purchase: no login");
                        Bundle result = new Bundle();
                        result.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
                        return result;
                    }

                } catch (Throwable e) {
                    logger.error("failed consuming purchase", e);
                }
                // Reached only after a Throwable from the token or API calls has been logged.
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 6); // BILLING_RESPONSE_RESULT_ERROR
                return result;
            }
        });

        try {
            // Blocks until the worker finishes; a failure while waiting returns 6 directly.
            Bundle result = (Bundle) future.get();
            return result.getInt("RESPONSE_CODE");
        } catch (Throwable e) {
            logger.error("failed consuming", e);
            return 6; // BILLING_RESPONSE_RESULT_ERROR
        }
    }
}
