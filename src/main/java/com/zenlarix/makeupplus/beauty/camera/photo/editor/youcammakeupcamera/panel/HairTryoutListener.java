/*
 * Binds a do-nothing tryout-cancel listener to a hair panel, which it uses as its enclosing
 * instance.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

class HairTryoutListener extends CameraBasePanel.TryoutListener
{
	HairTryoutListener(CameraHairPanel panel)
	{
		panel.super();
	}

	public void onTryoutCancel()
	{
	}
}
