/*
 * Callbacks through which a camera panel reports being shown or hidden and receives enable,
 * visibility, selection, animation and view settings, plus a captured image URI.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.net.Uri;
import android.view.View;

public interface CameraPanelListener {

    void onPanelHidden();

    void onPanelShown();

    void animatePanel(boolean visible, float shift, boolean shrink);

    void setPanelEnabled(boolean enabled);

    void setPanelVisible(boolean visible);

    void setPanelSelected(boolean selected);

    void setPanelView(View panel, boolean visible);

    void onImageUri(final Uri uri);
}
