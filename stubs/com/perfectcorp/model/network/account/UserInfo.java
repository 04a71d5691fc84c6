/* Stand-in for the maker's model library: a community account's data, plain JSON data. */
package com.perfectcorp.model.network.account;

import android.net.Uri;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class UserInfo extends Model {
    public long id;
    public String displayName;
    public Uri avatarUrl;
    public String region;
    public String uniqueId;
    public Credit credit;

    /** The coins of the account. */
    public static class Credit extends Model {
        public Long credit;
        public Long timeLimitCoin;
    }

    /** The server's answer to a subscription check. */
    public static class CheckIAPResponse extends Model {
        public ArrayList<CheckIAPInfo> results;
    }

    /** The subscription state of one product. */
    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }
}
