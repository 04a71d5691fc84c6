/* Stand-in for the maker's common library: com.pf.common.push.PushNotification, what a push
 * message carries. */
package com.pf.common.push;

public final class PushNotification {
    private PushNotification() {
    }

    public static final class Payload {
        private final String imageUrl;

        public Payload(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
