/*
 * Gathers device helpers: a device id that falls back from the telephony id to a serial system
 * property read by reflection, and then to a digit id derived from that serial, plus two rewrites
 * of Persian-Arabic letters and digits.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String deviceid;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, including a null context or manager, is caught and treated like
            // a missing id, so the serial fallback runs.
            deviceid = telephonyManager.getDeviceId();
        } catch (Exception e) {
            deviceid = null;
            Log.w("AcmeFW#SystemUtils", "Unbale to get DeviceId", e);
        }
        if (deviceid == null) {
            // The inner call runs first, so ril.serialnumber is the default for ro.serialno, and
            // fifteen zeros are the last default.
            String serial = getSystemProperty("ro.serialno",
                    getSystemProperty("ril.serialnumber", "000000000000000"));
            // Only the all-zero default is returned as is; any real serial becomes a 15-digit id.
            if (!"000000000000000".equals(serial)) {
                deviceid = generateFallbackId(serial);
            } else {
                deviceid = serial;
            }
        }
        return deviceid;
    }

    public static String normalizePersianChars(String str) {
        return str.replace((char) 0x06CC, (char) 0x064A).replace((char) 0x06A9,
                (char) 0x0643);
    }

    public static String getSystemProperty(String propName, String defVal) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            String prop = (String) get.invoke(SystemProperties, propName, defVal);
            return prop;
        } catch (Exception e) {
            return defVal;
        }
    }

    public static String toPersianDigits(String str) {
        if (str != null) {
            int n;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                n = str.charAt(i);
                if (n >= 48 && n <= 57) {
                    // shift ASCII digits to Extended Arabic-Indic digits
                    n += 1728;
                    buf.append((char) n);
                } else {
                    buf.append((char) n);
                }
            }
            str = buf.toString();
        }
        return str;
    }

    // Derives a numeric id prefixed with "99" from the serial's characters
    private static String generateFallbackId(String serial) {
        char[] chars = serial.toCharArray();
        // E.g. serial "A1": 1 + 65×1 = 66, then 66 + 49×10 = 556, formatted as "990000000000556";
        // the modulo keeps sum below 10^13 so the padded part stays 13 digits.
        long sum = 1;

        for (int i = 0; i < chars.length; i++) {
            sum += ((long) chars[i]) * Math.pow(10, i);
            sum %= 10000000000000L;
        }
        return String.format(Locale.US, "99%013d", sum);
    }
}
