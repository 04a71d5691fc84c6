/* Stand-in for the maker's social-network library: user (customer and advisor) queries of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.util.List;

public final class DoNetworkUser {
    private DoNetworkUser() {
    }

    public static class Result<T> {
        T results;
        List<String> reviews;

        public T getResults() {
            return results;
        }

        public List<String> getReviews() {
            return reviews;
        }
    }

    /** An advisor (plain data). */
    public static class BAInfo {
        UserInfo userInfo;
        boolean online;
        StoreInfo storeInfo = new StoreInfo();

        public static BAInfo create(boolean online, long userId, String avatar, String name) {
            BAInfo info = new BAInfo();
            info.online = online;
            info.userInfo = new UserInfo();
            info.userInfo.id = userId;
            info.userInfo.avatar = avatar;
            info.userInfo.name = name;
            return info;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public boolean isOnline() {
            return online;
        }

        /** The advisor's store; its id is -1 for an advisor without a store. */
        public StoreInfo getStoreInfo() {
            return storeInfo;
        }

        /** The advisor's user id; a missing user info throws, as a failed parse does. */
        public long getId() {
            return userInfo.getId();
        }
    }

    public static class UserInfo {
        long id;
        String avatar;
        String name;

        public long getId() {
            return id;
        }

        public String getDisplayName() {
            return name;
        }

        public String getAvatarUrl() {
            return avatar;
        }
    }

    public static class CustomerInfo {
        long customerId;
        UserInfo userInfo;

        public long getCustomerId() {
            return customerId;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }

    /** An advisor's store; -1 stands for no store. */
    public static class StoreInfo {
        long id = -1L;

        public long getId() {
            return id;
        }
    }

    /** A user's ratings: how many were given and their sum. */
    public static class Stats {
        int ratingCount;
        int ratingTotal;

        public int getRatingCount() {
            return ratingCount;
        }

        public int getRatingTotal() {
            return ratingTotal;
        }
    }

    public static class GiftGroup {
        Long groupId;
        Condition condition;

        public Long getGroupId() {
            return groupId;
        }

        public Condition getCondition() {
            return condition;
        }
    }

    public static class Condition {
        String type;
        String on;
        int enterTimes;

        /** The visit to the user page on which the gift is offered. */
        public int getEnterTimes() {
            return enterTimes;
        }

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }
    }

    /** What a gift is: its amount, picture, title and description. */
    public static class GiftInfo {
        long amount;
        String imageUrl;
        String title;
        String description;

        public long getAmount() {
            return amount;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class GiftDetail {
        Condition condition;
        boolean received;
        long id;
        GiftInfo info;

        public long getId() {
            return id;
        }

        public GiftInfo getInfo() {
            return info;
        }

        public Condition getCondition() {
            return condition;
        }

        public boolean isReceived() {
            return received;
        }
    }

    public static PromisedTask<?, ?, Result<List<BAInfo>>> listCalledBA(Object... args) {
        return unavailable("listCalledBA");
    }

    public static PromisedTask<?, ?, Result<List<BAInfo>>> listBa(Object... args) {
        return unavailable("listBa");
    }

    public static PromisedTask<?, ?, Result<List<CustomerInfo>>> listCustomer(Object... args) {
        return unavailable("listCustomer");
    }

    public static PromisedTask<?, ?, Result<List<String>>> getCustomerReviews(String token) {
        return unavailable("getCustomerReviews");
    }

    public static PromisedTask<?, ?, Result<Stats>> queryStats(long userId) {
        return unavailable("queryStats");
    }

    public static PromisedTask<?, ?, Result<List<GiftGroup>>> listGiftGroup() {
        return unavailable("listGiftGroup");
    }

    public static PromisedTask<?, ?, Result<List<GiftDetail>>> getGiftDetail(Object... args) {
        return unavailable("getGiftDetail");
    }

    public static PromisedTask<?, ?, Void> claimGift(Object... args) {
        return unavailable("claimGift");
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
