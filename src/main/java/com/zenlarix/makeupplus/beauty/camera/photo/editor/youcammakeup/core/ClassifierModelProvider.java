package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core;

/**
 * An engine that brings its own classifier model. VenusModelManager asks it for the model file
 * instead of copying one from the assets.
 */
public interface ClassifierModelProvider {
    /**
     * The path of the classifier model of the given version, ready to be handed to the engine.
     */
    String resolveClassifier(String version);
}
