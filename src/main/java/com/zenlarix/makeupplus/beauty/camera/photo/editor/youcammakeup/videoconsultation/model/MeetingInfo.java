package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One one-to-one consultation as the activities hand it on: the MEETING_INFO extra of the
 * consultation screens. It says who this side is (account, token, guest or BA), which call it is,
 * the brand and BA it goes to, and what is learnt about the other side once it joins.
 *
 * <p>role 0 starts the call as the caller, role 1 answers it as the callee. A meeting of type 2
 * runs in RTC mode.
 */
public class MeetingInfo implements Parcelable {
    /** The call id given by the server when the call was requested. */
    public String callId;
    public boolean isGuest;
    public boolean isBa;
    /** This side's account (user id; for a guest the guest id). */
    public long accountId;
    public String accessToken;
    /** This side's own name. */
    public String displayName;
    /** The name of the user who calls, as the BA side shows it. */
    public String userName;
    /** The name and picture of whom this side calls (a brand or a BA). */
    public String title;
    public String avatarUrl;
    public boolean isFreeMode;
    public int role;
    public int meetingType;
    /** Set once the other side of the call is known. */
    public boolean isActive;
    /** Whether the makeup panel may be closed while the BA teaches. */
    public boolean allowClose = true;
    /** A call to one particular BA (no camera needed on this side to ring). */
    public String targetBaGuid;
    public String region;
    public String deviceId;
    /** A preview consultation opened from a look, without a call. */
    public boolean preview;
    public int launchFrom;
    public String note;
    public String mxId;

    private String brandId;
    private String defaultBrandId;
    private String brandName;
    private String brandAvatar;
    private String pocBrand;
    private String chatUrl;
    private String baId;
    private String extraInfo;
    private long elapsedTime;
    private long peerUserId;
    private String peerRole;

    public MeetingInfo() {
    }

    protected MeetingInfo(Parcel in) {
        callId = in.readString();
        isGuest = in.readByte() != 0;
        isBa = in.readByte() != 0;
        accountId = in.readLong();
        accessToken = in.readString();
        displayName = in.readString();
        userName = in.readString();
        title = in.readString();
        avatarUrl = in.readString();
        isFreeMode = in.readByte() != 0;
        role = in.readInt();
        meetingType = in.readInt();
        isActive = in.readByte() != 0;
        allowClose = in.readByte() != 0;
        targetBaGuid = in.readString();
        region = in.readString();
        deviceId = in.readString();
        preview = in.readByte() != 0;
        launchFrom = in.readInt();
        note = in.readString();
        mxId = in.readString();
        brandId = in.readString();
        defaultBrandId = in.readString();
        brandName = in.readString();
        brandAvatar = in.readString();
        pocBrand = in.readString();
        chatUrl = in.readString();
        baId = in.readString();
        extraInfo = in.readString();
        elapsedTime = in.readLong();
        peerUserId = in.readLong();
        peerRole = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        dest.writeByte((byte) (isGuest ? 1 : 0));
        dest.writeByte((byte) (isBa ? 1 : 0));
        dest.writeLong(accountId);
        dest.writeString(accessToken);
        dest.writeString(displayName);
        dest.writeString(userName);
        dest.writeString(title);
        dest.writeString(avatarUrl);
        dest.writeByte((byte) (isFreeMode ? 1 : 0));
        dest.writeInt(role);
        dest.writeInt(meetingType);
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (allowClose ? 1 : 0));
        dest.writeString(targetBaGuid);
        dest.writeString(region);
        dest.writeString(deviceId);
        dest.writeByte((byte) (preview ? 1 : 0));
        dest.writeInt(launchFrom);
        dest.writeString(note);
        dest.writeString(mxId);
        dest.writeString(brandId);
        dest.writeString(defaultBrandId);
        dest.writeString(brandName);
        dest.writeString(brandAvatar);
        dest.writeString(pocBrand);
        dest.writeString(chatUrl);
        dest.writeString(baId);
        dest.writeString(extraInfo);
        dest.writeLong(elapsedTime);
        dest.writeLong(peerUserId);
        dest.writeString(peerRole);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            return new MeetingInfo(in);
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            return new MeetingInfo[size];
        }
    };

    /** The id of the call this meeting is about. */
    public String getMeetingId() {
        return callId;
    }

    public String getBrandId() {
        return brandId;
    }

    /** The partner brand's key (empty for an ordinary brand). */
    public String getBrand() {
        return pocBrand;
    }

    public String getChatUrl() {
        return chatUrl;
    }

    public String getBaId() {
        return baId;
    }

    public void setBaId(String baId) {
        this.baId = baId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public long getPeerUserId() {
        return peerUserId;
    }

    /** The other side is known from now on, so the meeting counts as active. */
    public void setPeerUserId(long peerUserId) {
        this.peerUserId = peerUserId;
        this.isActive = true;
    }

    public void setPeerRole(String peerRole) {
        this.peerRole = peerRole;
    }

    @Override
    public String toString() {
        return "MeetingInfo[callId=" + callId + ", role=" + role + ", type=" + meetingType
                + ", guest=" + isGuest + ", ba=" + isBa + ", brandId=" + brandId + ", baId=" + baId
                + ", peer=" + peerUserId + "(" + peerRole + "), preview=" + preview + "]";
    }

    public static class MeetingInfoBuilder {
        private final MeetingInfo info = new MeetingInfo();

        public MeetingInfoBuilder callId(String callId) {
            info.callId = callId;
            return this;
        }

        public MeetingInfoBuilder isGuest(boolean isGuest) {
            info.isGuest = isGuest;
            return this;
        }

        public MeetingInfoBuilder isBa(boolean isBa) {
            info.isBa = isBa;
            return this;
        }

        public MeetingInfoBuilder accountId(long accountId) {
            info.accountId = accountId;
            return this;
        }

        public MeetingInfoBuilder accessToken(String accessToken) {
            info.accessToken = accessToken;
            return this;
        }

        public MeetingInfoBuilder displayName(String displayName) {
            info.displayName = displayName;
            return this;
        }

        public MeetingInfoBuilder title(String title) {
            info.title = title;
            return this;
        }

        public MeetingInfoBuilder avatarUrl(String avatarUrl) {
            info.avatarUrl = avatarUrl;
            return this;
        }

        public MeetingInfoBuilder role(int role) {
            info.role = role;
            return this;
        }

        public MeetingInfoBuilder meetingType(int meetingType) {
            info.meetingType = meetingType;
            return this;
        }

        public MeetingInfoBuilder brandId(String brandId) {
            info.brandId = brandId;
            return this;
        }

        public MeetingInfoBuilder defaultBrandId(String defaultBrandId) {
            info.defaultBrandId = defaultBrandId;
            return this;
        }

        public MeetingInfoBuilder brandName(String brandName) {
            info.brandName = brandName;
            return this;
        }

        public MeetingInfoBuilder brandAvatar(String brandAvatar) {
            info.brandAvatar = brandAvatar;
            return this;
        }

        public MeetingInfoBuilder pocBrand(String pocBrand) {
            info.pocBrand = pocBrand;
            return this;
        }

        public MeetingInfoBuilder chatUrl(String chatUrl) {
            info.chatUrl = chatUrl;
            return this;
        }

        public MeetingInfoBuilder baId(String baId) {
            info.baId = baId;
            return this;
        }

        public MeetingInfoBuilder freeMode(boolean freeMode) {
            info.isFreeMode = freeMode;
            return this;
        }

        public MeetingInfoBuilder elapsedTime(long elapsedTime) {
            info.elapsedTime = elapsedTime;
            return this;
        }

        public MeetingInfoBuilder preview(boolean preview) {
            info.preview = preview;
            return this;
        }

        public MeetingInfoBuilder launchFrom(int launchFrom) {
            info.launchFrom = launchFrom;
            return this;
        }

        public MeetingInfoBuilder note(String note) {
            info.note = note;
            return this;
        }

        public MeetingInfoBuilder mxId(String mxId) {
            info.mxId = mxId;
            return this;
        }

        public MeetingInfo build() {
            return info;
        }
    }
}
