/*
 * Static lookups of device, build, locale, screen and launch values, read from Build, string
 * resources, system settings and other helpers. Each method reads its value afresh on every call,
 * except the two device fields, which are fixed when the class is loaded.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push.PushListener;
import com.pf.common.utility.LanguageUtils;
import com.pf.common.utility.SessionIdProvider;

import java.util.Objects;
import java.util.TimeZone;

public enum Value {
    /**
     * The enum has no constants, so it cannot be instantiated and serves only as a holder of
     * static members.
     */
    ;
    public static final String deviceModel = Build.MODEL;
    public static final String deviceManufacturer = Build.MANUFACTURER;

    /**
     * Returns the resource value, unless the resource reads "Unknown", in which case the fixed
     * local value is returned instead.
     */
    public static String getSrNumber(final Context context) {
        final String UNKNOWN_SR = "YMK140514-01";
        String srNumber = context.getString(R.string.SR_NUMBER);
        if ("Unknown".equals(srNumber)) {
            srNumber = UNKNOWN_SR;
        }
        return srNumber;
    }

    /**
     * Falls back to the app version name only when the resource reads "Unknown"; the version name
     * is fetched even when it is not used.
     */
    public static String getBuildNumber(final Context context) {
        String buildNumber = Globals.getVersionName();
        String s = context.getString(R.string.BUILD_NUMBER);
        if ("Unknown".equals(s)) {
            s = buildNumber;
        }
        return s;
    }

    public static String getAppVersion() {
        return Globals.getVersionName();
    }

    /**
     * The app's language as "language_COUNTRY", e.g. en_US.
     */
    public static String getLanguage() {
        return LanguageUtils.getLanguageCode();
    }

    /**
     * The device's Android id, which stays the same for this app on this device.
     */
    public static String getPhoneId() {
        return Settings.Secure.getString(Globals.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's hardware serial number. From Android 8.0 it is only readable with the phone
     * state permission; without it the result is Build.UNKNOWN.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getHardwareId(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        }
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return Build.UNKNOWN;
        }
        return Build.getSerial();
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the session id provider's value, the same value YMKInitDomainHandler compares with
     * the formatted China locale.
     */
    public static String getPlatformInfo() {
        return SessionIdProvider.get();
    }

    /**
     * Formats the default display's size as width, a capital X, then height, for example
     * 1080X1920. requireNonNull throws if the window service is unavailable.
     */
    public static String getScreenSize(final Context context) {
        WindowManager wm =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = Objects.requireNonNull(wm).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x + "X" + size.y;
    }

    public static String getLaunchSource(final Context context) {
        return QuickLaunchPreferenceHelper.getLaunchSource(context);
    }

    public static String getPushToken() {
        return PushListener.getPushToken();
    }

    /**
     * Each constant carries a label; getLabel is package-private, so only this package reads it.
     */
    public enum VersionType {
        DEFAULT("for Android"), MAKEUP_COLLECTION("MakeupCollection");

        private final String type;

        VersionType(final String type) {
            this.type = type;
        }

        final String getLabel() {
            return type;
        }
    }
}
