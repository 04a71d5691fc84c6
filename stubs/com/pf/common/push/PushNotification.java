/* Stand-in for the maker's common library: com.pf.common.push.PushNotification, what a push
 * message carries. */
package com.pf.common.push;

public final class PushNotification {
    private PushNotification() {
    }

    public static final class Payload {
        private final String imageUrl;
        private final String link;

        public Payload(String imageUrl, String link) {
            this.imageUrl = imageUrl;
            this.link = link;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /** The deep link the notification opens when tapped (ymk://... or an app link). */
        public String getLink() {
            return link;
        }
    }
}
