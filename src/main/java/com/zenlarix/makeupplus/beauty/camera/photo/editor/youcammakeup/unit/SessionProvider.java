/*
 * Creates busy sessions, either for a given id and mode or a default one.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

public interface SessionProvider {
    BusySession createSession(long id, int mode);

    BusySession createDefaultSession();
}
