/*
 * Encodes device traits as bit masks. Each static table maps a feature name, ABI, GPU vendor,
 * screen size or density string to one bit of a long, and the mask methods OR together the bits of
 * every recognised input, skipping unknown strings. The static initializers fill the tables once,
 * when the class loads. Results are plain longs, so masks combine and compare with bitwise
 * operators.
 */
package net.melsafen.jhub;

import java.util.HashMap;
import java.util.List;

public class DeviceCapabilities {

    /**
     * Public and mutable, so any change to these maps alters what every later mask call returns.
     */
    public static HashMap<String, Long> featureFlags;
    public static HashMap<String, Long> abiFlags;
    public static HashMap<String, Long> screenSizeFlags;
    public static HashMap<String, Long> densityFlags;
    public static HashMap<String, Long> gpuFlags;

    static {
        // Bits run from 0 to 62 with bit 1 unassigned; since bit 63 is never used, every feature
        // mask stays non-negative.
        featureFlags = new HashMap<>();
        featureFlags.put("android.hardware.audio.low_latency", 1L << 0);
        featureFlags.put("android.hardware.bluetooth", 1L << 2);
        featureFlags.put("android.hardware.camera", 1L << 3);
        featureFlags.put("android.hardware.camera.autofocus", 1L << 4);
        featureFlags.put("android.hardware.camera.flash", 1L << 5);
        featureFlags.put("android.hardware.camera.front", 1L << 6);
        featureFlags.put("android.hardware.location", 1L << 7);
        featureFlags.put("android.hardware.location.network", 1L << 8);
        featureFlags.put("android.hardware.location.gps", 1L << 9);
        featureFlags.put("android.hardware.microphone", 1L << 10);
        featureFlags.put("android.hardware.nfc", 1L << 11);
        featureFlags.put("android.hardware.sensor.accelerometer", 1L << 12);
        featureFlags.put("android.hardware.sensor.barometer", 1L << 13);
        featureFlags.put("android.hardware.sensor.compass", 1L << 14);
        featureFlags.put("android.hardware.sensor.gyroscope", 1L << 15);
        featureFlags.put("android.hardware.sensor.light", 1L << 16);
        featureFlags.put("android.hardware.sensor.proximity", 1L << 17);
        // These two bits are also set unconditionally by getFeatureMask.
        featureFlags.put("android.hardware.screen.landscape", 1L << 18);
        featureFlags.put("android.hardware.screen.portrait", 1L << 19);
        featureFlags.put("android.hardware.telephony", 1L << 20);
        featureFlags.put("android.hardware.telephony.cdma", 1L << 21);
        featureFlags.put("android.hardware.telephony.gsm", 1L << 22);
        featureFlags.put("android.hardware.type.television", 1L << 23);
        featureFlags.put("android.hardware.faketouch", 1L << 24);
        featureFlags.put("android.hardware.faketouch.multitouch.distinct", 1L << 25);
        featureFlags.put("android.hardware.faketouch.multitouch.jazzhand", 1L << 26);
        featureFlags.put("android.hardware.touchscreen", 1L << 27);
        featureFlags.put("android.hardware.touchscreen.multitouch", 1L << 28);
        featureFlags.put("android.hardware.touchscreen.multitouch.distinct", 1L << 29);
        featureFlags.put("android.hardware.touchscreen.multitouch.jazzhand", 1L << 30);
        featureFlags.put("android.hardware.usb.host", 1L << 31);
        featureFlags.put("android.hardware.usb.accessory", 1L << 32);
        featureFlags.put("android.hardware.wifi", 1L << 33);
        featureFlags.put("android.software.live_wallpaper", 1L << 34);
        featureFlags.put("android.software.sip", 1L << 35);
        featureFlags.put("android.software.sip.voip", 1L << 36);
        featureFlags.put("android.hardware.audio.output", 1L << 37);
        featureFlags.put("android.hardware.audio.pro", 1L << 38);
        featureFlags.put("android.hardware.bluetooth_le", 1L << 39);
        featureFlags.put("android.hardware.camera.any", 1L << 40);
        featureFlags.put("android.hardware.camera.capability.manual_post_processing", 1L << 41);
        featureFlags.put("android.hardware.camera.capability.manual_sensor", 1L << 42);
        featureFlags.put("android.hardware.camera.capability.raw", 1L << 43);
        featureFlags.put("android.hardware.camera.external", 1L << 44);
        featureFlags.put("android.hardware.camera.level.full", 1L << 45);
        featureFlags.put("android.hardware.type.automotive", 1L << 46);
        featureFlags.put("android.hardware.type.watch", 1L << 47);
        featureFlags.put("android.hardware.fingerprint", 1L << 48);
        featureFlags.put("android.hardware.gamepad", 1L << 49);
        featureFlags.put("android.hardware.consumerir", 1L << 50);
        featureFlags.put("android.hardware.nfc.hce", 1L << 51);
        featureFlags.put("android.hardware.opengles.aep", 1L << 52);
        featureFlags.put("android.hardware.sensor.ambient_temperature", 1L << 53);
        featureFlags.put("android.hardware.sensor.hifi_sensors", 1L << 54);
        featureFlags.put("android.hardware.sensor.heartrate", 1L << 55);
        featureFlags.put("android.hardware.sensor.heartrate.ecg", 1L << 56);
        featureFlags.put("android.hardware.sensor.relative_humidity", 1L << 57);
        featureFlags.put("android.hardware.sensor.stepcounter", 1L << 58);
        featureFlags.put("android.hardware.sensor.stepdetector", 1L << 59);
        featureFlags.put("android.hardware.wifi.direct", 1L << 60);
        featureFlags.put("android.software.webview", 1L << 61);
        featureFlags.put("android.software.input_methods", 1L << 62);
    }

    static {
        // arm64 and arm64-v8a each have their own bit; the list [arm64-v8a, armeabi-v7a] gives 32
        // | 2 = 34.
        abiFlags = new HashMap<>();
        abiFlags.put("armeabi", 1L << 0);
        abiFlags.put("armeabi-v7a", 1L << 1);
        abiFlags.put("mips", 1L << 2);
        abiFlags.put("x86", 1L << 3);
        abiFlags.put("arm64", 1L << 4);
        abiFlags.put("arm64-v8a", 1L << 5);
        abiFlags.put("mips64", 1L << 6);
        abiFlags.put("x86_64", 1L << 7);
    }

    static {
        // Keys are lower case because getGpuMask lowercases the renderer name before matching
        // substrings.
        gpuFlags = new HashMap<>();
        gpuFlags.put("mali", 1L << 0);
        gpuFlags.put("adreno", 1L << 1);
        gpuFlags.put("powervr", 1L << 2);
        gpuFlags.put("tegra", 1L << 3);
    }

    static {
        screenSizeFlags = new HashMap<>();
        screenSizeFlags.put("small", 1L << 0);
        screenSizeFlags.put("normal", 1L << 1);
        screenSizeFlags.put("large", 1L << 2);
        screenSizeFlags.put("xlarge", 1L << 3);
    }

    static {
        densityFlags = new HashMap<>();
        // Keys are density values written as decimal strings and must match exactly: 240 maps to
        // bit 1, while 240dpi matches nothing.
        densityFlags.put("160", 1L << 0);
        densityFlags.put("240", 1L << 1);
        densityFlags.put("320", 1L << 2);
    }

    public static long getGpuMask(String gpuName) {
        long mask = 0L;

        // A null name yields 0, the same as a name that contains no known vendor.
        if (gpuName == null)
            return 0L;

        // Each key is tested as a substring, so one name can set several bits; Adreno (TM) 530
        // lowercases to a string containing adreno and gives 2.
        for (String gpuFlag : gpuFlags.keySet()) {
            if (gpuName.toLowerCase().contains(gpuFlag)) {
                Long ll = gpuFlags.get(gpuFlag);
                if (ll != null)
                    mask |= ll;
            }
        }

        return mask;
    }

    public static long getDensityMask(List<String> features) {
        long mask = 0L;

        // A null list is not guarded, so the for-each loop throws NullPointerException; an empty
        // list gives 0.
        for (String feat : features) {
            Long ll = densityFlags.get(feat);
            if (ll != null)
                mask |= ll;
        }

        return mask;
    }

    public static long getFeatureMask(List<String> features) {
        long mask = 0L;

        // Unknown names are skipped and repeats OR the same bit again, so neither order nor
        // duplicates change the result.
        for (String feat : features) {
            Long ll = featureFlags.get(feat);
            if (ll != null)
                mask |= ll;
        }

        // Both screen orientations are always added, so even an empty list returns (1 << 18) | (1
        // << 19) = 786432.
        mask |= (1L << 18);
        mask |= (1L << 19);

        return mask;
    }

    public static long getAbiMask(List<String> abis) {
        long mask = 0L;

        // Lookup is exact and case-sensitive; duplicate entries set the same bit again.
        for (String abi : abis) {
            Long ll = abiFlags.get(abi);
            if (ll != null)
                mask |= ll;
        }

        return mask;
    }

}
