/*
 * Groups plain data holders, all extending Model, for in-app purchase state and event requests.
 * Most request types pair an event id string eid with a payload object or list. The Payload types
 * carry product ids, purchase and restore state, download status, and device or app info. Most
 * constructors only assign their arguments, but a few replace null or empty strings with "" so
 * those fields are never null. Lists stay null unless assigned, except that PidList's no-argument
 * constructor creates an empty one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

public class IAPStruct {
    /**
     * Wraps one product id; the no-argument constructor leaves pid null.
     */
    public static final class IapItem extends Model {
        public String pid;

        public IapItem() {
        }

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    /**
     * Pairs a product id with a status string; the no-argument constructor leaves both null.
     */
    public static final class IapPurchase extends Model {
        public String pid;

        public IapPurchase() {
        }

        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }

        public String status;
    }

    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    public static final class ProList extends Model {
        public ArrayList<IapItem> pro;
    }

    public static final class PidList extends Model {
        public ArrayList<IapItem> pids;

        /**
         * Starts with an empty list so items can be added without a null check; the other
         * constructor keeps whatever list it is given, null included.
         */
        public PidList() {
            pids = new ArrayList<>();
        }

        public PidList(ArrayList<IapItem> pids) {
            this.pids = pids;
        }
    }

    /**
     * Restore payload: the restored product ids together with the resulting subscribed and pro
     * state.
     */
    public static final class PayloadIapRestore extends Model {
        public ArrayList<IapItem> pids;

        public PayloadIapState iapState;

        public PayloadIapRestore() {
        }

        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }

    /**
     * Has no no-argument constructor, so both flags must be supplied whenever it is built.
     */
    public static final class PayloadIapState extends Model {
        public boolean subscribed;
        public boolean pro;

        public PayloadIapState(boolean subscribed, boolean pro) {
            this.subscribed = subscribed;
            this.pro = pro;
        }
    }

    public static final class PayloadIapPurchase extends Model {
        public IapPurchase purchase;
        public PayloadIapState iapState;
        public PidList restore;

        public PayloadIapPurchase() {
        }

        /**
         * Takes restore before iapState, the reverse of the field order, so arguments must be
         * passed in this parameter order.
         */
        public PayloadIapPurchase(IapPurchase purchase, PidList restore, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = restore;
            this.purchase = purchase;
        }
    }

    /**
     * payload is typed as Model, so any of the Payload classes can be sent under one event id.
     */
    public static final class BCEventAppRequest extends Model {
        public String eid;
        public Model payload;
    }

    /**
     * Same shape as BCEventAppRequest but with a list of per-product info entries.
     */
    public static final class IapInfoRequest extends Model {
        public String eid;
        public List<PayloadIapInfo> payload;
    }

    public static final class PayloadIapInfo extends Model {
        public String pid;
        public String price;
        public String amount;
        public boolean purchase;

        /**
         * price and amount are stored as the given strings, with no parsing or normalization.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean purchase) {
            this.pid = pid;
            this.price = price;
            this.amount = amount;
            this.purchase = purchase;
        }
    }

    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;

        public PayloadPreviewInfo(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;

        /**
         * Package-private, so only code in this package can build it. A null or empty title
         * becomes "", while the two counts are kept as given.
         */
        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        public PayloadDeeplinkPreviewInfo payload;
    }

    public static final class PayloadDownload extends Model {
        public String guid;
        public String status;

        /**
         * Both strings are normalized, with null or empty input becoming "", so neither field is
         * null after construction.
         */
        public PayloadDownload(String guid, String status) {
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    public static final class PayloadItemInfo extends Model {
        public String guid;
        public String download;
        public boolean purchase;

        /**
         * guid and download get the same null-to-empty normalization as PayloadDownload; purchase
         * is stored unchanged.
         */
        public PayloadItemInfo(String guid, String download, boolean purchase) {
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.download = TextUtils.isEmpty(download) ? "" : download;
            this.purchase = purchase;
        }
    }

    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        public List<PayloadItemInfo> payload;
    }

    /**
     * Combines the init object and the app info into one payload.
     */
    public static final class PayloadAppInfo extends Model {
        public InitObject initObj;
        public AppInfo appInfo;
    }

    /**
     * All fields are public and start at Java defaults, strings null and ints 0, until assigned.
     */
    public static final class InitObject extends Model {
        public String status;
        public String countryCode;
        public String appVersion;
        public String productiondomain;
        public String testbeddomain;
        public String perfectcorpdomain;
        public String perfectcorptestbeddomain;
        public String adDomain;
        public String adTestbedDomain;
        public String amazonCDNDomain;
        public String feedbackdomain;
        public String feedbacktestbeddomain;
        public String heServerDomain;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
        public int adHours;
        public int pollMins;
        public String sendFeedback;
    }

    public static final class AppInfo extends Model {
        public String hwid;
        public String phoneid;
        public String version;
        public String versiontype;
        public String appversion;
        public String timezone;
        public String platform;
        public String vendor;
        public String model;
        public int osversion;
        public String product;
        public String lang;
        public String country;
        public String resolution;
        public String sr;
        public String templateVer;
        public boolean iap;
        public boolean videoRecord;
        public String subscribeVer;
        public String adUnitContetVer;
        public boolean hd;
        public String buildType;
        public String umaId;
    }

    /**
     * The item metadata type comes from IAPWebStoreHelper; itemGUID is held separately from item.
     */
    public static final class FreeTryResponse extends Model {
        public String eid;
        public IAPWebStoreHelper.ItemMetaData item;
        public String     itemGUID;
    }

    public static final class UseItemResponse extends Model {
        public String eid;
        public IAPWebStoreHelper.SubItemInfo subItem;
        public String guid;
        public String type;
    }

    public static final class DownloadItemResponse extends Model {
        public IAPWebStoreHelper.ItemMetaData item;
        public String eid;
        public String type;
    }

    public static final class TrialDay extends Model {
        public Integer trialDay;

        /**
         * Returns 0 when trialDay was never set, so callers get a number instead of null; for
         * example, null gives 0 and 7 gives 7.
         */
        public Integer getTrialDay() {
            return trialDay == null ? 0 : trialDay;
        }
    }

    public static final class TemplateVerList extends Model {
        public String type;
        public float ver;

        /**
         * The constructor's version argument is stored in the field ver.
         */
        public TemplateVerList(String type, float version) {
            this.type = type;
            this.ver = version;
        }
    }
}
