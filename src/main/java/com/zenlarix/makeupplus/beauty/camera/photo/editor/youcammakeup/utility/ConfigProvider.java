/*
 * Declares one getter that supplies an ActivityHost configuration.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.ActivityHost;

public interface ConfigProvider
{
    ActivityHost getConfig();
}
