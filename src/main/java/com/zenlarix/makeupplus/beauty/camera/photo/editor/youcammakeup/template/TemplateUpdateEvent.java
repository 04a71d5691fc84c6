package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

/**
 * Tells the panels that the makeup templates changed (SKU templates added or removed), so the
 * items they list may be stale.
 */
public class TemplateUpdateEvent {
}
