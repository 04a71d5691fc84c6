/*
 * setSessionSourceId overwrites one static name shared by every instance; the constructor passes a
 * null event name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

public class ScreenBaseEvent extends FlurryEvent
{
	private static String screenName = "";

	public static void setSessionSourceId(String uuid)
	{
		screenName = uuid;
	}
	
	protected ScreenBaseEvent()
	{
		super(null);
	}
}
