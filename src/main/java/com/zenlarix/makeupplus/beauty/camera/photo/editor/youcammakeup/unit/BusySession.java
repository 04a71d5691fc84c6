package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import com.pf.common.utility.Log;

/**
 * A session that stays busy until it is closed.
 */
public interface BusySession extends AutoCloseable {
    /**
     * Shared session whose close does nothing.
     */
    BusySession EMPTY = new BusySession() {
        @Override
        public void close() {
        }
    };

    @Override
    void close();

    /**
     * Holds one session at a time and closes it when closed itself.
     */
    final class SessionHolder implements BusySession {
        private BusySession session;

        /**
         * A held session is not closed when replaced; it is only logged and then dropped.
         */
        public void setSession(BusySession session) {
            if (hasSession()) {
                Log.warn("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }
            this.session = session;
        }

        public boolean hasSession() {
            return session != null;
        }

        @Override
        public void close() {
            // Closing clears the holder, so a second close does nothing and a new session can be
            // set.
            if (hasSession()) {
                session.close();
                session = null;
            }
        }
    }
}
