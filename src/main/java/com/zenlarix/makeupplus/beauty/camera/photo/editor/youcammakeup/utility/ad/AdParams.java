package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad;

import com.pfAD.BaseAdParams;
import com.pfAD.PFADInitParam;

public class AdParams extends BaseAdParams
{
    public static class AdConfig
    {
        /**
         * Shared mutable instance handed out for every key by AdController.getAdConfig.
         */
        public static AdConfig defaultConfig = new AdConfig();
        /**
         * Width and height default to 0 until set.
         */
        public int timeoutSeconds = 20;
        public String label;
        public String url;
        public String imageUrl;
        public String iconUrl;
        public String name;
        public int width;
        public int height;
        /**
         * Launch count before the ad may show, and the most times it is shown; 0 until set.
         */
        public int minLaunchCount;
        public int maxShowCount;
        /**
         * The ad type, and the unit ids reported for it: type 26 reports unitId, others fallbackUnitId.
         */
        public int type;
        public String unitId;
        public String fallbackUnitId;
    }
    public interface AdInitListener
    {

    }

    public static PFADInitParam getBannerParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getInterstitialParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getNativeParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getRewardParams()
    {
        return PFADInitParam.create();
    }

    public static PFADInitParam getSplashParams()
    {
        return PFADInitParam.create();
    }
}
