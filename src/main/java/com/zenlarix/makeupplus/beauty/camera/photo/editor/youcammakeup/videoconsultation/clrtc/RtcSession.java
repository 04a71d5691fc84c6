package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.clrtc;

/**
 * A one-to-one call session as the consultation server sees it.
 */
public final class RtcSession {
    private RtcSession() {
    }

    /**
     * Something this side tells the server about the call, such as joining or leaving; the name is
     * the event's type on the socket.
     */
    public static final class Event {
        public final String name;

        public Event(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Event[" + name + "]";
        }
    }
}
