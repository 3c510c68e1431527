/*
 * Gathers device and network identifiers and hardware capability masks into a static header map
 * that is cached across calls, and copies them onto a ReqClientData request. getHeaderParams loads
 * the operator name and device id on first use, then builds the map from the screen layout, the
 * identifiers, the ABI, density and feature masks, the wlan0 MAC address and a GPU mask derived
 * from a stored renderer preference. fillClientData calls getHeaderParams first and then reads the
 * map back, parsing the masks from strings into longs. reload refreshes the identifiers and then
 * forces the map to be rebuilt.
 */
package net.melsafen.jhub;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.json.ReqClientData;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;

public class DeviceInfo {
    private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(
            "DeviceInfo");

    /**
     * Cached map returned by getHeaderParams; every value is stored as a String, which
     * fillClientData relies on when it casts and parses the entries.
     */
    private static HashMap<String, Object> headerParams = null;

    public static String networkOperator = null;
    public static String imei = null;
    /**
     * Advertising id, fetched lazily by getGaId and fetched again on each call while it is still
     * null or empty.
     */
    public static String gaId = null;

    public static String getGaId() {
        if (gaId == null || gaId.isEmpty())
            gaId = GeneralUtil.getAdvertisingId();
        return gaId;
    }

    /**
     * Returns the cached map unless invalidate is true or the cached gpuMask is missing or "0", so
     * a zero GPU mask makes every later call rebuild the map until a non-zero mask is produced.
     */
    public static Map<String, Object> getHeaderParams(boolean invalidate) {
        // Runs when either identifier is null; loadIdentifiers always leaves networkOperator
        // non-null, but a null device id keeps this branch running on later calls.
        if (imei == null || DeviceInfo.networkOperator == null)
            loadIdentifiers();

        if (!invalidate && headerParams != null && headerParams.get("gpuMask") != null
                && !headerParams.get("gpuMask").equals("0"))
            return headerParams;

        // The cache is replaced before filling, so if any step throws, the entries put so far are
        // kept and the partial map is cached and returned; gpuMask is put last, so an earlier
        // failure leaves it absent and forces a rebuild on the next call.
        headerParams = new HashMap<>();
        try {

            headerParams.put("layout", getScreenLayout());
            headerParams.put("imei", imei);
            headerParams.put("netIdent", networkOperator);

            // Masks are stored as decimal strings, for example a mask of 5 becomes "5", and
            // fillClientData parses them back.
            headerParams.put("nativeMask", String.valueOf(getNativeMask()));
            headerParams.put("densityMask", String.valueOf(getDensityMask()));
            headerParams.put("featureMask", String.valueOf(getFeatureMask()));

            headerParams.put("macAddress", getMacAddress());

            headerParams.put("gpuMask", String.valueOf(getGpuMask()));

        } catch (Exception e) {
            logger.error("unable to getHeaderParams", e);
        }

        return headerParams;
    }

    public static void fillClientData(ReqClientData reqClientData) {
        // Only the side effect is needed: it makes sure the static headerParams is populated
        // before it is read directly below.
        getHeaderParams(false);

        try {
            reqClientData.setBrand(Build.BRAND);
            reqClientData.setModel(Build.MODEL);
            reqClientData.setFingerprint(Build.FINGERPRINT);
            reqClientData.setApiLevel(Build.VERSION.SDK_INT);
            reqClientData.setOsRelease(Build.VERSION.RELEASE);
            reqClientData.setAndroidId(GeneralUtil.getAndroidId());
            reqClientData.setUserAgent(GeneralUtil.getUserAgent());
            reqClientData.setUserGAId(getGaId());

            reqClientData.setLayout((String) headerParams.get("layout"));
            reqClientData.setImei((String) headerParams.get("imei"));
            reqClientData.setNetIdent((String) headerParams.get("netIdent"));

            // Long.parseLong throws on a missing (null) entry; the catch below logs it, and the
            // setters already called keep the values they set.
            reqClientData.setNativeMask(Long.parseLong((String) headerParams.get("nativeMask")));
            reqClientData.setDensityMask(Long.parseLong((String) headerParams.get("densityMask")));
            reqClientData.setFeatureMask(Long.parseLong((String) headerParams.get("featureMask")));
            reqClientData.setMacAddress((String) headerParams.get("macAddress"));
            reqClientData.setGpuMask(Long.parseLong((String) headerParams.get("gpuMask")));

        } catch (Exception e) {
            logger.error("unable to setDeviceInfo", e);
        }
    }

    /**
     * Wraps the single current density, for example "480", in a list for
     * DeviceCapabilities.getDensityMask.
     */
    public static long getDensityMask() {
        List<String> densities = new ArrayList<String>();
        densities.add(getDensityDpi());
        return DeviceCapabilities.getDensityMask(densities);
    }

    public static String getDensityDpi() {
        DisplayMetrics dm = JHubApp.me.getResources().getDisplayMetrics();
        return "" + dm.densityDpi;
    }

    public static long getFeatureMask() {
        FeatureInfo[] fis =
                JHubApp.me.getPackageManager().getSystemAvailableFeatures();

        List<String> features = new ArrayList<String>();
        // A null feature array gives an empty list rather than a failure.
        if (fis != null) {
            for (FeatureInfo fi : fis) {
                features.add(fi.name);
            }
        }

        return DeviceCapabilities.getFeatureMask(features);
    }

    public static long getGpuMask() {
        return DeviceCapabilities.getGpuMask(PrefsHelper.getStringPref(JHubApp.me, "PREFS_GPU_RENDERER"));
    }

    /**
     * Returns the uppercase, colon-separated hardware address of the interface named wlan0,
     * matched case-insensitively; it returns an empty string if that interface reports no address,
     * and "02:00:00:00:00:00" if no such interface exists or enumeration throws.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
            .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format(Locale.US, "%02X:", aMac));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            logger.error("unable to getMacAddress", ex);
        }

        return "02:00:00:00:00:00";
    }

    /**
     * Collects ABI names from the legacy primary and secondary fields, from the abi3 and abi4
     * system properties (empty string when unset), and on API 21+ from every SUPPORTED_ABIS entry;
     * duplicates and empty strings are passed unchanged to DeviceCapabilities.getAbiMask.
     */
    public static long getNativeMask() {
        List<String> abis = new ArrayList<String>();
        abis.add(android.os.Build.CPU_ABI);
        abis.add(android.os.Build.CPU_ABI2);
        abis.add(DeviceUtils.getSystemProperty("ro.product.cpu.abi3", ""));
        abis.add(DeviceUtils.getSystemProperty("ro.product.cpu.abi4", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (android.os.Build.SUPPORTED_ABIS != null)
                for (String aBI : android.os.Build.SUPPORTED_ABIS) {
                    abis.add(aBI);
                }
        }

        return DeviceCapabilities.getAbiMask(abis);
    }

    public static String getScreenLayout() {
        Configuration config = JHubApp.me.getResources().getConfiguration();
        // Only the size bits of screenLayout are kept; any value not matched below maps to
        // "UNDEFINED".
        int screenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_LONG_MASK:
                return "LONG_MASK";
            case Configuration.SCREENLAYOUT_LONG_NO:
                return "LONG_NO";
            case Configuration.SCREENLAYOUT_LONG_YES:
                return "LONG_YES";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "LARGE";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "NORMAL";
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "SMALL";
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                return "UNDEFINED";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "XLARGE";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Reads the operator name and the device id. A telephony failure is only logged, and a null
     * operator is then replaced with "Unknown", so networkOperator is never null after this
     * returns.
     */
    public static void loadIdentifiers() {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) JHubApp.me.getSystemService(Context.TELEPHONY_SERVICE);
            DeviceInfo.networkOperator = telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            logger.error("unable to get info from telephonyManager", e);
        }

        imei = GeneralUtil.getDeviceId();

        if (DeviceInfo.networkOperator == null)
            DeviceInfo.networkOperator = "Unknown";
    }

    /**
     * Identifiers are refreshed first so that the rebuilt map, forced by passing true, picks up
     * the new values.
     */
    public static void reload() {
        DeviceInfo.loadIdentifiers();
        DeviceInfo.getHeaderParams(true);
    }

}
