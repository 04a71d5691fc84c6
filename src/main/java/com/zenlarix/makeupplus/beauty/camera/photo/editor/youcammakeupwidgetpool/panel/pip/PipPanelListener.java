/*
 * Merges the shop and panel listener callbacks into one type that a PIP panel host can implement.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.pip;

import com.cyberlink.beautycircle.controller.fragment.YcsShopFragment;
import com.cyberlink.beautycircle.utility.PanelHelper;

public interface PipPanelListener extends
        YcsShopFragment.ShopListener,
        PanelHelper.PanelListener
{
}
