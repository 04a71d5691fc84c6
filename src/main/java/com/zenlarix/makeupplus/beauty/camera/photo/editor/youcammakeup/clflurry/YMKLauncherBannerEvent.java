/*
 * Sends "YMK_Launcher_Banner" events for launcher banners. A BannerEventBuilder collects the
 * operation, banner id, media status, ad source and position, and its send lays them over the base
 * parameters. Alongside, a static flag records whether the banner area is on screen; callers read
 * it with isBannerShown and write it with setBannerShown.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * "YMK_Launcher_Banner": a launcher banner shown, clicked or slid. Whether the banner area is on
 * screen is kept so that only a change to visible counts as a show.
 */
public class YMKLauncherBannerEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), CLICK("click"), SLIP("slip");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum BannerStatus {
        IMAGE("image"), VIDEO("video"), NOT_LIVE("not_live");

        private final String name;

        BannerStatus(String name) {
            this.name = name;
        }
    }

    /**
     * Volatile, so a value set on one thread is seen by isBannerShown on another without locking.
     */
    private static volatile boolean bannerShown;

    private YMKLauncherBannerEvent(Map<String, String> params) {
        super("YMK_Launcher_Banner", "4");
        final Map<String, String> all = createBaseParams();
        // Builder keys are copied after the base parameters and replace any base key of the same
        // name.
        all.putAll(params);
        setParams(all);
    }

    public static boolean isBannerShown() {
        return bannerShown;
    }

    public static void setBannerShown(boolean shown) {
        bannerShown = shown;
    }

    public static final class BannerEventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public BannerEventBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        public BannerEventBuilder setBannerId(String bannerId) {
            params.put("banner_id", bannerId);
            return this;
        }

        public BannerEventBuilder setStatus(BannerStatus status) {
            params.put("status", status.name);
            return this;
        }

        public BannerEventBuilder setAdSource(String adSource) {
            params.put("ad_source", adSource);
            return this;
        }

        /**
         * The banner's place and the number of banners.
         */
        public BannerEventBuilder setBanner(LauncherBannerRequest.Banner banner) {
            // Both numbers are written as decimal strings: a banner at position 2 of 5 gives
            // position "2" and total "5".
            params.put("position", String.valueOf(banner.getPosition()));
            params.put("total", String.valueOf(banner.getTotal()));
            return this;
        }

        public void send() {
            new YMKLauncherBannerEvent(params).send();
        }
    }
}
