/*
 * Parses "major.minor.patch" strings into Version values, compares them and decides whether an
 * update is needed. The current version is read once from the stored version history by
 * loadCurrentVersion. Until that has run and found a parseable entry, getCurrentVersion returns
 * INVALID and isNewerThanCurrent returns false.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.utility.Log;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils
{
    public static final Version MINIMUM_VERSION;
    /**
     * Stays INVALID until loadCurrentVersion parses a stored entry.
     */
    private static Version currentVersion;
    public static final Comparator<Version> VERSION_COMPARATOR;
    /**
     * Set in a finally block, so the load runs at most once. This holds even when the history is
     * empty or parsing throws, and later calls then return immediately.
     */
    private static boolean loaded;

    static {
        MINIMUM_VERSION = new Version(5, 30, 0);
        VersionUtils.currentVersion = Version.INVALID;
        VERSION_COMPARATOR = new Comparator<Version>() {
            @Override
            public int compare(final Version version, final Version version2) {
                return compareVersions(version, version2);
            }

            public int compareVersions(final Version version, final Version version2) {
                // Objects.equal also treats two nulls as equal. Otherwise fields are compared in
                // order by subtraction. For example, 5.30.0 against 5.4.9 gives 30 - 4 = 26, which
                // is positive.
                if (Objects.equal(version, version2)) {
                    return 0;
                }
                if (version.major != version2.major) {
                    return version.major - version2.major;
                }
                if (version.minor != version2.minor) {
                    return version.minor - version2.minor;
                }
                return version.patch - version2.patch;
            }
        };
    }

    public static void loadCurrentVersion() {
        if (VersionUtils.loaded) {
            return;
        }
        try {
            final String versionHistory = QuickLaunchPreferenceHelper.getVersionHistory();
            if (TextUtils.isEmpty(versionHistory)) {
                return;
            }
            // The stored value is ';'-separated; the last entry is the current version.
            final int lastIndex = versionHistory.lastIndexOf(";");
            int start;
            // For "5.29.0;5.30.1" the last ';' is at index 6, so parsing starts at 7 and reads
            // "5.30.1". A ';' at index 0 leaves start at 0, and a trailing ';' leaves an empty
            // tail; both parse to INVALID.
            if (lastIndex > 0) {
                start = lastIndex + 1;
            }
            else {
                start = 0;
            }
            VersionUtils.currentVersion = parseVersion(versionHistory.substring(start, versionHistory.length()));
        }
        finally {
            VersionUtils.loaded = true;
        }
    }

    public static Version getCurrentVersion() {
        return VersionUtils.currentVersion;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    // Parses "major.minor.patch" with an optional suffix; returns Version.INVALID otherwise.
    public static Version parseVersion(CharSequence group) {
        if (TextUtils.isEmpty(group)) {
            return Version.INVALID;
        }
        // The pattern needs three dot-separated digit runs, then allows any trailing text. Both
        // "5.30.1-beta" and "5.30.1beta" give 5.30.1, while "5.30" fails.
        final Matcher matcher = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-?[\\w|\\W]*?$").matcher(group);
        if (!matcher.matches()) {
            return Version.INVALID;
        }
        final int[] array = new int[3];
        for (int i = 0; i < array.length; ++i) {
            group = matcher.group(i + 1);
            // A digit run too large for an int makes parseInt throw NumberFormatException instead
            // of returning INVALID.
            array[i] = Integer.parseInt(group.toString());
        }
        return new Version(array[0], array[1], array[2]);
    }

    public static boolean isUpdateNeeded(final CharSequence buildVersionText, final CharSequence latestVersionText) {
        final Version buildVersion = parseVersion(buildVersionText);
        // This identity check works because parseVersion returns the INVALID constant itself. A
        // parsed "0.0.0" is a new object that is equal to INVALID but not identical, so it passes
        // this check.
        if (buildVersion == Version.INVALID) {
            Log.e("VersionUtils", "Build version \"" + buildVersionText + "\" is a invalid version.");
            return false;
        }
        final Version latestVersion = parseVersion(latestVersionText);
        if (latestVersion == Version.INVALID) {
            Log.e("VersionUtils", "Latest version \"" + latestVersionText + "\" is a invalid version.");
            return false;
        }
        // An equal or newer build returns false, and only a strictly older build needs an update.
        // For example, build 5.30.0 against latest 5.31.0 returns true.
        if (VersionUtils.VERSION_COMPARATOR.compare(buildVersion, latestVersion) >= 0) {
            Log.info("VersionUtils", "Newest build!!");
            return false;
        }
        return true;
    }

    public static boolean isNewerThanCurrent(final Version version) {
        // The identity comparison with INVALID guards the case where no current version was
        // loaded. isNewerThan is strict, so an equal version returns false.
        return Version.INVALID != getCurrentVersion() && version.isNewerThan(getCurrentVersion());
    }

    public static final class Version
    {
        public static final Version INVALID;
        public final int major;
        public final int minor;
        public final int patch;

        static {
            // 0.0.0 is the marker that parseVersion and getCurrentVersion return when no version
            // is known.
            INVALID = new Version(0, 0, 0);
        }

        public Version(final int major, final int minor, final int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public boolean equals(final Object o) {
            boolean b = true;
            if (this == o) {
                return true;
            }
            if (!(o instanceof Version)) {
                return false;
            }
            final Version version = (Version)o;
            // All three fields must match, which matches the fields hashCode combines.
            if (this.major != version.major || this.minor != version.minor || this.patch != version.patch) {
                b = false;
            }
            return b;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.major, this.minor, this.patch);
        }

        boolean isNewerThan(final Version version) {
            // Comparison is lexicographic by field, so 6.0.0 is newer than 5.99.99, and equal
            // versions are not newer.
            return this.major > version.major || (this.major == version.major && this.minor > version.minor) || (this.major == version.major && this.minor == version.minor && this.patch > version.patch);
        }

        @Override
        public String toString() {
            return this.major + "." + this.minor + "." + this.patch;
        }
    }
}
