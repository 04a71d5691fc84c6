/* Stand-in for the maker's social-network library: brand queries of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DoNetworkBrand {
    private DoNetworkBrand() {
    }

    public static class Result<T> {
        T result;

        public T getResult() {
            return result;
        }

        /** Short form of getResult. */
        public T b() {
            return result;
        }
    }

    public static class BrandResult {
        long id;
        int baCount;
        int type;
        int price;
        String serviceHours;
        String description;
        BrandInfo info;
        PocInfo pocInfo;

        public long getId() {
            return id;
        }

        /** Same as getId. */
        public long getBrandId() {
            return id;
        }

        /** Coins a call costs; 0 for a free brand. */
        public int getPrice() {
            return price;
        }

        /** Same as getPrice. */
        public int getCoinPerMin() {
            return price;
        }

        /** The number of the brand's advisors online now. */
        public int getOnlineBaCount() {
            return baCount;
        }

        /** Same as getOnlineBaCount. */
        public int getAvailableBaCount() {
            return baCount;
        }

        /** The service hours, as VideoConsultationUtility.isInServiceHours reads them. */
        public String getServiceHours() {
            return serviceHours;
        }

        public String getDescription() {
            return description;
        }

        public BrandInfo getBrandInfo() {
            return info;
        }

        public PocInfo getPocInfo() {
            return pocInfo;
        }

        public int getType() {
            return type;
        }

        public BrandInfo getBrand() {
            return info;
        }

        public int getBaCount() {
            return baCount;
        }

        /** The brand's details. */
        public BrandInfo b() {
            return info;
        }
    }

    public static class BrandInfo {
        String name;
        String logoUrl;

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return logoUrl;
        }

        public String getImageUrl() {
            return logoUrl;
        }

        /** The logo url. */
        public String b() {
            return logoUrl;
        }
    }

    /** The brand's partner-campaign details: banners, icon and live chat. */
    public static class PocInfo {
        boolean poc;
        String pocBrand;
        String liveChatUrl;
        String bannerUrl;
        String singleBannerUrl;

        public boolean isPoc() {
            return poc;
        }

        public String getPocBrand() {
            return pocBrand;
        }

        public String getLiveChatUrl() {
            return liveChatUrl;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        public String getSingleBannerUrl() {
            return singleBannerUrl;
        }
    }

    public static class ListBrandResult {
        List<BrandResult> brands = new ArrayList<>();
        BrandResult defaultBrand;
        int onlineCount;

        public BrandResult getDefaultBrand() {
            return defaultBrand;
        }

        /** Same as getDefaultBrand. */
        public BrandResult getBrand() {
            return defaultBrand;
        }

        public int getOnlineCount() {
            return onlineCount;
        }

        public List<BrandResult> getBrands() {
            return brands;
        }
    }

    public static class ServiceHoursResult {
        String result;

        /** The service hours, as VideoConsultationUtility.isInServiceHours reads them. */
        public String getResult() {
            return result;
        }
    }

    public static class Look {
        String name;
        String imageUrl;

        public String getName() {
            return name;
        }

        public android.net.Uri getImageUrl() {
            return imageUrl != null ? android.net.Uri.parse(imageUrl) : null;
        }
    }

    public static PromisedTask<?, ?, ServiceHoursResult> queryServiceHours() {
        return unavailable("queryServiceHours");
    }

    public static PromisedTask<?, ?, ListBrandResult> listBrand(Object... args) {
        return unavailable("listBrand");
    }

    public static PromisedTask<?, ?, ListBrandResult> listBrands(Object... args) {
        return unavailable("listBrands");
    }

    public static PromisedTask<?, ?, Result<BrandResult>> getBrand(long brandId, boolean clearCache) {
        return unavailable("getBrand");
    }

    /** Short form of getBrand. */
    public static PromisedTask<?, ?, Result<BrandResult>> a(long brandId) {
        return unavailable("getBrand");
    }

    /** The consultation service is not available: the task fails the way a failed request does. */
    private static <T> PromisedTask<?, ?, T> unavailable(final String call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                cancel(new PromisedTask.TaskError(new IOException(call + ": consultation service not available")));
                return null;
            }
        }.execute(null);
    }
}
