/*
 * Static helpers that the rest of the SDK calls for file deletion, date arithmetic and formatting,
 * device and app facts, and version bookkeeping. getDeviceInfo builds one table of device and app
 * facts and caches it in a static field. getDeviceInfoJson, getAppInfo and logDeviceInfo all read
 * from that table. The version helpers strip trailing suffixes so that the stored and current SDK
 * versions can be compared by compareVersions. wasAppUpdated compares the package's last update
 * time with a value persisted in SharedSettings and caches its answer for the life of the process.
 */
package com.obvobex.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBHelpers {

    /**
     * Filled on the first getDeviceInfo call and reused afterwards, so whichever context is passed
     * first decides the package data.
     */
    private static Hashtable<String, String> deviceInfo;
    /**
     * JSON copy of deviceInfo, also built once and then reused.
     */
    private static JSONObject deviceInfoJson;
    /**
     * Null until wasAppUpdated first runs; after that it holds that call's answer for the rest of
     * the process.
     */
    private static Boolean appUpdated;

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries. Every
     * child is tried even after one fails, since the recursive call runs before the &&. Returns
     * true only if every deletion succeeded, and true for null.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        MIBLog.logEnter("MIBBhelpers");
        boolean deleted = true;
        boolean partialDeleted = true;

        if (fileOrDirectory == null) {
            return true;
        }
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                boolean del = deleteRecursive(new File(fileOrDirectory, child));
                partialDeleted = del && partialDeleted;
            }
        }
        deleted = fileOrDirectory.delete();
        return deleted && partialDeleted;
    }

    public static Date addMinutesToDate(Date min, int nbMin) {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.verbose("MIBBhelpers", "call method addMinutesToDate: date=" + min +
                ", min=" + nbMin);
        long ms = min.getTime();
        // The offset is in milliseconds; for example, -1440 minutes gives -86,400,000 ms, which is
        // one day earlier.
        ms += nbMin * 60 * 1000;
        return new Date(ms);
    }

    public static Date addMillisecondsToDate(Date date, int ms) {
        MIBLog.logEnter("MIBBhelpers");
        // A null date gives null back instead of a new Date.
        if (date == null)
            return null;
        MIBLog.verbose("MIBBhelpers", "call method addMillisecondsToDate: date=" + date +
                ", ms=" + ms);
        long msDate = date.getTime();
        msDate += ms;
        return new Date(msDate);
    }

    static boolean deletePath(final String rootPath, final String relativePath) {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.debug("MIBBhelpers", "Delete: " + relativePath);
        return deleteRecursive(resolveFile(rootPath, relativePath));
    }

    static File resolveFile(final String rootPath, final String relativePath) {
        MIBLog.logEnter("MIBBhelpers");
        // Plain string join; for example, root "/data/x" and relative "a/b" give "/data/x/a/b".
        return new File(rootPath + "/" + relativePath);
    }

    static boolean isNullOrEmpty(final String st) {
        return st == null || "".equals(st);
    }




    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as
     * hex.
     */
    public static String md5(final String s) throws NoSuchAlgorithmException {
        MIBLog.logEnter("MIBBhelpers");
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
        byte[] messageDigest = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : messageDigest) {
            hexString.append(Integer.toHexString(0xFF & aMessageDigest));
        }
        return hexString.toString();
    }

    static String getDataDirPath(final Context appContext) {
        MIBLog.logEnter("MIBBhelpers");
        // The parent of the app cache directory is the app's own data directory.
        File file = new File(appContext.getCacheDir().getParent());
        return file.getPath();
    }

    public static String convertDateToUTCString(Date dateToConvert, String dateFormat) {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.verbose("MIBBhelpers", "call method convertDateToUTCString: date=" +
                dateToConvert + (dateFormat == null ? "" : ", " + dateFormat));
        // The default pattern writes a literal Z, and the formatter's zone is UTC, so the text
        // really is UTC time.
        if (dateFormat == null)
            dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        DateFormat fmt = new SimpleDateFormat(dateFormat);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String res = fmt.format(dateToConvert);
        return res;
    }

    public static Date convertUTCDateStringToDate(String dateToConvert, String dateFormat) throws ParseException {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.verbose("MIBBhelpers", "call method convertUTCDateStringToDate: date=" +
                dateToConvert + (dateFormat == null ? "" : ", " + dateFormat));
        if (dateFormat == null)
            dateFormat = "yyyy-MM-dd'T'HH:mm:ss.S";
        DateFormat fmt = new SimpleDateFormat(dateFormat);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.parse(dateToConvert);
    }

    public static boolean isGeoLocalizationEnabled(Context context) {
        // From API 28 LocationManager reports this directly. Older releases read the LOCATION_MODE
        // secure setting, which is taken as off when it is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    public static String dateAsString(Date date, String dateFormat) {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.verbose("MIBBhelpers", "call method dateAsString: date=" +
                date + (dateFormat == null ? "" : ", " + dateFormat));
        if (dateFormat == null)
            dateFormat = "yyyy-MM-dd HH:mm:ss.SSSS";
        // The time zone is not set, so formatting uses the device default zone, unlike
        // convertDateToUTCString.
        DateFormat fmt = new SimpleDateFormat(dateFormat);
        String res = fmt.format(date);
        return res;
    }

    /**
     * Uninstalls the TA first, then destroys the service, then ends the process with System.exit.
     * The method never returns to its caller.
     */
    public static void deleteTaAndStopApp(final Context context) {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.info("MIBBhelpers", "Call method deleteTaAndStopApp");
        MIBTa.getInstance().uninstallTa(context);
        MIBManager.destroyService(null);
        System.exit(0);
    }

    public static Date stringAsDate(String dateAsString, String dateFormat) throws ParseException {
        MIBLog.logEnter("MIBBhelpers");
        MIBLog.verbose("MIBBhelpers", "call method dateAsString: date=" +
                dateAsString + (dateFormat == null ? "" : ", " + dateFormat));
        if (dateFormat == null)
            dateFormat = "yyyy-MM-dd HH:mm:ss";
        // Parses in the device default time zone; the default pattern has no fractional seconds.
        DateFormat fmt = new SimpleDateFormat(dateFormat);
        return fmt.parse(dateAsString);
    }


/**
 * Returns the cached table when it exists; otherwise it builds the table once from the build
 * constants, the package info and the app-on-device id, then stores it.
 */
static Hashtable<String, String> getDeviceInfo(final Context appContext) {
    MIBLog.logEnter("MIBBhelpers");
    if (deviceInfo != null)
        return deviceInfo;

    String packageName = appContext.getApplicationContext().getPackageName();

    deviceInfo = new Hashtable<String, String>();

    deviceInfo.put("MIB_SDK_VERSION", "4.11.8-store");

    deviceInfo.put("MIB_SDK_IS_DEBUG", "no");

        deviceInfo.put("APP_PKG_NAME", packageName);

    deviceInfo.put("MIB_SDK_FLAVOR", "_FOR_CUSTOMERS_StoreProtection_INCLUDE_INBLUE_DEPENDENCY_");

    try {
        PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
        String version = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        // APP_VERSION is left out of the table in that case, while APP_VERSION_CODE is still
        // added.
        if (version != null) // a manifest may have no versionName
            deviceInfo.put("APP_VERSION", version);
        deviceInfo.put("APP_VERSION_CODE", String.valueOf(versionCode));
    } catch (PackageManager.NameNotFoundException e) {
        MIBLog.debug("MIBBhelpers", "Cannot get package info", e);
    }

    deviceInfo.put("OS_VERSION", System.getProperty("os.version"));
    deviceInfo.put("VERSION_INCREMENTIAL", android.os.Build.VERSION.INCREMENTAL);
    deviceInfo.put("OS_API_LEVEL", String.valueOf(android.os.Build.VERSION.SDK_INT));
    deviceInfo.put("DEVICE", android.os.Build.DEVICE);
    deviceInfo.put("MODEL", android.os.Build.MODEL);
    deviceInfo.put("PRODUCT", android.os.Build.PRODUCT);
    deviceInfo.put("ANDROID_VERSION", android.os.Build.VERSION.RELEASE);
    deviceInfo.put("BRAND", android.os.Build.BRAND);
    deviceInfo.put("DISPLAY", android.os.Build.DISPLAY);
    deviceInfo.put("HARDWARE", android.os.Build.HARDWARE);
    deviceInfo.put("BUILD ID", android.os.Build.ID);
    deviceInfo.put("MANUFACTURER", android.os.Build.MANUFACTURER);
    deviceInfo.put("ANDROID_ID", MIBManager.getInstance().getUniqueAppOnDeviceId(appContext));
    return deviceInfo;
}

    static JSONObject getDeviceInfoJson(final Context appContext) {
        MIBLog.logEnter("MIBBhelpers");
        if (deviceInfoJson != null)
            return deviceInfoJson;
        // Stored before it is filled, so the next call returns this object whether or not each put
        // succeeded.
        deviceInfoJson = new JSONObject();
        Hashtable<String, String> deviceInfo = getDeviceInfo(appContext);
        Iterator<String> itr = deviceInfo.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                deviceInfoJson.put(key, deviceInfo.get(key));
            } catch (JSONException e) {
                MIBLog.debug("MIBBhelpers", "getDeviceInfoJson / cannot add value", e);
            }
        }
        return deviceInfoJson;
    }

    /**
     * The app and SDK part of the device info: APP_PKG_NAME, APP_VERSION, APP_VERSION_CODE,
     * MIB_SDK_VERSION, MIB_SDK_FLAVOR and MIB_SDK_IS_DEBUG.
     */
    static JSONObject getAppInfo(final Context appContext) {
        // Works on a copy, so retainAll removes keys only from the copy and the cached table keeps
        // every entry. A key that was never added, such as APP_VERSION, is simply missing from the
        // result.
        Hashtable<String, String> appInfo = new Hashtable<>(getDeviceInfo(appContext));
        appInfo.keySet().retainAll(Arrays.asList("APP_PKG_NAME", "APP_VERSION", "APP_VERSION_CODE",
                "MIB_SDK_VERSION", "MIB_SDK_FLAVOR", "MIB_SDK_IS_DEBUG"));
        return new JSONObject(appInfo);
    }

    private static int getBatteryLevel(final Context appContext) {
        BatteryManager bm = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
        // Remaining capacity as a percentage, used here only for the log line.
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return batLevel;
    }

    static void logDeviceInfo(final Context appContext) {
        MIBLog.logEnter("MIBBhelpers");
        Hashtable<String, String> deviceInfo = getDeviceInfo(appContext);
        // Hashtable gives no defined key order, so the log lines can appear in any order.
        Iterator<String> itr = deviceInfo.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            MIBLog.info("DEVICE_INFO", (key + ": " + deviceInfo.get(key)));

        }
        MIBLog.info("MIBBhelpers", "BATTERY_LEVEL: " +
                getBatteryLevel(appContext) + "%");
    }

    static boolean isDeviceLocked(final Context appContext) {
        MIBLog.logEnter("MIBBhelpers");
        boolean isLocked = false;
        // Usually with activity we can use isKeyguardLocked
        KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        // A restricted keyguard counts as locked. Otherwise a screen that is not interactive also
        // counts as locked.
        isLocked = km.inKeyguardRestrictedInputMode();
        if (!isLocked) {
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            isLocked = !powerManager.isInteractive();
        }
        return isLocked;
    }

    static boolean isNetworkAvailable(final Context appContext) {
        MIBLog.logEnter("MIBBhelpers");
        ConnectivityManager connectivityManager
                = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        // With no connectivity manager or no active network, the method reports false; a
        // connecting network counts as available.
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }


    static boolean isAppInForeground(final Context appContext) {
        String currentPackageName = appContext.getPackageName();
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;
        // The answer comes from the first process listed at foreground importance: true only if
        // its process name equals this package name.
        for (ActivityManager.RunningAppProcessInfo appInfo : processes) {
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return currentPackageName.equals(appInfo.processName);
            }
        }
        return false;
    }

    static String getSdkVersion() {
        String sdkVersion = "4.11.8-store";
        // Drop the trailing non-numeric suffix
        sdkVersion = sdkVersion.replaceAll("[^0-9]*$", "");
        return sdkVersion;
    }

    static String getLastSdkVersion() {
        try {
            String lastSdkVersion = SharedSettings.getString("MIBSdkVersion");
            // Strips the stored value the same way as getSdkVersion, so the two can be passed to
            // compareVersions. Missing, empty or unreadable values give null.
            return isNullOrEmpty(lastSdkVersion) ? null :
                    lastSdkVersion.replaceAll("[^0-9]*$", "");
        } catch (MIBException e) {
            MIBLog.debug("MIBBhelpers", "Cannot get mib sdk version in shared settings", e);
            return null;
        }
    }

    static int getLastAndroidVersion() {
        try {
            String lastAndroidVer = SharedSettings.getString("LastAndroidVersion");
            // -1 means no stored API level, either because it is missing or because it could not
            // be read.
            return isNullOrEmpty(lastAndroidVer) ? -1 : Integer.parseInt(lastAndroidVer);
        } catch (MIBException e) {
            MIBLog.debug("MIBBhelpers", "Cannot get the last android api level from shared settings", e);
            return -1;
        }
    }

    static int getAndroidApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    static String[] splitVersion(final String version) {
        return version.split("[.]");
    }

    /**
     * Records the current SDK version and API level, which getLastSdkVersion and
     * getLastAndroidVersion read on a later run.
     */
    static void storeSdkVersion() {
        try {
            SharedSettings.putString("MIBSdkVersion", getSdkVersion());
            SharedSettings.putInt("LastAndroidVersion", getAndroidApiLevel());
        } catch (MIBException e) {
            MIBLog.debug("MIBBhelpers", "Failed to update mib sdk version in shared settings", e);
        }
    }

    /**
     * Needs both versions to have at least three dot-separated numeric parts, and only the first
     * three are compared. They are compared as numbers: "4.11.8" against "4.9.2" ties on 4, then
     * 11 > 9 returns 1.
     */
    static int compareVersions(final String version1, final String version2) {
        if (version1.equals(version2))
            return 0;
        String[] v1 = splitVersion(version1);
        String[] v2 = splitVersion(version2);
        int i = 0;

        for (; i < 3; i++) {
            if (Integer.parseInt(v1[i]) > Integer.parseInt(v2[i]))
                return 1;
            if (Integer.parseInt(v1[i]) < Integer.parseInt(v2[i]))
                return -1;
        }
        return 0;
    }

    static boolean wasAppUpdated(final Context appContext) {
        if (appUpdated != null)
            return appUpdated;

        try {
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getApplicationContext().getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            String storedLastUpdateTime = SharedSettings
                    .getString("LAST_UPDATE_TIME");
            // When no time was stored, as on a first run, the install time is used; on a fresh
            // install it equals lastUpdateTime, so the answer is false.
            long lastUpdateTime = packageInfo.firstInstallTime;
            if (storedLastUpdateTime != null)
                lastUpdateTime = Long.parseLong(storedLastUpdateTime);
            // The current update time is stored before the comparison, so the next process
            // compares against this run's value.
            SharedSettings.putString("LAST_UPDATE_TIME",
                    Long.toString(packageInfo.lastUpdateTime));
            appUpdated = lastUpdateTime != packageInfo.lastUpdateTime;
            return appUpdated;
        } catch (MIBException e) {
            MIBLog.debug("MIBBhelpers", "Cannot update LAST_UPDATE_TIME key in " +
                    "shared settings", e);
        } catch (PackageManager.NameNotFoundException e) {
            MIBLog.error("MIBBhelpers", "Cannot read package info");
        }
        // If any error was caught earlier the method reports the app as updated.
        appUpdated = Boolean.TRUE;
        return appUpdated;
    }

}
