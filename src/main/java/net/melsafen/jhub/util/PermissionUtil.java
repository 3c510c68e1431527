/*
 * Sends the user toward granting a permission: when the app targets API 23 or later it uses the
 * runtime permission request, otherwise it shows a dialog whose dismissal opens this app's system
 * settings page. The Activity and Fragment overloads mirror each other, so results return to
 * whichever one started them, through onRequestPermissionsResult or onActivityResult with the
 * caller's requestCode. hasPermission checks the grant with a helper chosen by the same target-SDK
 * test.
 */
package net.melsafen.jhub.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;

public class PermissionUtil {

    public static void requestPermission(final Activity activity, String permissionRationale, final int requestCode) {
        showPermissionSettingsDialog(activity, permissionRationale, requestCode, null);
    }

    /**
     * The detail text takes the rationale as its first format argument and the app name as its
     * second. Settings is opened from the dismiss listener handed to DialogPal, while
     * onCancelListener is passed through unchanged and is null when reached through
     * requestPermission.
     */
    public static void showPermissionSettingsDialog(final Activity activity, String permissionRationale, final int requestCode, final DialogInterface.OnCancelListener onCancelListener) {
        DialogPal.showAlert(activity,
                activity.getString(R.string.accept_permission),
                String.format(activity.getString(R.string.accept_permission_detail), permissionRationale, activity.getString(R.string.app_name)),
                activity.getString(R.string.setting),
                true,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Opens the app details settings screen for this package, built from a
                        // "package" scheme URI; the activity later receives requestCode in
                        // onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", JHubApp.me.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivityForResult(intent, requestCode);
                    }
                }, onCancelListener);
    }

    /**
     * The branch tests the app's target SDK, not the device's version; below 23 no runtime request
     * is made and the user is sent to settings instead.
     */
    public static void requestPermissionWithRationale(final Activity activity, String permission, String permissionRationale, final int requestCode) {
        if (isTargetSdkMarshmallow()) //is >= 23
        {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else // < 23
        {
            requestPermission(activity, permissionRationale, requestCode);
        }
    }




    public static void requestPermission(final Fragment fragment, String permissionRationale, final int requestCode) {
        showPermissionSettingsDialog(fragment, permissionRationale, requestCode, null);
    }

    /**
     * Mirrors the Activity version, but starts settings through the fragment so the result comes
     * back to the fragment's onActivityResult.
     */
    public static void showPermissionSettingsDialog(final Fragment fragment, String permissionRationale, final int requestCode, final DialogInterface.OnCancelListener onCancelListener) {
        DialogPal.showAlert(fragment.getContext(),
                fragment.getString(R.string.accept_permission),
                String.format(fragment.getString(R.string.accept_permission_detail), permissionRationale, fragment.getString(R.string.app_name)),
                fragment.getString(R.string.setting),
                true,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", JHubApp.me.getPackageName(), null);
                        intent.setData(uri);
                        fragment.startActivityForResult(intent, requestCode);
                    }
                }, onCancelListener);
    }

    public static void requestPermissionWithRationale(final Fragment fragment, String permission, String permissionRationale, final int requestCode) {
        if (isTargetSdkMarshmallow()) //is >= 23
        {
            // Requesting through the fragment routes the answer to the fragment's
            // onRequestPermissionsResult.
            fragment.requestPermissions(new String[]{permission}, requestCode);
        } else // < 23
        {
            requestPermission(fragment, permissionRationale, requestCode);
        }
    }


    private static boolean isTargetSdkMarshmallow() {
        return JHubApp.me.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * For older targets it uses PermissionChecker, which also looks at the app-op state the user
     * can revoke in settings.
     */
    public static boolean hasPermission(String permissionName) {
        if (isTargetSdkMarshmallow()) {
            return ContextCompat.checkSelfPermission(JHubApp.me, permissionName) == PackageManager.PERMISSION_GRANTED;

        } else {
            return PermissionChecker.checkSelfPermission(JHubApp.me, permissionName) == PermissionChecker.PERMISSION_GRANTED;
        }
    }
}
