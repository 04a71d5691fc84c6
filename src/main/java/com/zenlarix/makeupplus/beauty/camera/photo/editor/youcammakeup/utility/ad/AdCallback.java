/*
 * Memberless marker type; each instance is also an AdParams.AdInitListener.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad;

public interface AdCallback extends AdParams.AdInitListener
{
}
