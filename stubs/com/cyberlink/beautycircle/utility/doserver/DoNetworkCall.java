/* Stand-in for the maker's social-network library: calls of the one-on-one consultation
 * service. There is no such service, so every request fails. */
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.FeedbackUploader;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

public final class DoNetworkCall {
    private static final DoNetworkCall INSTANCE = new DoNetworkCall();

    private DoNetworkCall() {
    }

    public static DoNetworkCall getInstance() {
        return INSTANCE;
    }

    /** What this app tells the other side of a call about itself. */
    public static class ExInfo {
        final String version;
        final String apiVersion;
        final List<String> features;

        public ExInfo(String version, String apiVersion, List<String> features) {
            this.version = version;
            this.apiVersion = apiVersion;
            this.features = features;
        }

        public String getVersion() {
            return version;
        }

        public List<String> getFeatures() {
            return features;
        }
    }

    public static class MsgOffset {
    }

    /** The looks tried on during a call. */
    public static class Products {
        List<String> guids = new ArrayList<>();

        public List<String> getGuids() {
            return guids;
        }
    }

    public static class CallHistory {
        long time;
        Products products;

        public static CallHistory create(long time, Products products) {
            CallHistory history = new CallHistory();
            history.time = time;
            history.products = products;
            return history;
        }

        public long getStartTime() {
            return time;
        }

        public Products getTriedLooks() {
            return products;
        }
    }

    public static class CallHistoryResponse {
        List<CallHistory> results = new ArrayList<>();
        Long next;

        /** The cursor of the next page; null on the last page. */
        public Long getNext() {
            return next;
        }

        public static CallHistoryResponse of(CallHistory history) {
            CallHistoryResponse response = new CallHistoryResponse();
            if (history != null) {
                response.results.add(history);
            }
            return response;
        }

        public List<CallHistory> getResults() {
            return results;
        }
    }

    public static class CallInfoParticipant {
        long userId;
        long accountId;
        String userRole;
        ExInfo exInfo;
        String avatar;
        String name;

        public long getUserId() {
            return userId;
        }

        public long getAccountId() {
            return accountId;
        }

        public String getUserRole() {
            return userRole;
        }

        public ExInfo getExInfo() {
            return exInfo;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getName() {
            return name;
        }
    }

    public static class CallInfo {
        CallInfoParticipant participant;

        public CallInfoParticipant getParticipant() {
            return participant;
        }
    }

    public static class CallStatusParticipant {
        String status;
        int role;
        String mediaStatus;
        long idleTime;

        public String getMediaStatus() {
            return mediaStatus;
        }

        public long getIdleTime() {
            return idleTime;
        }

        public String getStatus() {
            return status;
        }

        public int getRole() {
            return role;
        }
    }

    public static class CallStatus {
        int pollingInterval;
        Integer onlineBaCount;

        public int getPollingInterval() {
            return pollingInterval;
        }

        public Integer getOnlineBaCount() {
            return onlineBaCount;
        }

        public CallStatusParticipant getParticipant(String userId) {
            return null;
        }
    }

    public static class Client {
        long idleTime;
        String callId;
        String region;
        long accountId;

        public String getCallId() {
            return callId;
        }

        public String getRegion() {
            return region;
        }

        public long getAccountId() {
            return accountId;
        }

        public long getIdleTime() {
            return idleTime;
        }
    }

    public static class IsClientExistInfo {
        List<Client> clients = new ArrayList<>();
        int pollingInterval;

        public int getPollingInterval() {
            return pollingInterval;
        }

        public List<Client> getClients() {
            return clients;
        }
    }

    public static class CreateCallInfo {
        String callId;
        String selfId;
        String peerId;
        String accessToken;

        public String getCallId() {
            return callId;
        }

        public String getSelfId() {
            return selfId;
        }

        public String getPeerId() {
            return peerId;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class PreJoinCallInfo {
        String selfId;
        String accessToken;

        public String getSelfId() {
            return selfId;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class DownloadMessage {
        MsgOffset msgOffset;
        String peerId;

        public MsgOffset getMsgOffset() {
            return msgOffset;
        }

        public String getPeerId() {
            return peerId;
        }
    }

    public static class LeaveCallSummary {
        long duration;
        long creditUsed;

        /** Length of the call in seconds. */
        public long getDuration() {
            return duration;
        }

        public long getCreditUsed() {
            return creditUsed;
        }
    }

    public static class GetCallIdResponse {
        String callId;
        Long guestId;
        String guestToken;

        public String getCallId() {
            return callId;
        }

        public Long getGuestId() {
            return guestId;
        }

        public String getGuestToken() {
            return guestToken;
        }
    }

    public static class RateResponse {
        boolean success;
        String feedback;

        public boolean isSuccess() {
            return success;
        }

        /** What the service asks the app to send back as feedback. */
        public String getFeedback() {
            return feedback;
        }
    }

    public static PromisedTask<?, ?, GetCallIdResponse> getCallId() {
        return unavailable("getCallId");
    }

    public static PromisedTask<?, ?, GetCallIdResponse> requestCallId() {
        return unavailable("requestCallId");
    }

    public static PromisedTask<?, ?, CallInfo> getCallInfo(Object... args) {
        return unavailable("getCallInfo");
    }

    public static PromisedTask<?, ?, CallStatus> checkCallStatus(Object... args) {
        return unavailable("checkCallStatus");
    }

    public static PromisedTask<?, ?, Void> heartbeat(Object... args) {
        return unavailable("heartbeat");
    }

    public static PromisedTask<?, ?, DownloadMessage> rejoinCall(Object... args) {
        return unavailable("rejoinCall");
    }

    public static PromisedTask<?, ?, DownloadMessage> confirmJoinCall(Object... args) {
        return unavailable("confirmJoinCall");
    }

    public static PromisedTask<?, ?, LeaveCallSummary> leaveCall(Object... args) {
        return unavailable("leaveCall");
    }

    public static PromisedTask<?, ?, Integer> updateMedia(Object... args) {
        return unavailable("updateMedia");
    }

    public static PromisedTask<?, ?, IsClientExistInfo> isClientExist(Object... args) {
        return unavailable("isClientExist");
    }

    public static PromisedTask<?, ?, PreJoinCallInfo> preJoinCall(Object... args) {
        return unavailable("preJoinCall");
    }

    public static PromisedTask<?, ?, CreateCallInfo> createCall(Object... args) {
        return unavailable("createCall");
    }

    public static PromisedTask<?, ?, Void> bindGuestCall(Object... args) {
        return unavailable("bindGuestCall");
    }

    public static PromisedTask<?, ?, CallHistoryResponse> listCallHistory(Object... args) {
        return unavailable("listCallHistory");
    }

    public static PromisedTask<?, ?, List<com.perfectcorp.model.network.store.QueryProductByLookResponse>> queryProductsByLook(Object... args) {
        return unavailable("queryProductsByLook");
    }

    public static PromisedTask<?, ?, List<com.perfectcorp.model.network.store.QueryProductBySkuResponse>> queryProductsBySku(Object... args) {
        return unavailable("queryProductsBySku");
    }

    public static Single<RateResponse> rateWithReport(boolean forceReport, String apiKey, String apiSecret, Object sourceType,
                                                      Object sourceId, int sourceLevel, String sourceName,
                                                      FeedbackUploader uploader, Object userId, Object reason) {
        return Single.error(new IOException("rateWithReport: consultation service not available"));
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
