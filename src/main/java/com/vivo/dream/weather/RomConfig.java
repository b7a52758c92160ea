/*
 * Reads the ROM version string and the uninstall flag from system properties once, in a lazily
 * created shared instance, and answers version-gate questions from the stored string by prefix
 * tests. Nothing in the class sets the force flags, so they stay false and the answers come from
 * the properties alone.
 */
package com.vivo.dream.weather;

import android.text.TextUtils;

public class RomConfig {
    private boolean forceSupported = false;
    private boolean uninstallable = false;
    private boolean forceUninstallable = false;
    public String romVersion;

    public static RomConfig instance;

    private RomConfig() {
        romVersion = ReflectUtils.getSystemPropertyOrDefault("ro.vivo.rom.version", "unknown");
        String uninstallValue = ReflectUtils.getSystemPropertyOrDefault("ro.vivo.uninstall", "unknown");
        // Only the exact value yes counts; unknown or any other value leaves it false.
        uninstallable = "yes".equals(uninstallValue);
        DebugLog.logIfModel("WeatherCofig", "mRomVsersion = " + romVersion);
    }

    public static RomConfig getInstance() {
        if (instance == null) {
            synchronized (RomConfig.class) {
                instance = new RomConfig();
            }
        }
        return instance;
    }

    /**
     * rom >= 3.0
     */
    public boolean isRomSupported() {
        if (forceSupported) {
            return true;
        }
        if (TextUtils.isEmpty(romVersion)) {
            return false;
        }
        // Prefix test: "rom_1.0" and "rom_2.5" give false, while "rom_3.0", "rom_13.0" and the
        // fallback "unknown" give true.
        return !(romVersion.startsWith("rom_2.") || romVersion.startsWith("rom_1."));
    }

    public boolean isRomModern() {
        if (forceSupported) {
            return true;
        }
        if (TextUtils.isEmpty(romVersion)) {
            return false;
        }
        // Prefix test: "rom_3.5" gives false, "rom_4.0" and "rom_13.0" true.
        return !(romVersion.startsWith("rom_2.")
                || romVersion.startsWith("rom_1.")
                || romVersion.startsWith("rom_3."));
    }

    public boolean isUninstallable() {
        if (forceUninstallable) {
            return true;
        }
        return uninstallable;
    }


}
