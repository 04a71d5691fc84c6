/* Stand-in for the maker's social-network library: member data on the community server. There
 * is no server, so every request fails. */
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.UserSetting;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class NetworkUser {
    private NetworkUser() {
    }

    public static PromisedTask<?, ?, Void> updatePrivacySetting(String token, Boolean messageNotFollowed, Boolean autoFollow) {
        return unavailable("updatePrivacySetting");
    }

    public static PromisedTask<?, ?, UserSetting> getUserSetting(Long userId) {
        return unavailable("getUserSetting");
    }

    public static PromisedTask<?, ?, UserInfo> userInfo(Object... args) {
        return unavailable("userInfo");
    }

    public static PromisedTask<?, ?, UserInfo> queryUserInfo(Object... args) {
        return unavailable("queryUserInfo");
    }

    /** The products for the acne result, as the server's JSON. */
    public static PromisedTask<?, ?, String> getAcneProducts(Object... args) {
        return unavailable("getAcneProducts");
    }

    public static PromisedTask<?, ?, String> queryAcneProducts(Object... args) {
        return unavailable("queryAcneProducts");
    }

    public static PromisedTask<?, ?, Void> deleteRecord(String token, String type, String id) {
        return unavailable("deleteRecord");
    }

    public static PromisedTask<?, ?, Void> deleteUserData(String token, String type, String id) {
        return unavailable("deleteUserData");
    }

    public static PromisedTask<?, ?, Void> updateIapStatus(String token, String status, String purchaseToken) {
        return unavailable("updateIapStatus");
    }

    public static PromisedTask<?, ?, UserInfo.CheckIAPResponse> checkIAP(String token) {
        return unavailable("checkIAP");
    }

    /** The community service is not available: the task fails the way a failed request does. */
    private static <T> PromisedTask<?, ?, T> unavailable(final String call) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T run(Void v) {
                cancel(new PromisedTask.TaskError(new IOException(call + ": community service not available")));
                return null;
            }
        }.execute(null);
    }
}
