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
        int baCount;
        int type;
        BrandInfo info;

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

        /** The logo url. */
        public String b() {
            return logoUrl;
        }
    }

    public static class ListBrandResult {
        List<BrandResult> brands = new ArrayList<>();
        BrandResult defaultBrand;
        int onlineCount;

        public BrandResult getDefaultBrand() {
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
