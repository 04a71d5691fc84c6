/*
 * Declares a single yes-or-no check that callers query through isSatisfied.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel;

public interface PanelCondition {
    boolean isSatisfied();
}
