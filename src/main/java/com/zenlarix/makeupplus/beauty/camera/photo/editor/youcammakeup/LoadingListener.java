/*
 * Deprecated callbacks for when a loading operation starts, finishes or is cancelled.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

@Deprecated
public interface LoadingListener
{
    @Deprecated
	void onLoadingStart() ;	
    @Deprecated
	void onLoadingFinish() ;
    @Deprecated
	void onLoadingCancel() ;
}
