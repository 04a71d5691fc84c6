/* Stand-in for the maker's social-network library: what the library reports about the app. */
package com.cyberlink.beautycircle.model;

public class ClientInfo {
    public final String downloadPath;
    public final String apiDomain;
    public final String heDomain;
    public final String versionName;
    public final String versionCode;
    public final String apiVersion;

    ClientInfo(Builder b) {
        downloadPath = b.downloadPath;
        apiDomain = b.apiDomain;
        heDomain = b.heDomain;
        versionName = b.versionName;
        versionCode = b.versionCode;
        apiVersion = b.apiVersion;
    }

    public static class Builder {
        private String downloadPath;
        private String apiDomain;
        private String heDomain;
        private String versionName;
        private String versionCode;
        private String apiVersion;

        public Builder downloadPath(String value) {
            downloadPath = value;
            return this;
        }

        public Builder apiDomain(String value) {
            apiDomain = value;
            return this;
        }

        public Builder heDomain(String value) {
            heDomain = value;
            return this;
        }

        public Builder versionName(String value) {
            versionName = value;
            return this;
        }

        public Builder versionCode(String value) {
            versionCode = value;
            return this;
        }

        public Builder apiVersion(String value) {
            apiVersion = value;
            return this;
        }

        public ClientInfo build() {
            return new ClientInfo(this);
        }
    }
}
