/*
 * Banner advertising configuration: an ad-unit header (ID, rotation period, version, display cap)
 * plus a list of banner items, each carrying image and action URLs, long-valued timing fields,
 * app-version bounds, a tag and a nested start page of look GUIDs. Every class exposes getters
 * only over final fields. The no-argument constructors fill each field with an empty string, zero,
 * false or an empty list, so a default-built object never returns null from any getter, including
 * chained ones such as getWeekStartPage().getLookGUIDs().
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.banner;

import com.pf.common.annotation.KeepAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@KeepAnnotation
public final class BannerConfig {
    private final AdUnit adUnit;


    private final List<BannerItem> banners;

    public BannerConfig() {
        this.adUnit = new AdUnit();
        // Collections.emptyList() is immutable, so on a default-built config any attempt to add to
        // the list from getBanners() throws UnsupportedOperationException.
        this.banners = Collections.emptyList();
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    /**
     * Returns the stored list itself, not a copy, unlike StartPage.getLookGUIDs, so callers share
     * it with this object.
     */
    public List<BannerItem> getBanners() {
        return banners;
    }
    @KeepAnnotation
    public static class AdUnit {
        private final String adUnitID;
        private final int rotationPeriod;
        private final String adUnitVersion;
        private final int maxDisplayCount;

        /**
         * Defaults: an empty ID and version, and 0 for both the rotation period and the display
         * cap.
         */
        public AdUnit() {
            this.adUnitID = "";
            this.rotationPeriod = 0;
            this.adUnitVersion = "";
            this.maxDisplayCount = 0;
        }

        public String getAdUnitID() {
            return adUnitID;
        }

        public int getRotationPeriod() {
            return rotationPeriod;
        }

        public String getAdUnitVersion() {
            return adUnitVersion;
        }


        public int getMaxDisplayCount() {
            return maxDisplayCount;
        }
    }

    @KeepAnnotation
    public static final class BannerItem {
        private final String adUnitItemID;
        private final String adImageURL;
        private final String actionURL;
        private final String type;
        /**
         * The three long fields are passed through getters unchanged; no unit conversion or range
         * check happens in this class.
         */
        private final long rotationMS;
        private final long lastModified;
        private final long endDate;
        private final boolean queen;
        private final int displayLimitation;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final String tag;
        private final StartPage weekStartPage;
        private final String SKUGUID;
        private final String bannerTitle;

        /**
         * Every String is set to "" and every number to 0. queen is false, and weekStartPage gets
         * its own empty StartPage rather than null, so callers can chain into it without a null
         * check.
         */
        public BannerItem() {
            this.adUnitItemID = "";
            this.rotationMS = 0;
            this.endDate = 0;
            this.type = "";
            this.adImageURL = "";
            this.lastModified = 0;
            this.actionURL = "";
            this.queen = false;
            this.displayLimitation = 0;
            this.tag = "";
            this.minAppVersion = "";
            this.maxAppVersion = "";
            this.weekStartPage = new StartPage();
            this.SKUGUID = "";
            this.bannerTitle = "";
        }

        public String getAdUnitItemID() {
            return adUnitItemID;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getRotationMS() {
            return rotationMS;
        }

        public String getAdImageURL() {
            return adImageURL;
        }

        public long getLastModified() {
            return lastModified;
        }

        public String getType() {
            return type;
        }

        public String getActionURL() {
            return actionURL;
        }

        public String getMaxAppVersion() {
            return maxAppVersion;
        }

        public String getMinAppVersion() {
            return minAppVersion;
        }

        public String getTag() {
            return tag;
        }

        public StartPage getWeekStartPage() {
            return weekStartPage;
        }

        public String getSKUGUID() {
            return SKUGUID;
        }

        public String getBannerTitle() {
            return bannerTitle;
        }

        @KeepAnnotation
        public static class StartPage {
            private final List<String> lookGUID;

            private final String buttonText;

            public StartPage() {
                // This default list is immutable as well, which is why getLookGUIDs below hands
                // out a fresh ArrayList instead of the field.
                this.lookGUID = Collections.emptyList();
                this.buttonText = "";
            }

            // Returns a mutable copy of the look GUID list.
            public ArrayList<String> getLookGUIDs() {
                // Sized to the source list so addAll fills it without regrowing; for a default
                // StartPage the result is an empty ArrayList that callers can still add to, and
                // changes never reach the stored list.
                ArrayList<String> lookGUIDs=new ArrayList<>(lookGUID.size());
                lookGUIDs.addAll(lookGUID);
                return lookGUIDs;
            }

            public String getButtonText() {
                return buttonText;
            }
        }
    }
}
