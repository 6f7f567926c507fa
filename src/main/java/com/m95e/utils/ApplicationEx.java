/*
 * Holds process-wide app state in static fields and manages the theme folder of files the web
 * views load. getApplication runs initialize once, filling the device id, density, package name,
 * version and user agent. It then applies a theme staged by saveTheme, and extracts the APK's
 * bundled theme if that is newer than the installed one. Under the files directory, "theme" is the
 * live copy, ".theme" holds a saved package until the next start, and "temp" holds an APK
 * extraction until it replaces "theme". Both extractors copy only entries under "assets/theme/"
 * and skip any that would land outside their target folder.
 */
package com.m95e.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationEx extends Application {

    public static final String SettingsFile  = "settings.txt";
    public static final String TempName     = "temp";
    public static final String ThemeName    = "theme";
    public static String       AppName;
    public static String       AppVersion;
    public static String       AppFilePath;
    public static String       PackageName;
    public static String       UserAgent;
    public static String       TAG;
    /**
     * Device id from getUUID: the IMEI, else the Wi-Fi MAC address, else an empty string.
     */
    public static String       UUID;
    public static float        DisplayDensity;
    private static ApplicationEx _instance   = null;
    /**
     * The first activity passed to getApplication; updateApkTheme reads the assets and the APK
     * path through it.
     */
    private static Activity    _activity     = null;

    private static String getUUID(ActivityEx activity) {
        // Generate UUID from IMEI
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tm.getDeviceId();
        if (uuid == null || uuid.equals("")) { // no IMEI, try MAC
            WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            uuid = wifi.getConnectionInfo().getMacAddress();
            if (uuid == null) uuid = "";
        }
        return uuid;
    }

    /**
     * Only the first call initializes; later calls return the same instance, whatever activity
     * they pass.
     */
    public static ApplicationEx getApplication(ActivityEx activity) {
        if (_instance == null) initialize(activity);
        return _instance;
    }

    private static void initialize(ActivityEx activity) {
        _activity = activity;
        _instance = new ApplicationEx();
        // onCreate is called directly on the new instance here, not by the system.
        _instance.onCreate();
        try {
            UUID = getUUID(activity);

            // get dp
            DisplayDensity = activity.getResources().getDisplayMetrics().density;

            // get PackageName,TAG
            PackageName = activity.getApplicationContext().getPackageName();
            TAG = PackageName;

            // get app file path
            AppFilePath = activity.getFilesDir().getPath();

            // get app version
            AppVersion = activity.getPackageManager().getPackageInfo(PackageName, 0).versionName;

            // For example, package "a.b.app" at version "1.0" gives "app/1.0 Webkit/1.0(Android
            // <release>; <brand>/<model>)".
            UserAgent = String.format("%s/%s Webkit/1.0(%s %s; %s/%s)",
                    PackageName.substring(PackageName.lastIndexOf('.') + 1), AppVersion, "Android",
                    android.os.Build.VERSION.RELEASE, android.os.Build.BRAND, android.os.Build.MODEL);

            // The staged theme is applied first, so updateApkTheme compares the APK theme with it
            // rather than with the theme it replaced.
            updateSavedTheme();
            updateApkTheme();
        } catch (Exception e) {
            Log.e(TAG, "ApplicationEx.initialize: " + e.toString());
        }
    }

    /**
     * A staged folder counts as complete only if it contains settings.txt; then the live theme is
     * cleared and the staged folder renamed into its place. Always returns true.
     */
    public static boolean updateSavedTheme() {
        String sDestTempPath = AppFilePath + File.separator + "." + ThemeName;
        String sDestThemePath = AppFilePath + File.separator + ThemeName;

        if (new File(sDestTempPath + File.separator + SettingsFile).exists()) {
            Helper.clearFolderEx(new File(sDestThemePath));
            new File(sDestTempPath).renameTo(new File(sDestThemePath));
        }

        return true;
    }

    /**
     * Extracts a downloaded package into ".theme" for updateSavedTheme to apply at the next
     * initialize. On any error it clears the staging folder, deletes the package file and returns
     * false.
     */
    public static boolean saveTheme(String packagePath) {
        String sDestTempPath = AppFilePath + File.separator + "." + ThemeName;
        boolean result = false;
        ZipInputStream zipInputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            Helper.clearFolder(new File(sDestTempPath));

            int i;
            int bufLen = 4096;
            String zipEntryName;
            ZipEntry zipEntry;
            byte[] buf;
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(packagePath)));

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                zipEntryName = zipEntry.getName();
                if (zipEntryName.startsWith("assets/" + ThemeName + "/")) {
                    String sDestTempFile;
                    // strip the "assets/theme/" prefix
                    zipEntryName = zipEntryName.substring(zipEntryName.indexOf("assets/" + ThemeName + "/") + ("assets/" + ThemeName + "/").length());
                    sDestTempFile = sDestTempPath + File.separator + zipEntryName;
                    // Canonical paths catch names such as "../x" that resolve outside the staging
                    // folder, and those entries are skipped.
                    if (!isInsideFolder(new File(sDestTempPath), new File(sDestTempFile))) continue;
                    // Everything before the last separator is the entry's parent folder, which is
                    // created before the file.
                    String sDestTempLongPath = sDestTempFile.substring(0, sDestTempFile.lastIndexOf(File.separator));
                    File fTemp = new File(sDestTempLongPath);
                    fTemp.mkdirs();

                    fTemp = new File(sDestTempFile);
                    // The staging folder was cleared first, so an existing file here means a
                    // duplicate entry; only its first copy is written.
                    if (!fTemp.exists() && fTemp.createNewFile()) {
                        outputStream = new BufferedOutputStream(new FileOutputStream(fTemp), bufLen);
                        buf = new byte[bufLen];
                        while ((i = zipInputStream.read(buf, 0, bufLen)) != -1) {
                            outputStream.write(buf, 0, i);
                        }
                        outputStream.flush();
                        outputStream.close();
                    }
                }
            }

            zipInputStream.close();

            result = true;
        } catch (Exception e) {
            close(outputStream);
            close(zipInputStream);
            Helper.clearFolderEx(new File(sDestTempPath));
            new File(packagePath).delete();
        }

        return result;
    }

    /**
     * Extracts the APK's own theme into "temp" and swaps it in as "theme", unless the installed
     * theme's version is at least as new. An empty installed version, as when no settings file
     * exists, always leads to extraction.
     */
    public static boolean updateApkTheme() throws JSONException {
        String currentVersion = getCurrentSettings().optString("version");
        if (!currentVersion.equals("")) {
            String filename = ApplicationEx.ThemeName + File.separator + ApplicationEx.SettingsFile;
            JSONObject packageSettings = new JSONObject(Helper.getStringFromAssets(_activity, filename));
            String packageVersion = packageSettings.getString("version");
            // Zero or less means the APK theme is not newer, so nothing is extracted and the call
            // counts as success.
            if (compareVersion(packageVersion, currentVersion) <= 0) return true;
        }
        String packagePath = _activity.getPackageCodePath();
        String sDestTempPath = AppFilePath + File.separator + TempName;
        String sDestThemePath = AppFilePath + File.separator + ThemeName;

        boolean result = false;
        ZipInputStream zipInputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            Helper.clearFolder(new File(sDestTempPath));

            int i;
            int bufLen = 4096;
            String zipEntryName;
            ZipEntry zipEntry;
            byte[] buf;
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(packagePath)));

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                zipEntryName = zipEntry.getName();
                if (zipEntryName.startsWith("assets/" + ThemeName + "/")) {
                    String sDestTempFile;
                    // strip the "assets/theme/" prefix
                    zipEntryName = zipEntryName.substring(zipEntryName.indexOf("assets/" + ThemeName + "/") + ("assets/" + ThemeName + "/").length());
                    sDestTempFile = sDestTempPath + File.separator + zipEntryName;
                    if (!isInsideFolder(new File(sDestTempPath), new File(sDestTempFile))) continue;
                    String sDestTempLongPath = sDestTempFile.substring(0, sDestTempFile.lastIndexOf(File.separator));
                    new File(sDestTempLongPath).mkdirs();

                    File fTemp = new File(sDestTempFile);
                    if (!fTemp.exists() && fTemp.createNewFile()) {
                        outputStream = new BufferedOutputStream(new FileOutputStream(fTemp), bufLen);
                        buf = new byte[bufLen];
                        while ((i = zipInputStream.read(buf, 0, bufLen)) != -1) {
                            outputStream.write(buf, 0, i);
                        }
                        outputStream.flush();
                        outputStream.close();
                    }
                }
            }

            zipInputStream.close();

            // The live theme is replaced only after the whole archive has been extracted; a
            // failure leaves it untouched and clears "temp" instead.
            Helper.clearFolderEx(new File(sDestThemePath));

            File fTemp = new File(sDestTempPath);
            fTemp.renameTo(new File(sDestThemePath));

            result = true;
        } catch (Exception e) {
            Log.e(TAG, "ApplicationEx.updateApkTheme: " + e.toString());
            close(outputStream);
            close(zipInputStream);
            Helper.clearFolderEx(new File(sDestTempPath));
        }

        return result;
    }

    /**
     * Closes quietly: null is skipped and close errors are ignored, for use on error paths.
     */
    private static void close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Compares dot-separated numbers part by part. When the shared parts match, the version with
     * more parts wins, so "1.2.1" against "1.2" returns 1, and "1.3" against "1.10" returns -1. A
     * non-numeric part returns 0, which callers treat as equal.
     */
    private static int compareVersion(String packageVersion, String currentVersion) {
        int result = 0;
        try {
            String[] packageParts = packageVersion.split("\\.");
            String[] currentParts = currentVersion.split("\\.");
            for (int index = 0; index < Math.min(packageParts.length, currentParts.length); index++) {
                if (Integer.parseInt(packageParts[index]) > Integer.parseInt(currentParts[index])) return 1;
                else if (Integer.parseInt(packageParts[index]) < Integer.parseInt(currentParts[index])) return -1;
            }
            return packageParts.length - currentParts.length;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads theme/settings.txt under the files directory; a missing or unparsable file yields an
     * empty object, so callers see blank optional values.
     */
    public static JSONObject getCurrentSettings() {
        JSONObject object;
        try {
            String filename = AppFilePath + File.separator + ApplicationEx.ThemeName + File.separator
                    + ApplicationEx.SettingsFile;
            object = new JSONObject(Helper.getStringFromFile(filename));
        } catch (Exception e) {
            object = new JSONObject();
        }
        return object;
    }

}
