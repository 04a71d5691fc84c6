/*
 * Declares an empty final class with no fields or methods.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

public final class ShadeFinderCategorySwitchMap {}
